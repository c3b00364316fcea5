/*
 * Calls ApiService directly against the StubServer to check the order it enforces for a ride's
 * steps. Starting before accepting, or ending before starting, gets 422. Accept, arrived, start
 * and end succeed when taken in that order. The test then checks the fare split, the driver's
 * earnings total, that no ride is active once completed, and that a zero score is refused while a
 * five is accepted.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.zenrira.ecabdriverapp.Model.RideDetailsResponse;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order of a ride's steps, as the app's ApiService takes them. */
@RunWith(RobolectricTestRunner.class)
public class RideServerFlowTest extends StubTest {

    private JsonObject requestRide(String driverId) {
        return control("/stub/rides", Map.of("driver_id", driverId, "passenger_name", "Sara", "passenger_phone", "0911222333",
                "pickup_address", "Bole", "destination_address", "Piassa", "origin_lat", 9.0, "origin_lng", 38.78,
                "destination_lat", 9.03, "destination_lng", 38.75, "price", 350));
    }

    @Test
    public void theRideGoesAcceptArrivedStartCompleteAndRefusesStepsOutOfOrder() throws Exception {
        JsonObject d = signIn("Abebe", "abebe@example.com");
        // Each call takes the token from sign-in as a Bearer Authorization value.
        String bearer = "Bearer " + d.get("token").getAsString();
        String ride = requestRide(d.get("id").getAsString()).get("id").getAsString();
        ApiService api = ApiClient.getApiService();

        // Starting a ride that has not been accepted is refused with 422.
        assertEquals(422, api.startRide(ride, bearer).execute().code());
        assertTrue(api.acceptRide(ride, bearer).execute().isSuccessful());
        // Ending an accepted ride before arrival and start is refused with 422.
        assertEquals(422, api.endRide(ride, Map.of("fare", 500), bearer).execute().code());
        assertTrue(api.markDriverArrived(ride, bearer, Map.of("status", "arrived")).execute().isSuccessful());
        assertTrue(api.startRide(ride, bearer).execute().isSuccessful());
        RideDetailsResponse active = api.getActiveRide(bearer).execute().body();
        assertEquals("started", active.getStatus());
        // startedAt must be UTC with a six-digit fraction that is all zeros.
        assertTrue(active.getStartedAt().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.000000Z"));

        // The end reply is read as a raw body and parsed with org.json.
        JSONObject done = new JSONObject(api.endRide(ride, Map.of("payment_method", "cash", "actual_distance", 4.2,
                "actual_duration", 12, "fare", 1000.0, "waiting_minutes", 3), bearer).execute().body().string());
        // Worked split: commission 1000 × 0.15 = 150, leaving 1000 − 150 = 850 for the driver.
        assertEquals(1000, done.getDouble("fare_amount"), 0);
        assertEquals(850, done.getDouble("driver_earnings"), 0);
        assertEquals(150, done.getDouble("platform_commission"), 0);
        assertEquals(0.15, done.getDouble("commission_rate"), 0);
        // Setup clears drivers and rides, so the total is exactly this ride's 850.
        assertEquals(850, api.getDriverStats(bearer).execute().body().data.totalEarnings, 0);
        // Once completed, the ride no longer counts as active, so the active-ride call returns
        // 404.
        assertEquals(404, api.getActiveRide(bearer).execute().code());
        // A score of 0 is refused with 422, and a score of 5 is accepted.
        assertEquals(422, api.ratePassenger(ride, bearer, Map.of("score", 0)).execute().code());
        assertTrue(api.ratePassenger(ride, bearer, Map.of("score", 5)).execute().isSuccessful());
    }
}
