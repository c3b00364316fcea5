/*
 * Gson target for the driver-submission reply, holding a status, a message and a nested DriverData
 * with the driver id and approval state.
 */
package com.zenrira.ecabdriverapp;

import com.google.gson.annotations.SerializedName;

public class SubmitDriverResponse {
    @SerializedName("status")
    private String status;

    @SerializedName("message")
    private String message;

    @SerializedName("data")
    private DriverData data;

    public String getStatus() { return status; }
    public String getMessage() { return message; }
    public DriverData getData() { return data; }

    public static class DriverData {
        @SerializedName("driver_id")
        private int driverId;

        @SerializedName("approval_state")
        private String approvalState;

        public int getDriverId() { return driverId; }
        public String getApprovalState() { return approvalState; }
    }
}
