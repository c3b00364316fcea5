/*
 * Gson fills these fields from the ride JSON; MainActivity reads status, id, origin and price from
 * it to rebuild a ride request.
 */
package com.zenrira.ecabdriverapp.Model;

import com.google.gson.annotations.SerializedName;

/**
 * One ride as GET ride/{id} and GET ride/active return it; coordinates and prices left out of the
 * JSON read as 0.
 */
public class RideDetailsResponse {
    /**
     * Accepts either "id" or "ride_id" as the key, and Gson reads a numeric value into this String
     * too, e.g. 42 becomes "42".
     */
    @SerializedName(value = "id", alternate = {"ride_id"})
    private String rideId;
    /**
     * Compared as a plain string; MainActivity treats only "requested" as an open request.
     */
    private String status;
    @SerializedName("origin_lat")
    private double originLat;
    @SerializedName("origin_lng")
    private double originLng;
    @SerializedName("destination_lat")
    private double destinationLat;
    @SerializedName("destination_lng")
    private double destinationLng;
    @SerializedName("pickup_address")
    private String pickupAddress;
    @SerializedName("destination_address")
    private String destinationAddress;
    @SerializedName("passenger_name")
    private String passengerName;
    @SerializedName("passenger_phone")
    private String passengerPhone;
    /**
     * An absent eta_min also reads as 0.
     */
    @SerializedName("eta_min")
    private int etaMin;
    private double price;
    /**
     * The fare parts base_fare, price_per_km, price_per_min and waiting_fee_per_min are carried as
     * sent; nothing in this class combines them into price.
     */
    @SerializedName("base_fare")
    private double baseFare;
    @SerializedName("price_per_km")
    private double pricePerKm;
    @SerializedName("price_per_min")
    private double pricePerMin;
    @SerializedName("waiting_fee_per_min")
    private double waitingFeePerMin;
    /**
     * Kept as the server's text and null when absent; the class does no date parsing.
     */
    @SerializedName("started_at")
    private String startedAt;

    public String getRideId() { return rideId; }
    public String getStatus() { return status; }
    public double getOriginLat() { return originLat; }
    public double getOriginLng() { return originLng; }
    public double getDestinationLat() { return destinationLat; }
    public double getDestinationLng() { return destinationLng; }
    public String getPickupAddress() { return pickupAddress; }
    public String getDestinationAddress() { return destinationAddress; }
    public String getPassengerName() { return passengerName; }
    public String getPassengerPhone() { return passengerPhone; }
    public int getEtaMin() { return etaMin; }
    public double getPrice() { return price; }
    public double getBaseFare() { return baseFare; }
    public double getPricePerKm() { return pricePerKm; }
    public double getPricePerMin() { return pricePerMin; }
    public double getWaitingFeePerMin() { return waitingFeePerMin; }
    public String getStartedAt() { return startedAt; }
}
