// Stand-in for Google Maps' com.google.android.gms.maps.SupportMapFragment (the Maps SDK is not available here):
// an androidx Fragment whose view is a plain View filling its area; getMapAsync hands the GoogleMap over
// once that view has been laid out.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private View mapView;
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mapView = new View(inflater.getContext());
        map = new GoogleMap(mapView);
        deliverWhenLaidOut();
        return mapView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mapView = null;
        map = null;
    }

    /**
     * The Maps SDK requires this call on the main thread; this stub does not check which thread
     * calls it.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverWhenLaidOut();
    }

    private void deliverWhenLaidOut() {
        final View view = mapView;
        if (view == null || pending.isEmpty()) {
            return;
        }
        if (view.isLaidOut() && view.getWidth() > 0 && view.getHeight() > 0) {
            view.post(this::deliver);
            return;
        }
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                if (right > left && bottom > top) {
                    v.removeOnLayoutChangeListener(this);
                    v.post(SupportMapFragment.this::deliver);
                }
            }
        });
    }

    private void deliver() {
        if (map == null) {
            return;
        }
        List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
        pending.clear();
        for (OnMapReadyCallback callback : callbacks) {
            callback.onMapReady(map);
        }
    }
}
