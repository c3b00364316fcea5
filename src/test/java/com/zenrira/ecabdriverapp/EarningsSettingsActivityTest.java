/*
 * Checks the earnings settings screen against the stub server. The statistics tiles are filled
 * from the signed-in driver's ride history and online time, which the test seeds through the /stub
 * control paths. Saving is refused until both required fields are filled.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class EarningsSettingsActivityTest extends StubTest {

    @Test
    public void showsTripsHoursAndEarningsFromTheDriversState() {
        JsonObject d = signIn("Abebe", "abebe@example.com");
        String id = d.get("id").getAsString();
        // Two completed trips earning 250 and 750, plus a cancelled one that must not count.
        control("/stub/drivers/" + id + "/history", Map.of("price", 300, "driver_earnings", 250));
        control("/stub/drivers/" + id + "/history", Map.of("price", 900, "driver_earnings", 750));
        control("/stub/drivers/" + id + "/history", Map.of("status", "cancelled", "price", 400));
        control("/stub/drivers/" + id + "/online", Map.of("hours", 6.5));

        try (ActivityController<EarningsSettingsActivity> c =
                     Robolectric.buildActivity(EarningsSettingsActivity.class).setup()) {
            EarningsSettingsActivity a = c.get();
            TextView trips = a.findViewById(R.id.tvTotalTrips);
            // The cancelled trip is left out, so trips read 2; the average is per trip, (250 +
            // 750) / 2 = 500.00.
            waitFor(() -> trips.getText().toString().equals("2"));
            assertEquals("ETB 250.00", ((TextView) a.findViewById(R.id.tvWeeklyEarnings)).getText().toString());
            assertEquals("ETB 500.00", ((TextView) a.findViewById(R.id.tvAverageEarnings)).getText().toString());
            // 6.5 online hours show as "6h", whole hours only.
            assertEquals("6h", ((TextView) a.findViewById(R.id.tvOnlineHours)).getText().toString());
        }
    }

    @Test
    public void saveRefusesAnEmptyMinimumPayoutOrTaxId() {
        signIn("Abebe", "abebe@example.com");
        try (ActivityController<EarningsSettingsActivity> c =
                     Robolectric.buildActivity(EarningsSettingsActivity.class).setup()) {
            EarningsSettingsActivity a = c.get();
            EditText minPayout = a.findViewById(R.id.etMinPayout);
            EditText taxId = a.findViewById(R.id.etTaxId);
            // One click flags both empty fields at once and the screen stays open.
            a.findViewById(R.id.btnSave).performClick();
            assertEquals("Minimum payout amount is required", minPayout.getError().toString());
            assertEquals("Tax ID is required", taxId.getError().toString());
            assertFalse(a.isFinishing());

            minPayout.setText("500");
            taxId.setText("TIN-123");
            // With both fields filled, saving finishes the activity.
            a.findViewById(R.id.btnSave).performClick();
            assertTrue(a.isFinishing());
        }
    }
}
