// Stand-in for Google Play services maps: a fragment whose map draws nothing. Clicking its view
// taps the map at the camera's target (see below).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Its view is a blank View: a click on it (a tap, or performClick() in a test) calls the map's
 * OnMapClickListener with the camera's current target; a drag on it starts a camera move with
 * REASON_GESTURE and is no click.
 */
public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private float downX, downY;
    private boolean dragging;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = new View(inflater.getContext());
        int slop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
        view.setOnClickListener(v -> map.tap());
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                dragging = false;
            } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !dragging
                    && Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                dragging = true;
                map.drag();
            }
            return dragging; // a drag is not a click; a touch without one is left to the view
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        for (OnMapReadyCallback callback : waiting) ready(callback);
        waiting.clear();
    }

    /** Calls onMapReady on the main looper once this fragment's view exists, and while it does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (getView() != null) ready(callback);
        else waiting.add(callback);
    }

    private void ready(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() != null) callback.onMapReady(map);
        });
    }
}
