/*
 * Robolectric tests of the promotions screen against the StubServer. Before each test the server's
 * promotions are cleared and a driver is signed in. A test publishes items through the control API
 * and opens the screen from the trips tab. It then idles the main looper until the list, loading
 * and empty views reach the states it asserts. The last test points the client at a raw socket
 * instead, to check that loads ending after the screen is destroyed show no toast.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromotionsTest extends StubTest {

    @Before
    public void noPromotions() {
        // Cleared under the same monitor that the base class's setup takes for drivers and rides,
        // so each test starts with no promotions left by an earlier one.
        synchronized (server.state) {
            server.state.promotions.clear();
        }
        // JUnit runs the superclass's @Before first, so context is already set when signIn writes
        // the auth prefs.
        signIn("Abebe", "abebe@example.com");
    }

    /** The promotions screen, opened as the driver does: Promotions on the trips tab. */
    private static ActivityController<PromotionsActivity> openPromotions() {
        // The trips controller is closed on return. Only the Intent captured from its click is
        // carried over to build the promotions activity.
        try (ActivityController<MainActivity> main = TripsTest.openTrips()) {
            main.get().findViewById(R.id.btnPromotions).performClick();
            // Pops the Intent that the button click recorded on the trips activity's shadow.
            Intent started = shadowOf(main.get()).getNextStartedActivity();
            assertEquals(PromotionsActivity.class.getName(), started.getComponent().getClassName());
            // setup() takes the activity through create, start and resume, which is what starts
            // its first load.
            return Robolectric.buildActivity(PromotionsActivity.class, started).setup();
        }
    }

    /**
     * The expiry is an ISO-8601 Instant string, or empty for none. The description is always the
     * title plus " details", which the chip test checks.
     */
    private void publish(String title, String type, String expiry) {
        control("/stub/promotions", Map.of("title", title, "description", title + " details",
                "type", type, "expiry_date", expiry));
    }

    /** The text of view id in the list's row at position, after a layout pass. */
    static String rowText(RecyclerView list, int position, int id) {
        // An exact 1080×4000 measure and layout makes the RecyclerView bind its rows. Without a
        // layout pass, findViewHolderForAdapterPosition finds no holder and the next line throws.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        TextView v = list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
        // "(hidden)" lets a test assert that a badge is not shown, using the same string
        // comparison as for visible text.
        return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "(hidden)";
    }

    @Test
    public void chipsFilterByTypeAndTheExpiryBadgeShowsForThoseEndingWithinAWeek() {
        publish("Road works on Bole Road", "news", "");
        // 3 × 24 + 12 = 84 hours from now, which the test expects to read as "Expires in 3 days".
        publish("Weekend bonus", "promotion", Instant.now().plus(Duration.ofHours(3 * 24 + 12)).toString());
        publish("Fuel price change", "alert", Instant.now().plus(Duration.ofDays(30)).toString());

        try (ActivityController<PromotionsActivity> c = openPromotions()) {
            PromotionsActivity a = c.get();
            RecyclerView list = a.findViewById(R.id.promotionsRecyclerView);
            // The wait covers both the list becoming visible and all three published items being
            // loaded.
            waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 3);
            // The unfiltered list is expected to start with the item published last.
            assertEquals("Fuel price change", rowText(list, 0, R.id.promotionTitle));
            assertEquals("ALERT", rowText(list, 0, R.id.typeBadge));
            // Thirty days is beyond the one-week window, so this row's expiry badge must not be
            // visible.
            assertEquals("(hidden)", rowText(list, 0, R.id.expiryBadge));

            a.findViewById(R.id.chipPromotions).performClick();
            waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 1);
            assertEquals("Weekend bonus", rowText(list, 0, R.id.promotionTitle));
            assertEquals("Weekend bonus details", rowText(list, 0, R.id.promotionDescription));
            assertEquals("Expires in 3 days", rowText(list, 0, R.id.expiryBadge));

            a.findViewById(R.id.chipNews).performClick();
            // The previous filter also left one row, so the wait keys on the title to tell that
            // the news reload has landed.
            waitFor(() -> list.getVisibility() == View.VISIBLE
                    && rowText(list, 0, R.id.promotionTitle).equals("Road works on Bole Road"));
            assertEquals(1, list.getAdapter().getItemCount());
        }
    }

    @Test
    public void showsTheEmptyStateWhenNothingIsPublishedAndLoadingWhileAChipReloads() {
        try (ActivityController<PromotionsActivity> c = openPromotions()) {
            PromotionsActivity a = c.get();
            View loading = a.findViewById(R.id.loadingContainer);
            View empty = a.findViewById(R.id.emptyContainer);
            waitFor(() -> loading.getVisibility() == View.GONE && empty.getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, a.findViewById(R.id.promotionsRecyclerView).getVisibility());

            a.findViewById(R.id.chipAlerts).performClick();
            // Checked right after the click, without idling, so loading must already be visible
            // and the empty state hidden before any reply arrives.
            assertEquals(View.VISIBLE, loading.getVisibility());
            assertEquals(View.GONE, empty.getVisibility());
            waitFor(() -> loading.getVisibility() == View.GONE && empty.getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void loadsThatEndAfterTheScreenClosedAreDropped() throws Exception {
        // Port 0 picks a free port. Nothing answers on it except the single accept below.
        try (ServerSocket backend = new ServerSocket(0)) {
            apiAt(backend.getLocalPort());
            // Both loads (onCreateView's and onResume's) wait unanswered until the screen is gone;
            // then one gets a server error and, as the port closes, the other fails.
            Robolectric.buildActivity(PromotionsActivity.class).setup().pause().stop().destroy();
            // Answers only the first connection, with a 500. Closing the ServerSocket at the end
            // of the outer block leaves the other load to fail.
            try (Socket one = backend.accept()) {
                one.getOutputStream().write("HTTP/1.1 500 Server Error\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        WalletTest.awaitReplies();
        // Neither the error reply nor the failed connection may have raised a toast, since the
        // screen was already destroyed.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
