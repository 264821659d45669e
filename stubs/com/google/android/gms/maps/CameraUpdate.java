// Stand-in for Google Maps' com.google.android.gms.maps.CameraUpdate (the Maps SDK is not available here):
// a new target and/or zoom for GoogleMap.moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target; // null: keep the target
    final float zoom;    // NaN: keep the zoom

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
