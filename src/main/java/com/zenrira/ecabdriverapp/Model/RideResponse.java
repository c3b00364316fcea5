/*
 * Maps one ride record from JSON: ids, origin and destination text and coordinates, addresses,
 * price, status and timestamps.
 */
package com.zenrira.ecabdriverapp.Model;

import com.google.gson.annotations.SerializedName;

public class RideResponse {

    public int id;

    @SerializedName("driver_id")
    public int driverId;

    @SerializedName("passenger_id")

    public int passengerId;

    @SerializedName("origin")

    public String origin;

    @SerializedName("destination")

    public String destination;

    @SerializedName("origin_lat")

    public double originLat;

    @SerializedName("origin_lng")

    public double originLng;

    @SerializedName("destination_lat")

    public double destinationLat;

    @SerializedName("destination_lng")

    public double destinationLng;

    @SerializedName("pickup_address")

    public String pickupAddress;

    @SerializedName("destination_address")

    public String destinationAddress;

    /**
     * price is read as a number, while fare further down is kept as a string, so the two need
     * parsing before they can be compared.
     */
    @SerializedName("price")

    public double price;

    public String status;

    /**
     * Every timestamp stays a raw string that callers must parse themselves.
     */
    @SerializedName("requested_at")

    public String requestedAt;

    @SerializedName("started_at")

    public String startedAt;

    @SerializedName("completed_at")

    public String completedAt;

    @SerializedName("created_at")

    public String createdAt;

    @SerializedName("updated_at")

    public String updatedAt;

    public String duration;

    public String fare;
}
