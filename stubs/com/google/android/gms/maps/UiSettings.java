// Stand-in for Google Maps' com.google.android.gms.maps.UiSettings (the Maps SDK is not available here):
// keeps the settings; the plain map view draws no controls and neither rotates nor tilts.
package com.google.android.gms.maps;

public final class UiSettings {
    boolean compassEnabled = true;
    boolean mapToolbarEnabled = true;
    boolean rotateGesturesEnabled = true;
    boolean tiltGesturesEnabled = true;

    UiSettings() {
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }
}
