// Stand-in for Google Maps' com.google.android.gms.maps.Projection (the Maps SDK is not available here):
// Web-Mercator conversion between LatLng and view pixels for the camera and view size it was taken with
// (world width 256dp * 2^zoom, camera target at the view's centre, north up, no tilt).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final double worldSize;
    private final double centerX;
    private final double centerY;
    private final int width;
    private final int height;

    Projection(LatLng target, float zoom, int width, int height, float density) {
        this.worldSize = 256d * density * Math.pow(2d, zoom);
        this.centerX = worldX(target.longitude);
        this.centerY = worldY(target.latitude);
        this.width = width;
        this.height = height;
    }

    private double worldX(double lng) {
        return (lng + 180d) / 360d * worldSize;
    }

    private double worldY(double lat) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, lat))));
        return (0.5d - Math.log((1d + sin) / (1d - sin)) / (4d * Math.PI)) * worldSize;
    }

    public LatLng fromScreenLocation(Point point) {
        double x = centerX + point.x - width / 2d;
        double y = centerY + point.y - height / 2d;
        double lng = x / worldSize * 360d - 180d;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1d - 2d * y / worldSize))));
        return new LatLng(lat, lng);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // the nearest copy of the point when the map wraps around the date line
        dx -= Math.rint(dx / worldSize) * worldSize;
        double dy = worldY(location.latitude) - centerY;
        return new Point((int) Math.round(width / 2d + dx), (int) Math.round(height / 2d + dy));
    }

    public VisibleRegion getVisibleRegion() {
        LatLng southwest = fromScreenLocation(new Point(0, height));
        LatLng northeast = fromScreenLocation(new Point(width, 0));
        return new VisibleRegion(new LatLngBounds(southwest, northeast));
    }
}
