/*
 * Holds the arguments of one route-drawing request in final fields so that the call to
 * MainMapFragment.drawRouteCore can be created now and run later by anything that runs a Runnable.
 * Nothing is computed here, and run only forwards the stored values.
 */
package com.zenrira.ecabdriverapp.fragments;

import com.google.android.gms.maps.model.LatLng;

public final class DrawRouteTask implements Runnable {
    /**
     * The fragment is held as a strong reference for as long as the task exists, so a task waiting
     * in a queue keeps the fragment reachable.
     */
    public final MainMapFragment fragment;
    public final LatLng origin;
    public final LatLng pickup;
    public final LatLng dest;
    public final String pickupAddress;
    public final String dropAddress;
    public final boolean showRequestSheet;
    public final String rideId;
    public final String passengerName;
    public final String fare;
    public final String passengerPhone;

    public DrawRouteTask(MainMapFragment fragment, LatLng origin, LatLng pickup, LatLng dest,
            String pickupAddress, String dropAddress, boolean showRequestSheet, String rideId, String passengerName,
            String fare, String passengerPhone) {
        this.fragment = fragment;
        this.origin = origin;
        this.pickup = pickup;
        this.dest = dest;
        this.pickupAddress = pickupAddress;
        this.dropAddress = dropAddress;
        this.showRequestSheet = showRequestSheet;
        this.rideId = rideId;
        this.passengerName = passengerName;
        this.fare = fare;
        this.passengerPhone = passengerPhone;
    }

    /**
     * Each run calls drawRouteCore again with the same values, so running the task twice repeats
     * the whole drawing, because the task keeps no record of having run.
     */
    @Override
    public final void run() {
        // The constructor takes the ride id after showRequestSheet; drawRouteCore takes it before.
        this.fragment.drawRouteCore(this.origin, this.pickup,
                this.dest, this.pickupAddress, this.dropAddress, this.rideId, this.showRequestSheet, this.passengerName,
                this.fare, this.passengerPhone);
    }
}
