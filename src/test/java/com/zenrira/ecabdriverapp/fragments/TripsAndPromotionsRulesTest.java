/*
 * Robolectric tests that build one ride or one promotion, bind it through the real adapter into a
 * fresh view holder, and read back what the row shows. bindRide fixes every ride field except the
 * three times, so each test varies only the requested, started and completed strings. expiryBadge
 * does the same for a promotion's expiry date and reports the badge text, or "(hidden)" when the
 * badge is not visible. The tests cover the row's fixed fields, date parsing and local day,
 * duration rules, and the one-week expiry window.
 */
package com.zenrira.ecabdriverapp.fragments;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.zenrira.ecabdriverapp.Model.PromotionResponse;
import com.zenrira.ecabdriverapp.Model.RideResponse;
import com.zenrira.ecabdriverapp.R;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the trips list and the promotions list rest on: dates, durations, the expiry badge. */
@RunWith(RobolectricTestRunner.class)
public class TripsAndPromotionsRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * createdAt gets the requested value too, so the date under test is the same whichever of the
     * two fields the adapter reads.
     */
    private RideHistoryAdapter.RideViewHolder bindRide(String requested, String started, String completed) {
        RideResponse r = new RideResponse();
        r.id = 42;
        r.price = 350;
        r.status = "completed";
        r.originLat = 9.0301234;
        r.originLng = 38.7469;
        r.destinationAddress = "Bole Airport";
        r.requestedAt = requested;
        r.startedAt = started;
        r.completedAt = completed;
        r.createdAt = requested;
        RideHistoryAdapter adapter = new RideHistoryAdapter();
        adapter.setRides(List.of(r));
        RideHistoryAdapter.RideViewHolder h = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(h, 0);
        return h;
    }

    @Test
    public void rideRowShowsCoordinatesWithoutAnAddressTheNumberFareAndStatusColour() {
        RideHistoryAdapter.RideViewHolder h = bindRide("2025-03-01 08:00:00", null, null);
        // No origin address is set, so the origin is shown as coordinates to four decimals:
        // 9.0301234 becomes 9.0301.
        assertEquals("9.0301, 38.7469", h.tvOrigin.getText().toString());
        assertEquals("Bole Airport", h.tvDestination.getText().toString());
        // The id 42 is padded to six digits after the prefix.
        assertEquals("#TR000042", h.tvTripId.getText().toString());
        assertEquals("ETB350.00", h.tvFare.getText().toString());
        // Status "completed" must tint the badge with the green colour resource.
        assertEquals(context.getColor(R.color.cofirm_green), h.tvStatus.getBackgroundTintList().getDefaultColor());
    }

    @Test
    public void datesReadEachServerFormatAndShowTheDriversLocalDay() {
        assertEquals("Mar 01, 2025", bindRide("2025-03-01T08:00:00.000000Z", null, null).tvDate.getText().toString());
        assertEquals("Mar 01, 2025", bindRide("2025-03-01T08:00:00", null, null).tvDate.getText().toString());
        assertEquals("Mar 01, 2025", bindRide("2025-03-01 08:00:00", null, null).tvDate.getText().toString());
        // Text that no format reads is shown unchanged, while a null time gives "Unknown date".
        assertEquals("yesterday", bindRide("yesterday", null, null).tvDate.getText().toString());
        assertEquals("Unknown date", bindRide(null, null, null).tvDate.getText().toString());

        // The default zone is saved and put back in finally, so the zone change cannot leak into
        // other tests.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Africa/Addis_Ababa"));
            // 22:30 UTC is 01:30 the next day at UTC+3, so the day shown moves to Mar 02.
            assertEquals("Mar 02, 2025", bindRide("2025-03-01T22:30:00.000000Z", null, null).tvDate.getText().toString());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void durationRunsFromTheStartOrElseTheRequestToTheEnd() {
        // A start time is given, so the duration runs from 10:00 to 10:25, and the 09:50 request
        // is ignored.
        assertEquals("25 min", bindRide("2025-03-01 09:50:00", "2025-03-01 10:00:00", "2025-03-01 10:25:00")
                .tvDuration.getText().toString());
        // With no start, it runs from the 08:00 request to the 10:15 end: 135 minutes, shown as
        // hours and minutes.
        assertEquals("2h 15m", bindRide("2025-03-01 08:00:00", null, "2025-03-01 10:15:00")
                .tvDuration.getText().toString());
        // No completion time, or an unreadable one at either end, gives "N/A".
        assertEquals("N/A", bindRide("2025-03-01 08:00:00", "2025-03-01 08:10:00", null)
                .tvDuration.getText().toString());
        assertEquals("N/A", bindRide("soon", null, "2025-03-01 10:15:00").tvDuration.getText().toString());
    }

    @Test
    public void durationReadsMicrosecondsAsAFractionOfASecond() {
        // .900000 counts as 0.9 s, so 08:00:00.9 to 08:30:00 is 29 min 59.1 s, shown as 29 because
        // partial minutes are dropped.
        assertEquals("29 min", bindRide("2025-03-01T08:00:00.000000Z", "2025-03-01T08:00:00.900000Z",
                "2025-03-01T08:30:00.000000Z").tvDuration.getText().toString());
    }

    private String expiryBadge(String expiry) {
        PromotionResponse p = new PromotionResponse();
        p.title = "Weekend bonus";
        p.type = "promotion";
        p.expiry_date = expiry;
        PromotionsAdapter adapter = new PromotionsAdapter(context);
        adapter.setPromotions(List.of(p));
        PromotionsAdapter.PromotionViewHolder h = adapter.onCreateViewHolder(new FrameLayout(context), 0);
        adapter.onBindViewHolder(h, 0);
        return h.expiryBadge.getVisibility() == View.VISIBLE ? h.expiryBadge.getText().toString() : "(hidden)";
    }

    private static String inHours(long hours) {
        // An ISO-8601 UTC instant the given number of hours from now; a negative number gives a
        // past time.
        return Instant.now().plus(Duration.ofHours(hours)).toString();
    }

    @Test
    public void expiryBadgeShowsOnlyForThoseEndingWithinAWeek() {
        // 36 hours is 1.5 days, shown as 1, so part days are dropped.
        assertEquals("Expires in 1 day", expiryBadge(inHours(36)));
        // 180 hours is 7.5 days, which is still shown, as 7 days.
        assertEquals("Expires in 7 days", expiryBadge(inHours(7 * 24 + 12)));
        assertEquals("(hidden)", expiryBadge(inHours(9 * 24)));
        assertEquals("(hidden)", expiryBadge(inHours(-36)));
        assertEquals("(hidden)", expiryBadge(null));
        // A date with no day part cannot be read, so the badge stays hidden.
        assertEquals("(hidden)", expiryBadge("2025-03"));
    }
}
