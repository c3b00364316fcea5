/*
 * Describes a vehicle category read from JSON into private fields that are exposed only through
 * getters, because the class has no setters.
 */
package com.zenrira.ecabdriverapp.Model;

import com.google.gson.annotations.SerializedName;

public class VehicleType {

    @SerializedName("id")
    private int id;

    @SerializedName("name")
    private String name;

    @SerializedName("display_name")
    private String displayName;

    @SerializedName("description")
    private String description;

    /**
     * Base fare and per-kilometre price are stored as received, and nothing in this class computes
     * a fare from them.
     */
    @SerializedName("base_fare")
    private double baseFare;

    @SerializedName("price_per_km")
    private double pricePerKm;

    @SerializedName("commission_percentage")
    private double commissionPercentage;

    @SerializedName("capacity")
    private int capacity;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    public double getBaseFare() {
        return baseFare;
    }

    public double getPricePerKm() {
        return pricePerKm;
    }

    public double getCommissionPercentage() {
        return commissionPercentage;
    }

    public int getCapacity() {
        return capacity;
    }

    /**
     * Returns displayName alone, so any widget that renders items through toString, such as an
     * ArrayAdapter-backed spinner, shows the display name.
     */
    @Override
    public String toString() {
        return displayName;
    }
}
