package com.zenrira.ecabdriverapp.fragments;

import com.google.android.gms.maps.model.LatLng;

/**
 * Runnable that forwards its captured route arguments unchanged to the fragment's route-drawing
 * method, so the draw can be posted to run later, for example on another thread.
 */
public final class DrawRouteTask implements Runnable {
    public final MainMapFragment fragment;
    public final LatLng point1;
    public final LatLng point2;
    public final LatLng point3;
    public final String text1;
    public final String text2;
    public final boolean flag;
    public final String text3;
    public final String text4;
    public final String text5;
    public final String text6;

    public DrawRouteTask(MainMapFragment fragment, LatLng point1, LatLng point2, LatLng point3, String text1,
            String text2, boolean flag, String text3, String text4, String text5, String text6) {
        this.fragment = fragment;
        this.point1 = point1;
        this.point2 = point2;
        this.point3 = point3;
        this.text1 = text1;
        this.text2 = text2;
        this.flag = flag;
        this.text3 = text3;
        this.text4 = text4;
        this.text5 = text5;
        this.text6 = text6;
    }

    @Override
    public final void run() {
        // The constructor takes the ride id (text3) after the flag; drawRouteCore takes it before.
        this.fragment.drawRouteCore(this.point1, this.point2,
                this.point3, this.text1, this.text2, this.text3, this.flag, this.text4, this.text5, this.text6);
    }
}
