/*
 * Exercises MainActivity's profile tab and the My Account screens under Robolectric against the
 * stub server, seeding trips, online hours and ratings through control calls and then reading the
 * labels the screens fill. Tests sign in through StubTest's signIn, open the tab with
 * openProfileTab, and move between screens with follow, which takes the started intent at once
 * without waiting. The "auth" and "driver_preferences" SharedPreferences are checked to show what
 * logout and the notifications switch keep.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The profile tab and My Account, as the driver uses them from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends StubTest {

    /** MainActivity, switched to its profile tab. */
    static MainActivity openProfileTab() {
        // Idling the main looper after the nav selection lets the profile fragment's transaction
        // run, so its views exist when the caller reads them.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_profile);
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Clicks the view and starts, as Android would, the activity that the click asks for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T follow(Activity from, int viewId, Class<T> expected) {
        from.findViewById(viewId).performClick();
        // Taken at once with no wait, so the click must start the activity before performClick
        // returns; otherwise next is null and the test fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Seeds two trips earning 800 and 700 (1500 in all), 6.5 online hours and ratings 5 and 4
     * (average 4.5), the numbers the stats assertions below are built on.
     */
    private String driverWithHistory() {
        String id = signIn("Abebe Kebede", "abebe@example.com").get("id").getAsString();
        control("/stub/drivers/" + id + "/history", Map.of("price", 900, "driver_earnings", 800));
        control("/stub/drivers/" + id + "/history", Map.of("price", 800, "driver_earnings", 700));
        control("/stub/drivers/" + id + "/online", Map.of("hours", 6.5));
        control("/stub/drivers/" + id + "/ratings", Map.of("rating", 5));
        control("/stub/drivers/" + id + "/ratings", Map.of("rating", 4));
        return id;
    }

    @Test
    public void profileTabShowsTheCachedDriverThenProfileAndStatsAndRefreshes() throws Exception {
        String id = driverWithHistory();
        // The cached user is committed before the activity is built, so the tab can show it before
        // any reply arrives.
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("user", "{\"name\":\"Abebe\",\"email\":\"old@example.com\"}").commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_profile);
        // Pending fragment transactions are run synchronously so the cached name and email can be
        // read straight away.
        a.getSupportFragmentManager().executePendingTransactions();
        assertEquals("Abebe", text(a, R.id.name));
        assertEquals("old@example.com", text(a, R.id.email));

        // Waits for both the trip count and the name from the server, so the cached values have
        // been replaced.
        waitFor(() -> text(a, R.id.tvTotalTrips).equals("2") && text(a, R.id.name).equals("Abebe Kebede"));
        assertEquals("abebe@example.com", text(a, R.id.email));
        // 800 + 700 = 1500 is shown as "ETB 1.5K", and 6.5 online hours as "6h".
        assertEquals("ETB 1.5K", text(a, R.id.tvTotalEarnings));
        assertEquals("6h", text(a, R.id.tvOnlineHours));
        assertEquals("4.5", text(a, R.id.rating));
        assertEquals("SILVER PARTNER", text(a, R.id.tvPartnerStatus));

        // Three more 5s make the ratings 5, 4, 5, 5, 5 (average 4.8, shown as GOLD), and one
        // 90-earning trip brings earnings to 1590, shown as "ETB 1.6K".
        for (int i = 0; i < 3; i++) control("/stub/drivers/" + id + "/ratings", Map.of("rating", 5));
        control("/stub/drivers/" + id + "/history", Map.of("price", 100, "driver_earnings", 90));
        pullToRefresh(a.findViewById(R.id.swipeRefreshLayout));
        waitFor(() -> text(a, R.id.tvTotalTrips).equals("3"));
        assertEquals("ETB 1.6K", text(a, R.id.tvTotalEarnings));
        assertEquals("GOLD PARTNER", text(a, R.id.tvPartnerStatus));
    }

    @Test
    public void notificationsSwitchIsKeptAndSupportShowsTheContacts() {
        signIn("Abebe Kebede", "abebe@example.com");
        MainActivity a = openProfileTab();
        MaterialSwitch notifications = a.findViewById(R.id.switchNotifications);
        assertTrue(notifications.isChecked());
        // Turning the switch off must show a toast and persist false in driver_preferences, and a
        // freshly built profile tab must start unchecked.
        notifications.performClick();
        assertEquals("Notifications disabled", ShadowToast.getTextOfLatestToast());
        assertFalse(context.getSharedPreferences("driver_preferences", Context.MODE_PRIVATE)
                .getBoolean("notifications_enabled", true));
        assertFalse(((MaterialSwitch) openProfileTab().findViewById(R.id.switchNotifications)).isChecked());

        // The support row opens a dialog whose message must include the support contact address.
        a.findViewById(R.id.support_layout).performClick();
        AlertDialog support = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) support.findViewById(android.R.id.message)).getText().toString()
                .contains("support@driver-help.example"));
    }

    @Test
    public void logoutAfterConfirmingClearsTheSessionAndOpensSignIn() {
        signIn("Abebe Kebede", "abebe@example.com");
        MainActivity a = openProfileTab();
        a.findViewById(R.id.logout).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // The negative button must leave the session prefs untouched.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertFalse(context.getSharedPreferences("auth", Context.MODE_PRIVATE).getAll().isEmpty());

        a.findViewById(R.id.logout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(context.getSharedPreferences("auth", Context.MODE_PRIVATE).getAll().isEmpty());
        Intent login = shadowOf(a).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void myAccountShowsTheProfileAndEachCardOpensItsScreen() {
        signIn("Abebe Kebede", "abebe@example.com");
        MyAccounts m = follow(openProfileTab(), R.id.wallet_layout, MyAccounts.class);
        waitFor(() -> text(m, R.id.userName).equals("Abebe Kebede"));
        assertEquals("abebe@example.com", text(m, R.id.userEmail));
        assertEquals("0911000001", text(m, R.id.userPhone));
        assertEquals("Verified Driver", text(m, R.id.verificationStatus));

        // Each card's id maps to the activity its click must start; getNextStartedActivity removes
        // each intent, so every iteration reads only its own card's start.
        Map<Integer, Class<?>> cards = Map.of(R.id.personalInfoCard, EditProfileActivity.class,
                R.id.documentsCard, MyDocumentsActivity.class, R.id.vehicleCard, VehicleSettingsActivity.class,
                R.id.privacyCard, PrivacySecurityActivity.class, R.id.earningsCard, EarningsSettingsActivity.class);
        for (Map.Entry<Integer, Class<?>> card : cards.entrySet()) {
            m.findViewById(card.getKey()).performClick();
            assertEquals(card.getValue().getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void verificationBadgeFollowsTheApprovalState() {
        Map<String, String> badges = Map.of("pending", "Verification Pending", "rejected", "Verification Rejected",
                "not_submitted", "Not Verified");
        for (Map.Entry<String, String> b : badges.entrySet()) {
            // Each state gets its own account with a distinct email; its token is committed to
            // prefs before MyAccounts is built, so that screen loads that driver.
            String token = control("/stub/drivers", Map.of("name", "D " + b.getKey(), "email", b.getKey() + "@example.com",
                    "phone", "0911000002", "password", "secret1", "approval_state", b.getKey())).get("token").getAsString();
            context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("token", token).commit();
            MyAccounts m = Robolectric.buildActivity(MyAccounts.class).setup().get();
            waitFor(() -> text(m, R.id.userName).equals("D " + b.getKey()));
            assertEquals(b.getValue(), text(m, R.id.verificationStatus));
        }
    }

    @Test
    public void earningsSettingsFromMyAccountShowTheDriversStats() {
        driverWithHistory();
        MyAccounts m = follow(openProfileTab(), R.id.wallet_layout, MyAccounts.class);
        EarningsSettingsActivity e = follow(m, R.id.earningsCard, EarningsSettingsActivity.class);
        waitFor(() -> text(e, R.id.tvTotalTrips).equals("2"));
        // ETB 750.00 is the 1500 earnings over 2 trips.
        assertEquals("ETB 750.00", text(e, R.id.tvAverageEarnings));
        assertEquals("6h", text(e, R.id.tvOnlineHours));
    }

    @Test
    public void statsThatArriveAfterLeavingTheProfileAreDropped() {
        driverWithHistory();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        BottomNavigationView nav = a.findViewById(R.id.bottom_nav);
        // Both tab switches happen while this thread holds the lock on server.state, so any stub
        // work synchronized on it waits until the profile tab is gone; awaitReplies then lets
        // those replies arrive, and the selection must still be trips.
        synchronized (server.state) {
            nav.setSelectedItemId(R.id.nav_profile);
            shadowOf(Looper.getMainLooper()).idle();
            nav.setSelectedItemId(R.id.nav_trips);
            shadowOf(Looper.getMainLooper()).idle();
        }
        WalletTest.awaitReplies();
        assertEquals(R.id.nav_trips, nav.getSelectedItemId());
    }
}
