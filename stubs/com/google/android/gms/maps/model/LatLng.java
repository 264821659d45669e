// Stand-in for Google Maps' com.google.android.gms.maps.model.LatLng (the Maps SDK is not available here).
package com.google.android.gms.maps.model;

/**
 * Unlike Maps' LatLng, no equals or hashCode: instances compare by identity.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90d, Math.min(90d, latitude));
        if (longitude >= -180d && longitude < 180d) {
            this.longitude = longitude;
        } else {
            double lng = (longitude + 180d) % 360d;
            this.longitude = (lng < 0 ? lng + 360d : lng) - 180d;
        }
    }

    @Override
    public String toString() {
        return latitude + ", " + longitude;
    }
}
