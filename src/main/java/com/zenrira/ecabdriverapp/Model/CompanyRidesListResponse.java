/*
 * Either level may be null: getData when "data" is absent, getRides when "rides" is absent, so
 * callers check both.
 */
package com.zenrira.ecabdriverapp.Model;

import java.util.List;

/** {"success": bool, "data": {"rides": [...]}} from the company-ride lists. */
public class CompanyRidesListResponse {
    private boolean success;
    private Data data;

    public boolean isSuccess() { return success; }
    public Data getData() { return data; }

    public static class Data {
        private List<CompanyRideResponse> rides;

        public List<CompanyRideResponse> getRides() { return rides; }
    }
}
