/*
 * Exercises VehicleSettingsActivity, reached from the profile tab through My Account, with the
 * driver's vehicle details and document states written into server.state before the screen opens.
 * open fills a one-slot Driver array so that each test can later read the same server-side record
 * and check what a save or upload wrote there. Every read or write of that record happens under a
 * lock on server.state. The tests cover prefilled values, the type and passenger pickers, saving,
 * a document upload, and the field checks that block a save.
 */
package com.zenrira.ecabdriverapp;

import static com.zenrira.ecabdriverapp.MyDocumentsActivityTest.driver;
import static com.zenrira.ecabdriverapp.MyDocumentsActivityTest.pick;
import static com.zenrira.ecabdriverapp.ProfileTest.follow;
import static com.zenrira.ecabdriverapp.ProfileTest.openProfileTab;
import static com.zenrira.ecabdriverapp.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import ecabstub.Driver;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Vehicle settings, opened from My Account as the driver does. */
@RunWith(RobolectricTestRunner.class)
public class VehicleSettingsActivityTest extends StubTest {

    /** A signed-in driver whose onboarding left this vehicle, on the vehicle screen once it has loaded. */
    private VehicleSettingsActivity open(Driver[] driver) {
        // driver(), from MyDocumentsActivityTest, turns the sign-in reply into the server's Driver
        // record.
        Driver d = driver(signIn("Abebe", "abebe@example.com"));
        // Holding the server.state lock keeps these writes from interleaving with request handling
        // on other threads.
        synchronized (server.state) {
            d.details.putAll(Map.of("make", "Toyota", "model", "Vitz", "year", "2015", "plate_number", "AA-12-345",
                    "vehicle_type", "Economy", "capacity", "4", "has_air_conditioning", "true"));
            // Only insurance is given a state, so registration is expected to read Not Uploaded.
            d.documents.put("insurance", "approved");
        }
        // The caller's one-slot array works as an out-parameter that hands the record back to the
        // test.
        driver[0] = d;
        MyAccounts m = follow(openProfileTab(), R.id.wallet_layout, MyAccounts.class);
        VehicleSettingsActivity v = follow(m, R.id.vehicleCard, VehicleSettingsActivity.class);
        // The make field showing Toyota means the profile request has answered and the form has
        // been filled.
        waitFor(() -> text(v, R.id.etVehicleMake).equals("Toyota"));
        return v;
    }

    @Test
    public void filledFromTheProfileThenTypeAndSeatsChosenAndSaved() {
        Driver[] d = new Driver[1];
        VehicleSettingsActivity v = open(d);
        assertEquals("Vitz", text(v, R.id.etVehicleModel));
        assertEquals("2015", text(v, R.id.etVehicleYear));
        assertEquals("AA-12-345", text(v, R.id.etLicensePlate));
        // Vehicle type and seat count are buttons whose text shows the current choice.
        assertEquals("Economy", text(v, R.id.btnVehicleType));
        assertEquals("4", text(v, R.id.btnMaxPassengers));
        assertTrue(((Switch) v.findViewById(R.id.switchAirConditioning)).isChecked());
        assertFalse(((Switch) v.findViewById(R.id.switchChildSeat)).isChecked());
        assertEquals("Approved", text(v, R.id.tvInsuranceStatus));
        assertEquals("Not Uploaded", text(v, R.id.tvRegistrationStatus));

        v.findViewById(R.id.btnVehicleType).performClick();
        // Only the first picker's dialog is waited for; the seat picker's dialog is then taken as
        // opening synchronously on click.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        choose("Minibus");
        v.findViewById(R.id.btnMaxPassengers).performClick();
        choose("7");
        assertEquals("Minibus", text(v, R.id.btnVehicleType));
        ((EditText) v.findViewById(R.id.etVehicleModel)).setText("Hiace");
        v.findViewById(R.id.switchChildSeat).performClick();
        // A successful save finishes the activity, so isFinishing signals that the save has gone
        // through.
        v.findViewById(R.id.btnSave).performClick();
        waitFor(v::isFinishing);
        synchronized (server.state) {
            assertEquals("Hiace", d[0].details.get("model"));
            assertEquals("Minibus", d[0].details.get("vehicle_type"));
            assertEquals("7", d[0].details.get("capacity"));
            // The child-seat switch started off, so one click turns it on, and it is stored as the
            // string "true".
            assertEquals("true", d[0].details.get("has_child_seat"));
        }
    }

    @Test
    public void aRegistrationPhotoIsUploaded() {
        Driver[] d = new Driver[1];
        VehicleSettingsActivity v = open(d);
        pick(v, R.id.registrationLayout, "registration.png");
        waitFor(() -> "Document uploaded successfully!".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state) {
            // A fresh upload is expected under the vehicle_registration key with the state
            // pending.
            assertEquals("pending", d[0].documents.get("vehicle_registration"));
        }
    }

    @Test
    public void saveRefusesAnEmptyMakeModelYearOrPlate() {
        Driver[] d = new Driver[1];
        VehicleSettingsActivity v = open(d);
        Map<Integer, String> errors = Map.of(R.id.etVehicleMake, "Vehicle make is required",
                R.id.etVehicleModel, "Vehicle model is required", R.id.etVehicleYear, "Vehicle year is required",
                R.id.etLicensePlate, "License plate is required");
        // Each round blanks one field with spaces only, so trimming is exercised, and checks that
        // only that field gets its error message.
        for (Map.Entry<Integer, String> e : errors.entrySet()) {
            // Errors left from the previous round are cleared first; otherwise a stale error on
            // another field would fail the null check.
            for (int id : errors.keySet()) ((EditText) v.findViewById(id)).setError(null);
            EditText field = v.findViewById(e.getKey());
            String kept = field.getText().toString();
            field.setText("  ");
            v.findViewById(R.id.btnSave).performClick();
            for (int id : errors.keySet()) {
                CharSequence error = ((EditText) v.findViewById(id)).getError();
                // The blanked field must show its own message, and every other field must have no
                // error.
                assertEquals(id == e.getKey() ? e.getValue() : null, error == null ? null : error.toString());
            }
            // The original value is restored so the next round starts with the other three fields
            // filled.
            field.setText(kept);
        }
        // One waitFor pass gives a save that wrongly went through a chance to finish the activity
        // before the check.
        waitFor(() -> true);
        assertFalse(v.isFinishing());
    }

    @Test
    public void saveRefusesAYearThatIsNoNumber() {
        VehicleSettingsActivity v = open(new Driver[1]);
        EditText year = v.findViewById(R.id.etVehicleYear);
        // An "l" in place of "1" keeps the year non-empty, so it passes the required check and
        // reaches the number check.
        year.setText("20l5");
        v.findViewById(R.id.btnSave).performClick();
        assertEquals("Vehicle year must be a number", String.valueOf(year.getError()));
        assertFalse(v.isFinishing());
    }

    /** Taps the row with this label in the open single-choice dialog. */
    private static void choose(String label) {
        // The latest dialog must be the open AlertDialog; if no dialog has been shown, the lookup
        // below fails.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on their item's string form, so the label must equal an adapter
            // item exactly.
            if (label.equals(String.valueOf(list.getAdapter().getItem(i)))) {
                // Clicking a row is expected to dismiss the single-choice dialog at once.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                assertFalse(dialog.isShowing());
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }
}
