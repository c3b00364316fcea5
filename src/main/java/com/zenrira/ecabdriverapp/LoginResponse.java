package com.zenrira.ecabdriverapp;

import com.google.gson.annotations.SerializedName;

/** Reply of POST login: the token, the user and, for a driver, the driver's id and approval. */
public class LoginResponse {
    /**
     * Stored in prefs auth/token and sent as "Bearer " plus the token.
     */
    private String token;
    private User user;
    @SerializedName("driver_id")
    private String driverId;
    /**
     * Null when the reply leaves it out. LoginActivity then routes to the waiting screen.
     */
    @SerializedName("approval_state")
    private String approvalState;

    public String getToken() { return token; }
    public User getUser() { return user; }
    public String getDriverId() { return driverId; }
    public String getApprovalState() { return approvalState; }

    /** Also what prefs auth/user holds as JSON. */
    public static class User {
        private String name;
        private String email;

        public String getName() { return name; }
        public String getEmail() { return email; }
    }
}
