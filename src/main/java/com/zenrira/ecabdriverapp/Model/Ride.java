/*
 * Keeps a ride's pickup, destination and current coordinates plus the route polyline points in
 * static fields, so the values belong to the class and not to any one instance.
 */
package com.zenrira.ecabdriverapp.Model;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class Ride {

    // Data Model
    public static double current_lat;
    public static double current_lng;
    public static double pickup_lat;
    public static double pickup_lng;
    public static double destination_lat;
    public static double destination_lng;
    public static List<LatLng> routePoints; // Points of the route polyline

    /**
     * The parameters run pickup, destination, then current, which differs from the field order;
     * each call overwrites the shared values and stores the caller's route list itself.
     */
    public Ride(double pickup_lat, double pickup_lng, double destination_lat, double destination_lng,
            double current_lat, double current_lng, List<LatLng> routePoints) {
        Ride.pickup_lat = pickup_lat;
        Ride.pickup_lng = pickup_lng;
        Ride.destination_lat = destination_lat;
        Ride.destination_lng = destination_lng;
        Ride.current_lat = current_lat;
        Ride.current_lng = current_lng;
        Ride.routePoints = routePoints;
    }

}
