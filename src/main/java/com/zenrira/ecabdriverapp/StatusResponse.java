/*
 * Holds the approval_state value, whose field name matches the snake_case key in a JSON response.
 */
package com.zenrira.ecabdriverapp;

public class StatusResponse {
    private String approval_state;

    public String getApprovalState() {
        return approval_state;
    }

    public void setApprovalState(String approval_state) {
        this.approval_state = approval_state;
    }
}
