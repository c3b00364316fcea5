/*
 * Robolectric tests that drive the profile tab's edit-profile and privacy & security screens
 * against the stub server from StubTest, then check both the UI and the driver record in
 * server.state. Sign-in seeds a driver whose record the tests keep and inspect; the asserts rely
 * on it having phone 0911000001 and password secret1. Waits use waitFor because replies arrive
 * asynchronously, and server.state is only touched while holding its lock.
 */
package com.zenrira.ecabdriverapp;

import static com.zenrira.ecabdriverapp.ProfileTest.follow;
import static com.zenrira.ecabdriverapp.ProfileTest.openProfileTab;
import static com.zenrira.ecabdriverapp.ProfileTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import ecabstub.Driver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Edit profile and privacy & security, reached from the profile tab. */
@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest extends StubTest {

    /**
     * The stub server's record of the signed-in driver, looked up by the id sign-in returns; tests
     * read its fields to see what the app sent.
     */
    private Driver driver;

    private void signInDriver() {
        int id = signIn("Abebe Kebede", "abebe@example.com").get("id").getAsInt();
        synchronized (server.state) {
            driver = server.state.drivers.get(id);
        }
    }

    /**
     * Kept apart from privacyScreen so a test can change the server state after sign-in and before
     * the screen loads.
     */
    private PrivacySecurityActivity openPrivacy() {
        signInDriver();
        return privacyScreen();
    }

    private PrivacySecurityActivity privacyScreen() {
        // Path to the screen: the profile tab's wallet_layout into MyAccounts, then its
        // privacyCard.
        MyAccounts m = follow(openProfileTab(), R.id.wallet_layout, MyAccounts.class);
        return follow(m, R.id.privacyCard, PrivacySecurityActivity.class);
    }

    private static void type(Dialog d, int id, String value) {
        ((EditText) d.findViewById(id)).setText(value);
    }

    private static void type(EditProfileActivity e, int id, String value) {
        ((EditText) e.findViewById(id)).setText(value);
    }

    private static CharSequence error(Dialog d, int id) {
        return ((EditText) d.findViewById(id)).getError();
    }

    /** Opens the change-password dialog and confirms it with the three entries. */
    private static Dialog changePassword(PrivacySecurityActivity p, String current, String next, String confirm) {
        p.findViewById(R.id.changePasswordLayout).performClick();
        // The dialog just opened by the click; returned so callers can read field errors and check
        // whether it is still showing.
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.etCurrentPassword, current);
        type(d, R.id.etNewPassword, next);
        type(d, R.id.etConfirmPassword, confirm);
        d.findViewById(R.id.confirmButton).performClick();
        return d;
    }

    @Test
    public void editProfileIsFilledFromTheProfileAndSavesTheChange() {
        signInDriver();
        EditProfileActivity e = follow(openProfileTab(), R.id.btnEditProfile, EditProfileActivity.class);
        // The form fills in from the profile asynchronously, so the test waits for the first name
        // before reading the other fields.
        waitFor(() -> text(e, R.id.etFirstName).equals("Abebe"));
        assertEquals("Kebede", text(e, R.id.etLastName));
        assertEquals("abebe@example.com", text(e, R.id.etEmail));
        assertEquals("0911000001", text(e, R.id.etPhone));

        type(e, R.id.etLastName, "Bikila");
        type(e, R.id.etPhone, "0922000002");
        type(e, R.id.etEmergencyName, "Almaz");
        // The activity finishing marks the end of the save; only then is the server record
        // checked.
        e.findViewById(R.id.btnSave).performClick();
        waitFor(e::isFinishing);
        synchronized (server.state) {
            // First and last name are stored joined by a space: "Abebe" and "Bikila" give "Abebe
            // Bikila".
            assertEquals("Abebe Bikila", driver.name);
            assertEquals("0922000002", driver.phone);
            assertEquals("Almaz", driver.details.get("emergency_contact_name"));
        }
    }

    @Test
    public void editProfileRefusesAnEmptyFirstNameABadEmailOrPhone() {
        signInDriver();
        EditProfileActivity e = follow(openProfileTab(), R.id.btnEditProfile, EditProfileActivity.class);
        waitFor(() -> text(e, R.id.etFirstName).equals("Abebe"));
        // A name of a single space must count as empty; all four fields are made invalid together
        // so the test sees that each gets its own error in one pass.
        type(e, R.id.etFirstName, " ");
        type(e, R.id.etEmail, "abebe@");
        type(e, R.id.etPhone, "09-11");
        type(e, R.id.etEmergencyPhone, "12");
        e.findViewById(R.id.btnSave).performClick();
        assertEquals("First name is required", ((EditText) e.findViewById(R.id.etFirstName)).getError().toString());
        assertEquals("Enter a valid email", ((EditText) e.findViewById(R.id.etEmail)).getError().toString());
        assertEquals("Enter a valid phone number", ((EditText) e.findViewById(R.id.etPhone)).getError().toString());
        assertEquals("Enter a valid phone number", ((EditText) e.findViewById(R.id.etEmergencyPhone)).getError().toString());
        // Nothing was saved, so the screen stays open.
        assertFalse(e.isFinishing());
    }

    @Test
    public void changePasswordIsRefusedWithAWrongCurrentPasswordThenChanged() {
        PrivacySecurityActivity p = openPrivacy();
        Dialog d = changePassword(p, "wrong-one", "newsecret", "newsecret");
        // The server's refusal shows as an error on the current-password field, and the same
        // dialog stays open for another try.
        waitFor(() -> error(d, R.id.etCurrentPassword) != null);
        assertEquals("The current password is incorrect.", error(d, R.id.etCurrentPassword).toString());
        assertTrue(d.isShowing());

        type(d, R.id.etCurrentPassword, "secret1");
        d.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> !d.isShowing());
        assertEquals("Password changed successfully", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            assertEquals("newsecret", driver.password);
        }
    }

    @Test
    public void passwordChecksStopTheChangeBeforeItIsSent() {
        PrivacySecurityActivity p = openPrivacy();
        Dialog d = changePassword(p, "", "short", "other");
        // All three checks report at once, including the mismatch, before anything is sent.
        assertEquals("Current password is required", error(d, R.id.etCurrentPassword).toString());
        assertEquals("Password must be at least 6 characters", error(d, R.id.etNewPassword).toString());
        assertEquals("Passwords do not match", error(d, R.id.etConfirmPassword).toString());

        Dialog same = changePassword(p, "secret1", "secret1", "secret1");
        assertEquals("New password must differ from the current one", error(same, R.id.etNewPassword).toString());
        // With a new password equal to the current one, only the new-password field is flagged;
        // the matching confirmation gets no error.
        assertNull(error(same, R.id.etConfirmPassword));
        assertTrue(same.isShowing());
        // The password is still secret1, showing the checks stopped the change before it reached
        // the server.
        synchronized (server.state) {
            assertEquals("secret1", driver.password);
        }
    }

    @Test
    public void twoFactorTurnsOnAndOffAndDataDownloadIsRequested() {
        signInDriver();
        synchronized (server.state) {
            // Set before the screen opens so its first read of the profile sees two-factor on.
            driver.twoFactor = true;
        }
        PrivacySecurityActivity p = privacyScreen();
        // the layout shows "Disabled" before the profile answers: wait for the server's state
        waitFor(() -> text(p, R.id.tvTwoFactorStatus).equals("Enabled"));
        // Each click is checked both on the status label and in the server record.
        p.findViewById(R.id.twoFactorLayout).performClick();
        waitFor(() -> text(p, R.id.tvTwoFactorStatus).equals("Disabled"));
        synchronized (server.state) {
            assertFalse(driver.twoFactor);
        }
        p.findViewById(R.id.twoFactorLayout).performClick();
        waitFor(() -> text(p, R.id.tvTwoFactorStatus).equals("Enabled"));

        p.findViewById(R.id.downloadDataLayout).performClick();
        waitFor(() -> "Data download requested. You will receive an email shortly.".equals(ShadowToast.getTextOfLatestToast()));
        synchronized (server.state) {
            // One click gives exactly one recorded download request.
            assertEquals(1, driver.dataDownloads);
        }
    }

    @Test
    public void deleteAccountNeedsThePasswordThenSignsOut() {
        PrivacySecurityActivity p = openPrivacy();
        p.findViewById(R.id.deleteAccountLayout).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        type(d, R.id.etPasswordConfirm, "wrong-one");
        d.findViewById(R.id.confirmButton).performClick();
        waitFor(() -> error(d, R.id.etPasswordConfirm) != null);
        assertEquals("The password is incorrect.", error(d, R.id.etPasswordConfirm).toString());

        type(d, R.id.etPasswordConfirm, "secret1");
        d.findViewById(R.id.confirmButton).performClick();
        waitFor(p::isFinishing);
        synchronized (server.state) {
            // Deletion removes the record from the stub and, on the device, leaves prefs auth with
            // no keys before LoginActivity opens.
            assertFalse(server.state.drivers.containsValue(driver));
        }
        assertTrue(context.getSharedPreferences("auth", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent login = shadowOf(p).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
    }
}
