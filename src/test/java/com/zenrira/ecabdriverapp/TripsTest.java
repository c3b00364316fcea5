/*
 * Drives MainActivity's trips tab under Robolectric against the server that StubTest provides.
 * Each test seeds the driver's ride history through control calls, opens the tab with openTrips,
 * then checks the list, count label, search filter, refresh paths, error state and empty state.
 * The history load is asynchronous, so each test waits with waitFor until tvTotalRides shows the
 * expected count before it looks at rows. signInWithTwoTrips keeps the finished trip's id in
 * firstTrip so the trip-number assertion can rebuild the formatted label.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrira.ecabdriverapp.fragments.MainMapFragment;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class TripsTest extends StubTest {

    /** MainActivity, switched to its trips tab. */
    static ActivityController<MainActivity> openTrips() {
        // setup() takes the activity through create, start and resume, so the bottom navigation
        // exists before the tab is switched.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        ((BottomNavigationView) c.get().findViewById(R.id.bottom_nav)).setSelectedItemId(R.id.nav_trips);
        // Idling the main looper lets the work posted by the tab switch run before the caller
        // looks up trip views.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /**
     * The id must name a TextView or a subclass such as a button; any other view type throws
     * ClassCastException.
     */
    private static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Set by signInWithTwoTrips and read only by the listing test to build the expected "#TR"
     * label.
     */
    private int firstTrip;

    /**
     * Seeds two history entries for the signed-in driver and returns the driver id for later
     * control calls. The finished trip has addresses, a price and timestamps, while the cancelled
     * trip has only coordinates and a request time, so the list shows both the address case and
     * the coordinate fallback.
     */
    private String signInWithTwoTrips() {
        String id = signIn("Abebe", "abebe@example.com").get("id").getAsString();
        // The reply's "id" is kept as firstTrip. The trip starts ten minutes past the hour and
        // completes thirty-five past, which is the 25 minutes the duration column is expected to
        // show.
        firstTrip = control("/stub/drivers/" + id + "/history", Map.of("price", 350, "pickup_address", "Bole Airport",
                "destination_address", "Piassa", "requested_at", "2025-03-01T08:00:00.000000Z",
                "started_at", "2025-03-01T08:10:00.000000Z", "completed_at", "2025-03-01T08:35:00.000000Z"))
                .get("id").getAsInt();
        // This entry has no started or completed times, so its duration is expected to read N/A.
        // It has no pickup address, so its origin is expected to be the "lat, lng" pair.
        control("/stub/drivers/" + id + "/history", Map.of("status", "cancelled", "price", 0,
                "origin_lat", 9.0301, "origin_lng", 38.7469, "destination_lat", 9.0358, "destination_lng", 38.7521,
                "requested_at", "2025-03-02T09:00:00.000000Z"));
        return id;
    }

    @Test
    public void listsFinishedTripsWithTheirDetailsAndCount() {
        signInWithTwoTrips();
        try (ActivityController<MainActivity> c = openTrips()) {
            MainActivity a = c.get();
            // Rows are checked only after the count label reads two, because that label shows the
            // history request has answered.
            waitFor(() -> text(a, R.id.tvTotalRides).equals("2 trips"));
            RecyclerView list = a.findViewById(R.id.recyclerRides);
            assertEquals(View.VISIBLE, list.getVisibility());
            // Row 0 is the cancelled trip, which was requested later, so the list is expected
            // newest first.
            assertEquals("9.0301, 38.7469", PromotionsTest.rowText(list, 0, R.id.tvOrigin));
            assertEquals("cancelled", PromotionsTest.rowText(list, 0, R.id.tvStatus));
            assertEquals("N/A", PromotionsTest.rowText(list, 0, R.id.tvDuration));
            assertEquals("Bole Airport", PromotionsTest.rowText(list, 1, R.id.tvOrigin));
            assertEquals("Piassa", PromotionsTest.rowText(list, 1, R.id.tvDestination));
            assertEquals("Mar 01, 2025", PromotionsTest.rowText(list, 1, R.id.tvDate));
            assertEquals("25 min", PromotionsTest.rowText(list, 1, R.id.tvDuration));
            // A price of 350 is expected with a currency prefix and two decimals.
            assertEquals("ETB350.00", PromotionsTest.rowText(list, 1, R.id.tvFare));
            // If firstTrip is 42, the label is "#TR000042": the id is zero-padded to six digits.
            assertEquals(String.format("#TR%06d", firstTrip), PromotionsTest.rowText(list, 1, R.id.tvTripId));
        }
    }

    @Test
    public void searchNarrowsByAddressOrStatusAsTyped() {
        signInWithTwoTrips();
        try (ActivityController<MainActivity> c = openTrips()) {
            MainActivity a = c.get();
            waitFor(() -> text(a, R.id.tvTotalRides).equals("2 trips"));
            EditText search = a.findViewById(R.id.etSearch);
            RecyclerView list = a.findViewById(R.id.recyclerRides);

            // Upper-case "AIRPORT" still matches, so the filter ignores case. The count updates as
            // soon as the text is set, with no wait.
            search.setText("AIRPORT");
            assertEquals("1 trip", text(a, R.id.tvTotalRides));
            assertEquals("Bole Airport", PromotionsTest.rowText(list, 0, R.id.tvOrigin));
            // "cancel" matches the status rather than an address, which shows that search covers
            // the status too.
            search.setText("cancel");
            assertEquals("cancelled", PromotionsTest.rowText(list, 0, R.id.tvStatus));

            // A term that matches neither trip hides the list and shows the empty container with
            // the no-match title.
            search.setText("Merkato");
            assertEquals("0 trips", text(a, R.id.tvTotalRides));
            assertEquals(View.VISIBLE, a.findViewById(R.id.emptyContainer).getVisibility());
            assertEquals("No matching trips", text(a, R.id.tvEmptyTitle));
            assertEquals(View.GONE, list.getVisibility());

            // Clearing the query brings back both trips.
            search.setText("");
            assertEquals("2 trips", text(a, R.id.tvTotalRides));
            assertEquals(View.VISIBLE, list.getVisibility());
        }
    }

    @Test
    public void refreshAndPullToRefreshFetchTheHistoryAgain() throws Exception {
        String id = signInWithTwoTrips();
        try (ActivityController<MainActivity> c = openTrips()) {
            MainActivity a = c.get();
            waitFor(() -> text(a, R.id.tvTotalRides).equals("2 trips"));
            // The third trip is added only on the server, so the screen keeps showing two until a
            // refresh fetches the history again.
            control("/stub/drivers/" + id + "/history", Map.of("price", 120));
            a.findViewById(R.id.btnRefresh).performClick();
            waitFor(() -> text(a, R.id.tvTotalRides).equals("3 trips"));

            control("/stub/drivers/" + id + "/history", Map.of("price", 80));
            // The fourth trip appearing shows that the swipe gesture also refetches the history.
            pullToRefresh(a.findViewById(R.id.swipeRefreshLayout));
            waitFor(() -> text(a, R.id.tvTotalRides).equals("4 trips"));
        }
    }

    @Test
    public void aConnectionErrorShowsItsMessageAndRetryLoadsTheTrips() throws Exception {
        signInWithTwoTrips();
        // Pointing the client at a closed port makes the first history load fail with a connection
        // error.
        apiAt(closedPort());
        try (ActivityController<MainActivity> c = openTrips()) {
            MainActivity a = c.get();
            View error = a.findViewById(R.id.errorContainer);
            waitFor(() -> error.getVisibility() == View.VISIBLE);
            assertTrue(text(a, R.id.tvErrorMessage).contains("Failed to connect"));

            // Restoring the URL property and re-running ApiClient.init points the client at the
            // working server; without this, Retry would fail in the same way.
            System.setProperty("ecab.api.url", server.apiUrl());
            ApiClient.init(context);
            a.findViewById(R.id.btnRetry).performClick();
            waitFor(() -> text(a, R.id.tvTotalRides).equals("2 trips"));
            assertEquals(View.GONE, error.getVisibility());
            assertEquals(View.VISIBLE, a.findViewById(R.id.recyclerRides).getVisibility());
        }
    }

    @Test
    public void noTripsShowsTheEmptyStateAndStartDrivingGoesToTheMap() {
        // The driver has no history, so the empty state shows its default title rather than the
        // no-match one.
        signIn("Abebe", "abebe@example.com");
        try (ActivityController<MainActivity> c = openTrips()) {
            MainActivity a = c.get();
            View empty = a.findViewById(R.id.emptyContainer);
            waitFor(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals("Quiet ride", text(a, R.id.tvEmptyTitle));
            assertEquals("0 trips", text(a, R.id.tvTotalRides));
            // Start driving is expected to select the home tab and put MainMapFragment into the
            // fragment container.
            a.findViewById(R.id.btnStartDriving).performClick();
            waitFor(() -> a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainMapFragment);
            assertEquals(R.id.nav_home, ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getSelectedItemId());
        }
    }
}
