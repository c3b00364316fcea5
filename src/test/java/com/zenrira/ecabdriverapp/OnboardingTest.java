/*
 * Drives the sign-in, registration, details-submission and approval-waiting screens under
 * Robolectric against StubTest's stub server, asserting on the UI, the server's stored driver
 * record and the "auth" SharedPreferences. Most tests start at LoginActivity and move screen to
 * screen through next(), which clicks a view, waits for the started intent, checks its target
 * class and builds that activity from the intent, so each screen gets the extras the previous one
 * sent. Before each test, setUp clears RegisterActivity.user and grants READ_EXTERNAL_STORAGE.
 * Tests that need an existing driver create it through account() and change its state with
 * setApproval() or the stub's control paths.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

import ecabstub.Driver;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Calendar;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Sign-in, registration and onboarding, each run from the launcher as a new driver would. */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest extends StubTest {

    @Before
    public void setUp() {
        // RegisterActivity.user is static, so a value set by one test's registration could
        // otherwise still be there when the next test starts.
        RegisterActivity.user = null;
        // Granted on the application's shadow before each test, so any check the screens make for
        // reading external storage succeeds.
        shadowOf((Application) context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void registerCreatesTheAccountAndGoesOnToSubmitDetails() {
        // Starts at the launcher screen and follows its register button, as a new driver would.
        RegisterActivity a = next(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_register, RegisterActivity.class);
        EditText confirm = a.findViewById(R.id.confirmPassword);
        // An empty form is submitted first; the name field must carry a Required error.
        a.findViewById(R.id.registerButton).performClick();
        assertEquals("Required", ((EditText) a.findViewById(R.id.name)).getError().toString());

        // The confirmation "other1" differs from the password secret1 that fillRegistration always
        // sets, so registration must stop before the server; the null lookup proves no account was
        // stored.
        fillRegistration(a, "Abebe", "abebe@example.com", "other1");
        a.findViewById(R.id.registerButton).performClick();
        assertEquals("Passwords do not match", confirm.getError().toString());
        assertNull(server.state.byEmail("abebe@example.com"));

        confirm.setText("secret1");
        // With matching passwords one click must both create the account on the stub and start
        // SubmitDetailsActivity, and the token saved in prefs must equal the one stored for that
        // driver.
        next(a, R.id.registerButton, SubmitDetailsActivity.class);
        Driver d = server.state.byEmail("abebe@example.com");
        assertEquals("Abebe", d.name);
        assertEquals(d.token, prefs().getString("token", null));
    }

    @Test
    public void submitDetailsSendsTheFormAndPhotosAndOpensTheWaitingScreen() {
        SubmitDetailsActivity a = registered("Abebe", "abebe@example.com");
        AutoCompleteTextView type = a.findViewById(R.id.typeSpinnerInput);
        // The type adapter is filled after the screen opens, so the test waits for it before
        // checking the four types, with Minibus at index 3.
        waitFor(() -> type.getAdapter() != null);
        assertEquals(4, type.getAdapter().getCount());
        assertEquals("Minibus", type.getAdapter().getItem(3));

        // Each pick registers its own content URI ("1" and "2"), so the license and profile photos
        // arrive as separate streams.
        pick(a, R.id.licenseUploadContainer, "1");
        pick(a, R.id.profileImageView, "2");
        setText(a, R.id.licenseNumberInput, "DL-12345");
        EditText plate = a.findViewById(R.id.plateNumberInput);
        // Characters are appended one at a time through the Editable rather than with setText, so
        // the plate field's formatting runs as typing does: AB12C3 becomes AB-12-C3.
        for (char c : "AB12C3".toCharArray()) plate.getText().append(String.valueOf(c));
        assertEquals("AB-12-C3", plate.getText().toString());
        // Choosing Minibus (index 3) must fill capacity with 11 without the test typing it.
        chooseType(type, 3);
        assertEquals("11", ((EditText) a.findViewById(R.id.capacityInput)).getText().toString());
        setText(a, R.id.makeInput, "Toyota");
        setText(a, R.id.modelInput, "HiAce");
        a.findViewById(R.id.colorBlue).performClick();
        setText(a, R.id.yearInput, "2019");

        // The submit click must send the form and photos and start the waiting screen.
        WaitingForApprovalActivity w = next(a, R.id.submitButton, WaitingForApprovalActivity.class);
        Driver d = server.state.byEmail("abebe@example.com");
        assertEquals("pending", d.approvalState);
        // The stored details pair vehicle_type "Minibus" with vehicle_type_id "4", and capacity is
        // the auto-filled 11; the color comes from the blue swatch click, not from typing.
        assertEquals(Map.of("license_number", "DL-12345", "vehicle_type", "Minibus", "make", "Toyota",
                "model", "HiAce", "plate_number", "AB-12-C3", "color", "Blue", "capacity", "11", "year", "2019",
                "vehicle_type_id", "4"), d.details);
        assertTrue(d.photos.get("license_image").length > 0);
        assertTrue(d.photos.get("profile_picture").length > 0);
        // After submission the prefs hold the driver id as a string and a user JSON with only name
        // and email.
        assertEquals(String.valueOf(d.id), prefs().getString("driver_id", null));
        assertEquals("{\"name\":\"Abebe\",\"email\":\"abebe@example.com\"}", prefs().getString("user", null));
        TextView badge = w.findViewById(R.id.status_badge);
        // The badge is read only once last_checked_text has text, that is, after the screen's
        // first status check has come back.
        waitFor(() -> ((TextView) w.findViewById(R.id.last_checked_text)).length() > 0);
        assertEquals("Pending review", badge.getText().toString());
    }

    @Test
    public void aTypeTappedInTheFilteredDropdownIsTheOneSaved() {
        SubmitDetailsActivity a = registered("Abebe", "abebe@example.com");
        AutoCompleteTextView type = a.findViewById(R.id.typeSpinnerInput);
        waitFor(() -> type.getAdapter() != null);
        // Typing "Mini" filters the list to one row, so position 0 of the filtered adapter is
        // Minibus and not the first type of the full list; the saved text and the capacity of 11
        // must follow the filtered row.
        type.setText("Mini");
        waitFor(() -> type.getAdapter().getCount() == 1);
        chooseType(type, 0);
        assertEquals("Minibus", type.getText().toString());
        assertEquals("11", ((EditText) a.findViewById(R.id.capacityInput)).getText().toString());
    }

    @Test
    public void submitDetailsChecksEachFieldInTheCodesOrder() {
        SubmitDetailsActivity a = registered("Abebe", "abebe@example.com");
        AutoCompleteTextView type = a.findViewById(R.id.typeSpinnerInput);
        waitFor(() -> type.getAdapter() != null);
        View submit = a.findViewById(R.id.submitButton);

        // Both photos are checked before any text field, each with its own toast: the license
        // first, then the profile photo.
        submit.performClick();
        assertEquals("Please upload your driver license", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.licenseImageView, "1");
        submit.performClick();
        assertEquals("Please upload your profile photo", ShadowToast.getTextOfLatestToast());
        pick(a, R.id.profileImageView, "2");

        // Each assertRefused clicks submit, checks that field's error and then fills the field, so
        // the next click exposes the next rule: license number, plate, type, make, model, color,
        // capacity, year.
        assertRefused(a, R.id.licenseNumberInput, "Required", "DL-1");
        assertRefused(a, R.id.plateNumberInput, "Required", "AB-12-C3");
        submit.performClick();
        // The type field is checked by a direct click, because it is an AutoCompleteTextView
        // filled with chooseType rather than setText.
        assertEquals("Please select a vehicle type", type.getError().toString());
        chooseType(type, 0);
        assertRefused(a, R.id.makeInput, "Required", "Toyota");
        assertRefused(a, R.id.modelInput, "Required", "Corolla");
        // Emptied first so the color check sees a blank field whatever the form put there earlier.
        setText(a, R.id.colorInput, "");
        assertRefused(a, R.id.colorInput, "Required", "Red");
        // Choosing a type fills capacity, so it is set to 0 here; 0 must be refused with the
        // minimum message and is then replaced by 4.
        setText(a, R.id.capacityInput, "0");
        assertRefused(a, R.id.capacityInput, "Minimum capacity is 1", "4");
        // A blank year gives Required and is filled with 1989; the next click must refuse 1989
        // with the range message, whose upper bound is the current calendar year, and year + 1 is
        // only entered afterwards.
        assertRefused(a, R.id.yearInput, "Required", "1989");
        int year = Calendar.getInstance().get(Calendar.YEAR);
        assertRefused(a, R.id.yearInput, "Year must be between 1990 and " + year, String.valueOf(year + 1));
        // None of the refused clicks reached the server, so the record keeps its not_submitted
        // state.
        assertEquals("not_submitted", server.state.byEmail("abebe@example.com").approvalState);
    }

    @Test
    public void waitingScreenPollsEvery20sUntilApproved() {
        // The stub creates the driver already pending, so sign-in lands on the waiting screen.
        JsonObject d = account("pending");
        WaitingForApprovalActivity w = signInTo(WaitingForApprovalActivity.class);
        waitFor(() -> ((TextView) w.findViewById(R.id.last_checked_text)).length() > 0);
        assertEquals("Pending review", ((TextView) w.findViewById(R.id.status_badge)).getText().toString());

        // Back is swallowed with a toast and the screen must not finish.
        w.getOnBackPressedDispatcher().onBackPressed();
        assertEquals("Please stay on this screen while we verify your account.", ShadowToast.getTextOfLatestToast());
        assertFalse(w.isFinishing());

        // The driver is approved on the stub, then the main looper clock is moved: after 19 s
        // nothing has started, and the 20th second brings the poll whose reply opens MainActivity
        // and finishes the waiting screen.
        control("/stub/drivers/" + d.get("id").getAsString() + "/approve", Map.of());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(shadowOf(w).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(w).getNextStartedActivity().getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    @Test
    public void waitingScreenShowsNotSubmittedAndRejectedWithTheReason() {
        JsonObject d = account("pending");
        WaitingForApprovalActivity w = signInTo(WaitingForApprovalActivity.class);
        TextView badge = w.findViewById(R.id.status_badge);
        waitFor(() -> "Pending review".contentEquals(badge.getText()));

        // The stored state is changed directly; a manual refresh must then show the Action needed
        // badge and its title.
        setApproval("not_submitted");
        w.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> "Action needed".contentEquals(badge.getText()));
        assertEquals("You have not submitted your documents yet", ((TextView) w.findViewById(R.id.status_title)).getText().toString());

        // Rejecting with a reason makes the next refresh both fill rejection_reason on this screen
        // and start RejectedActivity, which, built from that intent, must show the same reason.
        control("/stub/drivers/" + d.get("id").getAsString() + "/reject", Map.of("reason", "The licence photo is blurred"));
        w.findViewById(R.id.refresh_button).performClick();
        waitFor(() -> shadowOf(w).peekNextStartedActivity() != null);
        assertEquals("The licence photo is blurred", ((TextView) w.findViewById(R.id.rejection_reason)).getText().toString());
        RejectedActivity r = build(w, RejectedActivity.class);
        TextView reason = r.findViewById(R.id.rejectionReason);
        waitFor(() -> reason.length() > 0);
        assertEquals("The licence photo is blurred", reason.getText().toString());
    }

    @Test
    public void signInSavesTheSessionAndGoesOnToTheMap() {
        JsonObject d = account("approved");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // An empty submit must put Required on the email field.
        a.findViewById(R.id.loginButton).performClick();
        assertEquals("Required", ((EditText) a.findViewById(R.id.email)).getError().toString());

        setText(a, R.id.email, "abebe@example.com");
        setText(a, R.id.password, "wrong");
        a.findViewById(R.id.loginButton).performClick();
        // The button becoming enabled again marks the failed request as finished; the wrong
        // password must leave no token saved.
        waitFor(() -> a.findViewById(R.id.loginButton).isEnabled());
        assertEquals("Invalid email or password.", ShadowToast.getTextOfLatestToast());
        assertNull(prefs().getString("token", null));

        setText(a, R.id.password, "secret1");
        a.findViewById(R.id.loginButton).performClick();
        // A correct sign-in saves the stub's token, the driver id as a string and a user JSON with
        // name and email.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(d.get("token").getAsString(), prefs().getString("token", null));
        assertEquals(d.get("id").getAsString(), prefs().getString("driver_id", null));
        assertEquals("{\"name\":\"Abebe\",\"email\":\"abebe@example.com\"}", prefs().getString("user", null));
        // Building MainActivity from the sign-in intent must start ECABBackgroundService with the
        // START_SERVICE action.
        build(a, MainActivity.class);
        Intent service = shadowOf((Application) context).getNextStartedService();
        assertEquals(ECABBackgroundService.class.getName(), service.getComponent().getClassName());
        assertEquals("START_SERVICE", service.getAction());
    }

    @Test
    public void signInGoesOnByApprovalStateAndLogoutReturnsToSignIn() {
        // One account goes through three approval states, each sign-in choosing its screen:
        // not_submitted opens SubmitDetails, rejected opens Rejected, pending opens Waiting.
        account("not_submitted");
        signInTo(SubmitDetailsActivity.class);
        setApproval("rejected");
        signInTo(RejectedActivity.class);
        setApproval("pending");
        WaitingForApprovalActivity w = signInTo(WaitingForApprovalActivity.class);
        // Logout from the waiting screen must open sign-in, finish the screen and remove the
        // token.
        next(w, R.id.logout_button, LoginActivity.class);
        assertTrue(w.isFinishing());
        assertNull(prefs().getString("token", null));
    }

    @Test
    public void waitingScreenShowsAnUnreadableReplyAndCanRefreshAgain() throws Exception {
        account("pending");
        WaitingForApprovalActivity w = signInTo(WaitingForApprovalActivity.class);
        View refresh = w.findViewById(R.id.refresh_button);
        waitFor(refresh::isEnabled);
        // A local HTTP server on a free port (0 asks the system for one) answers every path with
        // status 200 and the 2-byte body {}, a JSON object with no fields.
        HttpServer proxy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        proxy.createContext("/", ex -> {
            ex.sendResponseHeaders(200, 2);
            ex.getResponseBody().write("{}".getBytes());
            ex.close();
        });
        proxy.start();
        try {
            // apiAt is given the proxy's port so the next refresh goes to it.
            apiAt(proxy.getAddress().getPort());
            refresh.performClick();
            // Refresh is disabled while the request is in flight and enabled again after the
            // unreadable reply, which is shown as a toast.
            assertFalse(refresh.isEnabled());
            waitFor(refresh::isEnabled);
            assertEquals("Unable to read status", ShadowToast.getTextOfLatestToast());
        } finally {
            // Stopped with no delay in finally, so a failed assertion does not leave the port
            // bound.
            proxy.stop(0);
        }
    }

    // --- helpers ---

    private android.content.SharedPreferences prefs() {
        // The "auth" prefs, where the screens keep token, driver_id and user.
        return context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    /**
     * Edits the stub's record directly while holding the lock on server.state, so the change does
     * not interleave with other code synchronized on that object.
     */
    private static void setApproval(String state) {
        synchronized (server.state) {
            server.state.byEmail("abebe@example.com").approvalState = state;
        }
    }

    /**
     * Creates the test driver through the stub's control path with the given approval state; the
     * returned JSON is where tests read its id and token.
     */
    private JsonObject account(String approvalState) {
        return control("/stub/drivers", Map.of("name", "Abebe", "email", "abebe@example.com",
                "phone", "0911000001", "password", "secret1", "approval_state", approvalState));
    }

    /** Signs in from the launcher as abebe@example.com and opens the screen that follows. */
    private <T extends Activity> T signInTo(Class<T> expected) {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(a, R.id.email, "abebe@example.com");
        setText(a, R.id.password, "secret1");
        // The caller's expected class decides which screen the approval state must lead to.
        return next(a, R.id.loginButton, expected);
    }

    /** Registers from the launcher and opens the onboarding form. */
    private SubmitDetailsActivity registered(String name, String email) {
        RegisterActivity r = next(Robolectric.buildActivity(LoginActivity.class).setup().get(), R.id.btn_register, RegisterActivity.class);
        fillRegistration(r, name, email, "secret1");
        return next(r, R.id.registerButton, SubmitDetailsActivity.class);
    }

    /**
     * The password is always secret1; only the confirmation varies, so a mismatch is made by
     * passing another value.
     */
    private static void fillRegistration(Activity a, String name, String email, String confirm) {
        setText(a, R.id.name, name);
        setText(a, R.id.email, email);
        setText(a, R.id.phone, "0911000001");
        setText(a, R.id.password, "secret1");
        setText(a, R.id.confirmPassword, confirm);
    }

    /** Clicks the view, waits for the activity it starts, checks its class and builds it. */
    private static <T extends Activity> T next(Activity from, int click, Class<T> expected) {
        from.findViewById(click).performClick();
        // peek leaves the intent queued, so build() can take it next.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return build(from, expected);
    }

    private static <T extends Activity> T build(Activity from, Class<T> expected) {
        // getNextStartedActivity removes the intent, so each started screen is built once and a
        // later peek sees only newer starts.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Built from the received intent, so the extras the previous screen set reach the new
        // activity.
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static void setText(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps the view, and the gallery hands back a small image. */
    private void pick(Activity a, int id, String name) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8x8 PNG is encoded in memory; the resolver shadow then hands out a fresh stream of
        // those bytes for each open of the URI.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://gallery/images/" + name);
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        a.findViewById(id).performClick();
        // The click must have started an activity for result whose action is ACTION_PICK.
        Intent request = shadowOf(a).getNextStartedActivityForResult().intent;
        // Robolectric keeps it in the started list too, where next() would take it for the next screen.
        shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, request.getAction());
        // RESULT_OK with the URI as data is delivered as a gallery's reply would be.
        shadowOf(a).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Picks a vehicle type from the dropdown as a tap on its row does. */
    private static void chooseType(AutoCompleteTextView type, int position) {
        // Showing the popup and idling lets its list be built before a row is selected;
        // performCompletion then applies the selected row as a tap does, including the capacity
        // fill.
        type.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        type.setListSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        type.performCompletion();
    }

    /** Submit is refused with the field's error; then the field gets a value. */
    private static void assertRefused(Activity a, int id, String error, String then) {
        a.findViewById(R.id.submitButton).performClick();
        EditText field = a.findViewById(id);
        // String.valueOf turns a missing error into the text "null", so the assertion fails with a
        // readable message instead of a NullPointerException.
        assertEquals(error, String.valueOf(field.getError()));
        field.setText(then);
    }
}
