/*
 * Checks the corporate screens (agreement, company rides, ride detail, pickup sheet, reports)
 * against the stub server. Most tests first call driver to sign in and set the corporate-mode
 * preference, then seed rides or route groups through the server's /stub control paths. They drive
 * the activities with Robolectric and poll with waitFor for asynchronous replies. Results are
 * checked both on screen and on the server through authenticated API calls, so a UI change that
 * never reaches the server still fails. Rows are read by binding each adapter position into a
 * fresh view holder, not from laid-out children.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenrira.ecabdriverapp.Test.CompanyAgreement;
import com.zenrira.ecabdriverapp.Test.CompanyReportsActivity;
import com.zenrira.ecabdriverapp.Test.CompanyRideAdapter;
import com.zenrira.ecabdriverapp.Test.CompanyRideDetail;
import com.zenrira.ecabdriverapp.Test.CompanyRides;
import com.zenrira.ecabdriverapp.fragments.CompanyPickupBottomSheet;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CorporateRidesTest extends StubTest {
    /**
     * Set by driver; api and ride depend on these, so driver must run before either in each test.
     */
    private String token;
    private int driverId;

    /** The app may have started before StubTest pointed ecab.api.url at the stand-in. */
    @Before
    public void useTheStandIn() {
        ApiClient.init(context);
    }

    private void driver(boolean corporateMode) {
        JsonObject d = signIn("Abebe", "abebe@example.com");
        token = d.get("token").getAsString();
        driverId = d.get("id").getAsInt();
        // commit writes synchronously, so an activity built right afterwards reads the new
        // corporate-mode flag.
        context.getSharedPreferences("corporate", Context.MODE_PRIVATE).edit()
                .putBoolean("is_corporate_mode_active", corporateMode).commit();
    }

    /** A company ride booked for the signed-in driver; returns its id. */
    private String ride(String status, double price, String requestedAt, String... employees) {
        // The company is named "Acme " plus the status, which is why the detail screen later reads
        // "Acme accepted"; each employee's address is their name plus "'s street".
        List<Map<String, String>> list = new ArrayList<>();
        // With no employees the ride carries an empty list, as the header and reports tests use.
        for (String e : employees) list.add(Map.of("name", e, "address", e + "'s street"));
        return control("/stub/company-rides", Map.of("driver_id", driverId, "company", "Acme " + status,
                "status", status, "price", price, "requested_at", requestedAt,
                "pickup_address", "Bole", "destination_address", "Piassa", "employees", list)).get("id").getAsString();
    }

    private JsonObject api(String path) {
        // Sends a GET with the driver's bearer token and parses the body as a JSON object; any I/O
        // or parse failure is rethrown unchecked so the helper can be called inside waitFor
        // lambdas, and try-with-resources closes the response.
        Request r = new Request.Builder().url(server.apiUrl() + path).header("Authorization", "Bearer " + token).build();
        try (okhttp3.Response res = new OkHttpClient().newCall(r).execute()) {
            return JsonParser.parseString(res.body().string()).getAsJsonObject();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private String rideStatus(String id) {
        // Reads data.status from the ride's detail reply, e.g. "accepted" right after Accept
        // Request.
        return api("driver/company-ride/" + id).getAsJsonObject("data").get("status").getAsString();
    }

    /** The list's rows as the adapter binds them. */
    private static List<View> rows(RecyclerView rv) {
        // Each call creates and binds new views, so a row must be fetched again after the list
        // changes; a click on it reaches the listener the adapter bound at that moment.
        List<View> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = rv.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder h = adapter.createViewHolder(rv, adapter.getItemViewType(i));
            adapter.bindViewHolder(h, i);
            rows.add(h.itemView);
        }
        return rows;
    }

    /** The row whose text view {@code id} reads {@code text}, or null. */
    private static View row(RecyclerView rv, int id, String text) {
        // Compares the text exactly and the first match wins; null means no row matches, which the
        // tests use to wait for a row to disappear.
        for (View row : rows(rv)) {
            if (text.equals(((TextView) row.findViewById(id)).getText().toString())) return row;
        }
        return null;
    }

    private static String text(View root, int id) {
        // A null root yields an empty string, so polling for text on a row that has not appeared
        // yet keeps waiting instead of throwing.
        return root == null ? "" : ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        // Searches the activity's content view, so views in dialogs or sheets are not found this
        // way.
        return text(a.findViewById(android.R.id.content), id);
    }

    /** Company rides, once its first list (the marketplace) has loaded. */
    private static CompanyRides open(ActivityController<CompanyRides> c) {
        // A one-element array so the anonymous observer can count loads.
        int[] loads = {0};
        RecyclerView rv = c.create().get().findViewById(R.id.corporateRequestsRecyclerView);
        // Registered after create but before start and resume, so a load delivered during those
        // steps is not missed; only onChanged is counted, so range notifications alone would not
        // end the wait.
        rv.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loads[0]++;
            }
        });
        c.start().postCreate(null).resume().visible();
        waitFor(() -> loads[0] > 0);
        return c.get();
    }

    private static String toast() {
        // String.valueOf turns a missing toast (null) into "null", so equals and startsWith checks
        // keep polling rather than throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static Intent nextStarted(Activity a) {
        // Pops the next recorded start; a second call returns the one after it, or null when none
        // was started.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void fromTheMapAgreeingOpensCompanyRidesAndThenTheAgreementIsSkipped() {
        // With corporate mode off, the map's corporate button opens the agreement; agreeing
        // finishes it, opens company rides and turns the mode on, and a later agreement launch
        // forwards straight to company rides with no click.
        driver(false);
        Intent fromMap;
        try (ActivityController<MainActivity> m = Robolectric.buildActivity(MainActivity.class).setup()) {
            m.get().findViewById(R.id.btnCorporate).performClick();
            fromMap = nextStarted(m.get());
        }
        assertEquals(CompanyAgreement.class.getName(), fromMap.getComponent().getClassName());
        try (ActivityController<CompanyAgreement> c = Robolectric.buildActivity(CompanyAgreement.class, fromMap).setup()) {
            CompanyAgreement a = c.get();
            waitFor(() -> a.findViewById(android.R.id.content).getVisibility() == View.VISIBLE);
            a.findViewById(R.id.btnAgree).performClick();
            waitFor(a::isFinishing);
            assertEquals(CompanyRides.class.getName(), nextStarted(a).getComponent().getClassName());
            assertTrue(context.getSharedPreferences("corporate", Context.MODE_PRIVATE)
                    .getBoolean("is_corporate_mode_active", false));
        }
        // Built without the map's intent: the agreement finishes by itself and still forwards to
        // company rides.
        try (ActivityController<CompanyAgreement> c = Robolectric.buildActivity(CompanyAgreement.class).setup()) {
            waitFor(c.get()::isFinishing);
            assertEquals(CompanyRides.class.getName(), nextStarted(c.get()).getComponent().getClassName());
        }
    }

    @Test
    public void cancellingTheAgreementGoesBack() {
        driver(false);
        try (ActivityController<CompanyAgreement> c = Robolectric.buildActivity(CompanyAgreement.class).setup()) {
            CompanyAgreement a = c.get();
            waitFor(() -> a.findViewById(android.R.id.content).getVisibility() == View.VISIBLE);
            a.findViewById(R.id.btnCancel).performClick();
            assertTrue(a.isFinishing());
            assertNull(nextStarted(a));
            // The server still reports no agreement, so cancelling does not record one.
            assertFalse(api("driver/agreement/status").get("has_agreed").getAsBoolean());
        }
    }

    @Test
    public void enrollingInARouteMovesItToMyRoutesRefusesAClashAndWithdrawingFreesIt() {
        driver(true);
        // Two route groups on the same morning, 07:30 and 08:00, so enrolling in the second after
        // the first clashes in time.
        control("/stub/ride-groups", Map.of("company", "Acme", "group_name", "Morning shift",
                "scheduled_time", "2030-01-07T07:30:00", "pickup_address", "Bole", "destination_address", "Piassa"));
        control("/stub/ride-groups", Map.of("company", "Zeta", "group_name", "Early shift",
                "scheduled_time", "2030-01-07T08:00:00", "pickup_address", "CMC", "destination_address", "Merkato"));
        try (ActivityController<CompanyRides> c = Robolectric.buildActivity(CompanyRides.class)) {
            CompanyRides a = open(c);
            RecyclerView rv = a.findViewById(R.id.corporateRequestsRecyclerView);
            View morning = row(rv, R.id.passengerName, "Morning shift");
            assertEquals("Acme", text(morning, R.id.companyName));
            assertEquals("Enroll in Route", text(morning, R.id.acceptButton));

            morning.findViewById(R.id.acceptButton).performClick();
            // Both conditions together show the marketplace reloaded: the enrolled route left it
            // while the other stayed.
            waitFor(() -> row(rv, R.id.passengerName, "Morning shift") == null
                    && row(rv, R.id.passengerName, "Early shift") != null);
            assertEquals("Enrolled in company route successfully!", toast());
            // Enrolling in the 08:00 route is refused with a Time Conflict toast and the server
            // still holds only the first assignment.
            row(rv, R.id.passengerName, "Early shift").findViewById(R.id.acceptButton).performClick();
            waitFor(() -> toast().startsWith("Time Conflict"));
            assertEquals(1, api("driver/ride-group-assignments").getAsJsonArray("data").size());

            ((TabLayout) a.findViewById(R.id.corporateTabLayout)).getTabAt(1).select();
            // Tab 1 is My Routes; an enrolled route shows its time but no accept button, and its
            // decline button withdraws from it.
            waitFor(() -> row(rv, R.id.passengerName, "Morning shift") != null);
            View mine = row(rv, R.id.passengerName, "Morning shift");
            assertEquals("07:30", text(mine, R.id.requestTime));
            assertEquals(View.GONE, mine.findViewById(R.id.acceptButton).getVisibility());
            mine.findViewById(R.id.declineButton).performClick();
            waitFor(() -> a.findViewById(R.id.emptyStateLayout).getVisibility() == View.VISIBLE);
            assertEquals("Withdrawn from route.", toast());
            // After withdrawing, both the list and the server's assignments are empty.
            assertEquals(0, rv.getAdapter().getItemCount());
            assertEquals(0, api("driver/ride-group-assignments").getAsJsonArray("data").size());
        }
    }

    @Test
    public void acceptStartCompleteAndCancelMoveTheRidesInMyRoutes() {
        driver(true);
        // Both rides are requested now so they count as today's.
        String now = LocalDateTime.now().toString();
        String kept = ride("requested", 150, now, "Sara");
        String dropped = ride("requested", 90, now, "Dawit");
        try (ActivityController<CompanyRides> c = Robolectric.buildActivity(CompanyRides.class)) {
            CompanyRides a = open(c);
            RecyclerView rv = a.findViewById(R.id.corporateRequestsRecyclerView);
            ((TabLayout) a.findViewById(R.id.corporateTabLayout)).getTabAt(1).select();
            waitFor(() -> rv.getAdapter().getItemCount() == 2);

            // Each step names the passenger row, the button label clicked, the status the server
            // must then hold and the label the button must then show; e.g. Sara's Accept Request
            // leaves her ride accepted and the button reading Start Ride.
            String[][] steps = {{"Sara", "Accept Request", "accepted", "Start Ride"},
                    {"Sara", "Start Ride", "in_progress", "Complete Ride"},
                    {"Dawit", "Accept Request", "accepted", "Start Ride"}};
            for (String[] step : steps) {
                row(rv, R.id.passengerName, step[0]).findViewById(R.id.acceptButton).performClick();
                // step is a fresh variable on each iteration, so the lambda can capture it.
                waitFor(() -> text(row(rv, R.id.passengerName, step[0]), R.id.acceptButton).equals(step[3]));
                assertEquals(step[2], rideStatus(step[0].equals("Sara") ? kept : dropped));
            }
            // Cancelling Dawit's accepted ride removes its row; the wait also checks that Sara's
            // row still reads Complete Ride after the reload.
            row(rv, R.id.passengerName, "Dawit").findViewById(R.id.declineButton).performClick();
            waitFor(() -> row(rv, R.id.passengerName, "Dawit") == null
                    && text(row(rv, R.id.passengerName, "Sara"), R.id.acceptButton).equals("Complete Ride"));
            assertEquals("cancelled", rideStatus(dropped));
            row(rv, R.id.passengerName, "Sara").findViewById(R.id.acceptButton).performClick();
            // Completing Sara's ride adds her 150 to today's earnings, shown with two decimals,
            // and leaves My Routes empty.
            waitFor(() -> text(a, R.id.todayEarnings).equals("ETB 150.00"));
            waitFor(() -> a.findViewById(R.id.emptyStateLayout).getVisibility() == View.VISIBLE);
            assertEquals("completed", rideStatus(kept));
        }
    }

    @Test
    public void aTabLeftWhileItLoadsAddsNoRowsToTheNextTab() throws Exception {
        driver(true);
        // Sara's accepted ride belongs to My Routes and the Morning shift route to the
        // marketplace; the helper checks that no Sara row reaches the marketplace tab.
        ride("accepted", 90, LocalDateTime.now().toString(), "Sara");
        control("/stub/ride-groups", Map.of("company", "Acme", "group_name", "Morning shift",
                "scheduled_time", "2030-01-07T07:30:00", "pickup_address", "Bole", "destination_address", "Piassa"));
        // The expected marketplace size comes from the server itself, so any other available
        // groups the server holds do not break the count.
        int marketplace = api("driver/ride-groups/available").getAsJsonArray("data").size();
        try (ActivityController<CompanyRides> c = Robolectric.buildActivity(CompanyRides.class)) {
            switchTabsWhileLoading(open(c), marketplace);
        }
        // The same switch on the Corporate activity, whose header then reads the marketplace count
        // plus " requests", e.g. "1 requests".
        try (ActivityController<Corporate> c = Robolectric.buildActivity(Corporate.class).setup()) {
            switchTabsWhileLoading(c.get(), marketplace);
            assertEquals(marketplace + " requests", text(c.get(), R.id.requestsCount));
        }
    }

    /** Opens My Routes and goes straight back to the marketplace: only the marketplace is listed. */
    private static void switchTabsWhileLoading(Activity a, int marketplace) throws InterruptedException {
        RecyclerView rv = a.findViewById(R.id.corporateRequestsRecyclerView);
        TabLayout tabs = a.findViewById(R.id.corporateTabLayout);
        // Selects My Routes and then the marketplace at once, so My Routes' load is still in
        // flight while the marketplace loads.
        tabs.getTabAt(1).select();
        tabs.getTabAt(0).select();
        waitFor(() -> row(rv, R.id.passengerName, "Morning shift") != null);
        Thread.sleep(500); // My Routes' replies, were they kept, are in by now
        waitFor(() -> true);
        // Only marketplace rows may remain: no Sara row and exactly the server's marketplace
        // count.
        assertNull(row(rv, R.id.passengerName, "Sara"));
        assertEquals(marketplace, rv.getAdapter().getItemCount());
    }

    @Test
    public void theHeaderCountsTodaysRidesAndEarnsOnlyTodaysCompletedOnes() {
        driver(true);
        // Today's rides are the completed 120.5 and 80 plus the in_progress 300, and the 999 ride
        // is from yesterday; the count is 3 whatever the status, while earnings add only today's
        // completed ones, 120.5 + 80 = 200.50.
        String now = LocalDateTime.now().toString();
        ride("completed", 120.5, now);
        ride("completed", 80, now);
        ride("in_progress", 300, now);
        ride("completed", 999, LocalDateTime.now().minusDays(1).toString());
        try (ActivityController<CompanyRides> c = Robolectric.buildActivity(CompanyRides.class).setup()) {
            CompanyRides a = c.get();
            waitFor(() -> text(a, R.id.todayRides).equals("3"));
            assertEquals("ETB 200.50", text(a, R.id.todayEarnings));
        }
    }

    @Test
    public void corporateModeOffShowsNothingUntilTheDriverGoesOnline() {
        driver(false);
        // The mode is off, so the header shows 0 even though a completed ride exists today.
        ride("completed", 50, LocalDateTime.now().toString());
        try (ActivityController<CompanyRides> c = Robolectric.buildActivity(CompanyRides.class).setup()) {
            CompanyRides a = c.get();
            TextView toggle = a.findViewById(R.id.toggleCorporateMode);
            assertEquals("0", text(a, R.id.todayRides));
            assertEquals("Go Online (Corporate)", toggle.getText().toString());

            // Going online loads the header (1 ride) and stores the mode as active.
            toggle.performClick();
            waitFor(() -> text(a, R.id.todayRides).equals("1"));
            assertEquals("Go Offline (Corporate)", toggle.getText().toString());
            assertTrue(context.getSharedPreferences("corporate", Context.MODE_PRIVATE)
                    .getBoolean("is_corporate_mode_active", false));

            // Going offline resets the header at once, with no wait, to 0 rides and ETB 0.00.
            toggle.performClick();
            assertEquals("0", text(a, R.id.todayRides));
            assertEquals("ETB 0.00", text(a, R.id.todayEarnings));
            assertEquals("Go Online (Corporate)", toggle.getText().toString());
        }
    }

    @Test
    public void eachEmployeeIsMarkedAboardUntilAllArePickedUp() {
        driver(true);
        // Two employees, so progress runs 0 / 2, 1 / 2, then 2 / 2.
        String id = ride("accepted", 200, LocalDateTime.now().toString(), "Sara", "Dawit");
        Intent intent = new Intent(context, CompanyRideDetail.class).putExtra("RIDE_ID", id);
        try (ActivityController<CompanyRideDetail> c = Robolectric.buildActivity(CompanyRideDetail.class, intent).setup()) {
            CompanyRideDetail a = c.get();
            waitFor(() -> text(a, R.id.tvPassengerCount).equals("0 / 2 aboard"));
            assertEquals("Acme accepted", text(a, R.id.tvCompanyName));
            assertEquals("Waiting", text(rows(a.findViewById(R.id.rvPassengers)).get(0), R.id.tvStatusText));

            // The primary action opens the pickup sheet, which names the next employee in order
            // and keeps Done disabled until everyone is aboard.
            a.findViewById(R.id.btnPrimaryAction).performClick();
            waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("CompanyPickupBottomSheet") != null);
            View sheet = ((CompanyPickupBottomSheet) a.getSupportFragmentManager()
                    .findFragmentByTag("CompanyPickupBottomSheet")).requireView();
            RecyclerView members = sheet.findViewById(R.id.rvMembers);
            assertEquals("Next: Sara", text(sheet, R.id.tvSubtitle));
            assertFalse(sheet.findViewById(R.id.btnDone).isEnabled());

            // Marking Sara aboard hides her button and moves the subtitle on to Dawit.
            rows(members).get(0).findViewById(R.id.btnAboard).performClick();
            waitFor(() -> text(sheet, R.id.tvProgress).equals("1 / 2 Picked up"));
            assertEquals("Next: Dawit", text(sheet, R.id.tvSubtitle));
            assertEquals(View.GONE, rows(members).get(0).findViewById(R.id.btnAboard).getVisibility());
            rows(members).get(1).findViewById(R.id.btnAboard).performClick();
            waitFor(() -> text(sheet, R.id.tvSubtitle).equals("All employees picked up"));
            assertTrue(sheet.findViewById(R.id.btnDone).isEnabled());

            // Done hands the result back to the detail screen, which counts both aboard, hides its
            // primary action and marks the rows Aboard.
            sheet.findViewById(R.id.btnDone).performClick();
            waitFor(() -> text(a, R.id.tvPassengerCount).equals("2 / 2 aboard"));
            assertEquals(View.GONE, a.findViewById(R.id.btnPrimaryAction).getVisibility());
            assertEquals("Aboard", text(rows(a.findViewById(R.id.rvPassengers)).get(1), R.id.tvStatusText));
        }
    }

    @Test
    public void anEmployeeMarkedAboardAsTheSheetClosesIsStillConfirmed() {
        driver(true);
        String id = ride("accepted", 200, LocalDateTime.now().toString(), "Sara");
        Intent intent = new Intent(context, CompanyRideDetail.class).putExtra("RIDE_ID", id);
        try (ActivityController<CompanyRideDetail> c = Robolectric.buildActivity(CompanyRideDetail.class, intent).setup()) {
            CompanyRideDetail a = c.get();
            waitFor(() -> text(a, R.id.tvPassengerCount).equals("0 / 1 aboard"));
            a.findViewById(R.id.btnPrimaryAction).performClick();
            waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("CompanyPickupBottomSheet") != null);
            CompanyPickupBottomSheet sheet = (CompanyPickupBottomSheet) a.getSupportFragmentManager()
                    .findFragmentByTag("CompanyPickupBottomSheet");
            // The aboard tap and dismissNow run back to back, so the reply arrives after the sheet
            // is gone; the toast shows it is still reported.
            rows(sheet.requireView().findViewById(R.id.rvMembers)).get(0).findViewById(R.id.btnAboard).performClick();
            sheet.dismissNow();
            waitFor(() -> toast().equals("Sara is aboard"));
        }
    }

    @Test
    public void reportsListCompletedRidesWithTheirCountAndTotal() {
        driver(true);
        String now = LocalDateTime.now().toString();
        // Two completed rides count, 150 + 200.5 = 350.50; the cancelled and in-progress ones are
        // left out of both the total and the list.
        String first = ride("completed", 150, now, "Sara");
        ride("completed", 200.5, now, "Dawit");
        ride("cancelled", 70, now, "Hana");
        ride("in_progress", 30, now, "Yonas");
        try (ActivityController<CompanyReportsActivity> c = Robolectric.buildActivity(CompanyReportsActivity.class).setup()) {
            CompanyReportsActivity a = c.get();
            waitFor(() -> text(a, R.id.tvTotalRides).equals("2"));
            assertEquals("ETB 350.50", text(a, R.id.tvTotalEarnings));
            RecyclerView rv = a.findViewById(R.id.rvHistory);
            assertEquals(View.VISIBLE, rv.getVisibility());
            View sara = row(rv, R.id.passengerName, "Sara");
            assertEquals("ETB 150.00", text(sara, R.id.estimatedFare));
            assertEquals(2, rows(rv).size());

            // Tapping a history row opens the detail for that ride's id.
            sara.performClick();
            assertEquals(first, nextStarted(a).getStringExtra("RIDE_ID"));
        }
    }

    @Test
    public void eachStatusGetsItsButtonsAndAction() {
        // No server here: the adapter is fed directly and its action callback records "id:action".
        List<String> actions = new ArrayList<>();
        List<Corporate.CorporateRequest> list = new ArrayList<>();
        // Indexes 2 and 3 are both accepted; only index 2 is marked as a route, which changes its
        // buttons.
        String[] statuses = {"marketplace_pending", "requested", "accepted", "accepted", "in_progress", "completed"};
        for (int i = 0; i < statuses.length; i++) {
            list.add(new Corporate.CorporateRequest(String.valueOf(i), "Acme", "Sara", "7", "Bole", "Piassa",
                    "ETB 1.00", "now", statuses[i]));
        }
        list.get(2).setRoute(true);
        // Themed with the app theme so the row layouts can inflate.
        RecyclerView rv = new RecyclerView(new ContextThemeWrapper(context, R.style.Theme_ECAB_Driver));
        rv.setLayoutManager(new LinearLayoutManager(context));
        rv.setAdapter(new CompanyRideAdapter(list, (id, action) -> actions.add(id + ":" + action), null));

        // Each entry is the visible accept text and the visible decline text, with "-" for a
        // hidden button.
        String[] expected = {"Enroll in Route|-", "Accept Request|-", "-|Withdraw", "Start Ride|Cancel",
                "Complete Ride|Cancel", "-|-"};
        List<View> rows = rows(rv);
        for (int i = 0; i < rows.size(); i++) {
            TextView accept = rows.get(i).findViewById(R.id.acceptButton);
            TextView decline = rows.get(i).findViewById(R.id.declineButton);
            String shown = (accept.getVisibility() == View.VISIBLE ? accept.getText() : "-") + "|"
                    + (decline.getVisibility() == View.VISIBLE ? decline.getText() : "-");
            assertEquals(expected[i], shown);
            // Both buttons are clicked even when hidden; the expected actions hold no entry for
            // hidden ones, so hidden buttons must not report.
            accept.performClick();
            decline.performClick();
        }
        assertEquals(List.of("0:enroll", "1:accept", "2:withdraw", "3:start", "3:cancel", "4:complete", "4:cancel"),
                actions);
    }
}
