// Stand-in for Google Maps' com.google.android.gms.maps.GoogleMap (the Maps SDK is not available here):
// no tiles are drawn; it keeps the camera (clamped to the zoom preferences), projects with Web-Mercator math
// over its plain view, tells the camera listeners about moveCamera, turns taps and long presses on the view
// into map clicks at the projected LatLng, and snapshots the view as a bitmap in one plain colour.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;

public class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }

    private final View view;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;
    private float minZoom = MIN_ZOOM;
    private float maxZoom = MAX_ZOOM;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean idlePending;
    private OnCameraIdleListener cameraIdleListener;
    private OnCameraMoveStartedListener cameraMoveStartedListener;
    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;

    GoogleMap(View view) {
        this.view = view;
        view.setBackgroundColor(plainColour());
        final GestureDetector gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mapClickListener != null) {
                    mapClickListener.onMapClick(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mapLongClickListener != null) {
                    mapLongClickListener.onMapLongClick(getProjection().fromScreenLocation(new Point((int) e.getX(), (int) e.getY())));
                }
            }
        });
        // Only taps and long presses are handled, so dragging and pinching never move the camera,
        // unlike Google Maps.
        view.setOnTouchListener((v, event) -> gestures.onTouchEvent(event));
    }

    private int plainColour() {
        // Only the hybrid type gets its own colour; every other type, satellite and terrain
        // included, looks like the normal map.
        return mapType == MAP_TYPE_HYBRID ? 0xFF35452F : 0xFFEDEAE2;
    }

    public final CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public final Projection getProjection() {
        return new Projection(target, zoom, view.getWidth(), view.getHeight(), view.getResources().getDisplayMetrics().density);
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        if (update.target != null) {
            target = update.target;
        }
        if (!Float.isNaN(update.zoom)) {
            zoom = update.zoom;
        }
        zoom = Math.max(minZoom, Math.min(maxZoom, zoom));
        if (cameraMoveStartedListener != null) {
            cameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
        }
        if (!idlePending) {
            idlePending = true;
            handler.post(() -> {
                idlePending = false;
                if (cameraIdleListener != null) {
                    cameraIdleListener.onCameraIdle();
                }
            });
        }
    }

    public final void resetMinMaxZoomPreference() {
        minZoom = MIN_ZOOM;
        maxZoom = MAX_ZOOM;
    }

    public final boolean setMapStyle(MapStyleOptions style) {
        return style == null || style.isValid();
    }

    public final void setMapType(int type) {
        mapType = type;
        view.setBackgroundColor(plainColour());
    }

    public final void setMaxZoomPreference(float maxZoomPreference) {
        maxZoom = Math.min(MAX_ZOOM, maxZoomPreference);
        zoom = Math.min(zoom, maxZoom);
    }

    public final void setMinZoomPreference(float minZoomPreference) {
        minZoom = Math.max(MIN_ZOOM, minZoomPreference);
        zoom = Math.max(zoom, minZoom);
    }

    /**
     * Past the permission check, enabling draws no location dot or button, unlike Google Maps.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        Context context = view.getContext();
        if (enabled && context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location needs ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        cameraMoveStartedListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public final void snapshot(final SnapshotReadyCallback callback) {
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(plainColour());
        handler.post(() -> callback.onSnapshotReady(bitmap));
    }
}
