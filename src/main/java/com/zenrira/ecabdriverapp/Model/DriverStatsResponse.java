/*
 * Maps a JSON stats reply into public fields: a success flag at the top level and a nested
 * StatsData object with earnings, balance, trip, rating and online-hour figures.
 */
package com.zenrira.ecabdriverapp.Model;

import com.google.gson.annotations.SerializedName;

public class DriverStatsResponse {
    @SerializedName("success")
    public boolean success;

    @SerializedName("data")
    public StatsData data;

    /**
     * StatsData is a non-static inner class, so each instance is tied to an enclosing
     * DriverStatsResponse.
     */
    public class StatsData {
        @SerializedName("total_earnings")
        public double totalEarnings;

        @SerializedName("wallet_balance")
        public double walletBalance;

        @SerializedName("no_show_count")
        public int noShowCount;

        @SerializedName("reliability_score")
        public double reliabilityScore;

        @SerializedName("total_trips")
        public int totalTrips;

        @SerializedName("total_ratings")
        public int totalRatings;

        @SerializedName("average_rating")
        public double averageRating;

        @SerializedName("online_hours")
        public int onlineHours;
    }
}
