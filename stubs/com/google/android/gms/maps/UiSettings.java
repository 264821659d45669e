// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the Maps SDK is not available here):
// the plain map view draws no controls and neither rotates nor tilts, so the settings change nothing.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
    }

    public void setMapToolbarEnabled(boolean enabled) {
    }

    public void setRotateGesturesEnabled(boolean enabled) {
    }

    public void setTiltGesturesEnabled(boolean enabled) {
    }
}
