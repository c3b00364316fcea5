/*
 * Robolectric tests that drive a passenger's ride through MainActivity's bottom sheets against the
 * StubServer. Setup signs in, enables location and simulates a position, builds MainActivity,
 * switches the driver online and waits for the server to record "available". It then starts
 * ECABBackgroundService with the DRIVER_ONLINE intent; teardown destroys that service and resets
 * PusherManager. Tests reach sheets by fragment tag and read private map fields by reflection.
 * They also set fields on the server's own Ride objects (status, driverId) to force a state, then
 * read those objects back to see what the app sent.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.JsonObject;
import com.ncorti.slidetoact.SlideToActView;
import com.zenrira.ecabdriverapp.RIdeRequest.PusherManager;
import com.zenrira.ecabdriverapp.fragments.MainMapFragment;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

import ecabstub.Driver;
import ecabstub.Ride;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** A passenger's ride from the request to the rating, run from MainActivity with the driver online. */
@RunWith(RobolectricTestRunner.class)
public class RideFlowTest extends StubTest {

    /**
     * The server's own Driver object, so its status changes as the app's calls reach the server.
     */
    private Driver driver;
    /**
     * Kept so a test can move the driver after setup.
     */
    private ShadowLocationManager locations;
    /**
     * Reassigned by the restart test; a follows it so that sheet() searches the current activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private ServiceController<ECABBackgroundService> service;

    @Before
    public void goOnline() {
        JsonObject d = signIn("Abebe", "abebe@example.com");
        // The drivers map is keyed by the integer id that the control API returned.
        driver = server.state.drivers.get(d.get("id").getAsInt());
        locations = locationOn();
        locations.simulateLocation(MainMapTest.fix(9.0, 38.7));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        MainMapTest.googleMap(a);
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialSwitch) a.findViewById(R.id.onlineToggle)).setChecked(true);
        // Setting the switch only starts the call, so setup waits until the server shows the
        // driver as available.
        waitFor(() -> "available".equals(driver.status));
        Intent online = null;
        // Drains every started-service intent and keeps the last one with the DRIVER_ONLINE
        // action. Other actions are skipped.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if ("DRIVER_ONLINE".equals(i.getAction())) online = i;
        }
        // Creates the service and delivers that intent with flags 0 and start id 1.
        service = Robolectric.buildService(ECABBackgroundService.class, online).create().startCommand(0, 1);
    }

    @After
    public void stopService() {
        service.destroy();
        // Called after the service is destroyed, so PusherManager's state does not carry into the
        // next test.
        PusherManager.reset();
    }

    private Map<String, Object> ride() {
        // Copied into a HashMap so callers can add keys, as the meter test does with its prices.
        Map<String, Object> r = new HashMap<>(Map.of("driver_id", driver.id, "passenger_name", "Sara",
                "passenger_phone", "0911222333", "pickup_address", "Bole", "destination_address", "Piassa",
                "origin_lat", 9.01, "origin_lng", 38.71, "destination_lat", 9.04, "destination_lng", 38.75));
        r.put("price", 350);
        return r;
    }

    /** The passenger requests until the request sheet shows (a request sent while subscribing reaches nobody). */
    private DialogFragment requestSheet() {
        // One-element arrays, because the lambda below can only capture effectively final
        // variables.
        long[] next = {0};
        boolean[] delivered = {false};
        waitFor(() -> {
            // Re-posts at most every 300 ms, and stops once the server reports at least one
            // delivery, so only requests that reached no one are repeated.
            if (!delivered[0] && System.currentTimeMillis() > next[0]) {
                delivered[0] = control("/stub/rides", ride()).get("delivered").getAsInt() > 0;
                next[0] = System.currentTimeMillis() + 300;
            }
            return a.getSupportFragmentManager().findFragmentByTag("RideRequestBottomSheet") != null;
        });
        return sheet("RideRequestBottomSheet");
    }

    private DialogFragment sheet(String tag) {
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            // A fragment can be found by tag before its view exists, and requireView would throw
            // then, so the view is waited for too.
            return f != null && f.getView() != null;
        });
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String text(DialogFragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private Ride rideOf(DialogFragment request) {
        // The sheet carries ride_id as a string; it is parsed to the integer key of the server's
        // rides map.
        return server.state.rides.get(Integer.parseInt(request.requireArguments().getString("ride_id")));
    }

    private static void slide(DialogFragment f, int id) {
        SlideToActView slider = f.requireView().findViewById(id);
        // Calls the slide-complete listener directly, skipping the slide gesture and its
        // animation.
        slider.getOnSlideCompleteListener().onSlideComplete(slider);
    }

    private static void confirm(String positive) {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be either the AppCompat or the framework AlertDialog. Its positive
        // button is clicked in both cases.
        if (d instanceof AlertDialog) {
            ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        } else {
            ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private Polyline route() throws Exception {
        Field f = MainMapFragment.class.getDeclaredField("routePolyline");
        f.setAccessible(true);
        // Reads the private routePolyline of the fragment in fragment_container. It is null when
        // no route is drawn.
        return (Polyline) f.get(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container));
    }

    /** Waits for the ride's route to be drawn on the map. */
    private Polyline drawnRoute() throws Exception {
        waitFor(() -> {
            try {
                return route() != null;
            } catch (Exception e) {
                // BooleanSupplier cannot throw checked exceptions, so reflection failures are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        return route();
    }

    @Test
    public void aRequestDrawsTheRouteAndShowsTheSheetKeptUpToDate() throws Exception {
        DialogFragment request = requestSheet();
        assertEquals("Sara", text(request, R.id.tvPassengerName));
        assertEquals("Pickup: Bole", text(request, R.id.tvPickup));
        assertEquals("Drop: Piassa", text(request, R.id.tvDrop));
        assertTrue(text(request, R.id.tv_etfare).contains("350"));
        // Strips every non-digit, so the countdown must start at 10 seconds whatever its label.
        assertEquals("10", text(request, R.id.tvTimerCountdown).replaceAll("\\D", ""));
        // Waits for a directions result in a form such as "4.2 km • 12 min".
        waitFor(() -> text(request, R.id.tvEstimate).matches("[\\d.,]+ km • \\d+ min"));
        assertTrue(route().getPoints().size() >= 2);
        // The route must end at the destination latitude 9.04, within 0.001.
        assertEquals(9.04, route().getPoints().get(route().getPoints().size() - 1).latitude, 1e-3);
        // Advances 5 s of looper time, half the countdown. The same sheet instance must still be
        // shown afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(request.isAdded());
        assertEquals(request, a.getSupportFragmentManager().findFragmentByTag("RideRequestBottomSheet"));
    }

    @Test
    public void rejectOrLettingTheCountdownRunOutRejectsTheRide() throws Exception {
        DialogFragment request = requestSheet();
        Polyline drawn = drawnRoute();
        request.requireView().findViewById(R.id.btnReject).performClick();
        Ride rejected = rideOf(request);
        // Waits for both the server's status and the sheet's removal, since they happen at
        // different times.
        waitFor(() -> "rejected".equals(rejected.status) && !request.isAdded());
        assertFalse(drawn.isVisible());
        // The field is cleared as well as the line hidden, so a later route() sees no route.
        assertNull(route());

        DialogFragment next = requestSheet();
        Ride timedOut = rideOf(next);
        Polyline timedOutRoute = drawnRoute();
        // Eleven seconds passes the 10-second countdown, which must reject the ride just as the
        // button does.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        waitFor(() -> "rejected".equals(timedOut.status) && !next.isAdded());
        assertFalse(timedOutRoute.isVisible());
        assertNull(route());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aRejectedRequestLeavesNeitherItsFirstLegNorItsPinsOnTheMap() throws Exception {
        DialogFragment request = requestSheet();
        drawnRoute();
        request.requireView().findViewById(R.id.btnReject).performClick();
        waitFor(() -> !request.isAdded());
        GoogleMap m = MainMapTest.googleMap(a);
        // The map's private marker and polyline lists are read by reflection, since only they show
        // everything still on the map.
        Field pins = GoogleMap.class.getDeclaredField("markers");
        Field lines = GoogleMap.class.getDeclaredField("polylines");
        pins.setAccessible(true);
        lines.setAccessible(true);
        for (Marker pin : (List<Marker>) pins.get(m)) assertFalse(List.of("Pickup", "Drop-off").contains(pin.getTitle()));
        // No remaining polyline may have the colour value 0xFF2196F3.
        for (Polyline line : (List<Polyline>) lines.get(m)) assertNotEquals(0xFF2196F3, line.getColor());
    }

    @Test
    public void acceptShowsTheEnRouteSheetWithSosAndCancel() {
        DialogFragment request = requestSheet();
        Ride ride = rideOf(request);
        request.requireView().findViewById(R.id.btnAccept).performClick();
        DialogFragment enRoute = sheet("DriverEnRouteBottomSheet");
        // By the time the en-route sheet shows, the server must already hold the ride as accepted.
        assertEquals("accepted", ride.status);
        assertEquals("Sara", text(enRoute, R.id.tvPassengerName));
        waitFor(() -> text(enRoute, R.id.tvDistance).matches("Distance: [\\d.,]+ km"));

        enRoute.requireView().findViewById(R.id.btnSos).performClick();
        // The argument is not read; the latest dialog's positive button is clicked.
        confirm("Trigger SOS");
        waitFor(() -> "SOS activated! Admin has been notified.".equals(ShadowToast.getTextOfLatestToast()));

        enRoute.requireView().findViewById(R.id.btnCancelRide).performClick();
        confirm("Yes, Cancel");
        waitFor(() -> "cancelled".equals(ride.status) && !enRoute.isAdded());
    }

    @Test
    public void anAcceptedRideWhoseDetailsFailKeepsItsIdOnTheEnRouteSheet() {
        DialogFragment request = requestSheet();
        Ride ride = rideOf(request);
        request.requireView().findViewById(R.id.btnAccept).performClick();
        // The accept's answer is handled on the main looper, idled only once its details are refused.
        long end = System.currentTimeMillis() + 10_000;
        while (!"accepted".equals(ride.status) && System.currentTimeMillis() < end) Thread.yield();
        // Takes the ride off this driver after the server accepted it but before the app has
        // handled that reply.
        ride.driverId = -1;
        DialogFragment enRoute = sheet("DriverEnRouteBottomSheet");
        // The en-route sheet must still carry the accepted ride's id, although its details could
        // not be fetched.
        assertEquals(String.valueOf(ride.id), enRoute.requireArguments().getString("ride_id"));
    }

    @Test
    public void aRejectThatCannotBeSentIsToldAndClosesTheRequest() throws Exception {
        DialogFragment request = requestSheet();
        // Points the client at a port with no listener, so the reject call fails to connect.
        apiAt(closedPort());
        request.requireView().findViewById(R.id.btnReject).performClick();
        waitFor(() -> !request.isAdded());
        assertEquals("Reject Failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void arriveWaitStartEndPayAndRateThePassenger() throws Exception {
        DialogFragment request = requestSheet();
        Ride ride = rideOf(request);
        request.requireView().findViewById(R.id.btnAccept).performClick();
        DialogFragment enRoute = sheet("DriverEnRouteBottomSheet");
        enRoute.requireView().findViewById(R.id.btnMarkArrived).performClick();
        DialogFragment start = sheet("StartRideBottomSheet");
        assertEquals("arrived", ride.status);
        // Advances 7 minutes and 1 second of looper time on the start sheet's waiting timer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7).plusSeconds(1));
        // The seconds digit is left open, so the check does not depend on exactly when the timer
        // ticks.
        assertTrue(text(start, R.id.tvWaitingTimer).matches("07:0\\d"));
        assertEquals("Waiting fee: 20.00 ETB", text(start, R.id.tvWaitingFee));

        slide(start, R.id.slider_start_ride);
        DialogFragment end = sheet("EndRideBottomSheet");
        assertEquals("started", ride.status);
        // The waiting minutes are saved under "ride_data_<id>". The meter test seeds the same key
        // to drive the fare.
        assertEquals(7, context.getSharedPreferences("ride_data_" + ride.id, 0).getInt("waiting_minutes", 0));
        waitFor(() -> text(end, R.id.tv_ride_report_subtext).equals("Complete the ride for Sara"));
        Polyline drawn = drawnRoute();

        slide(end, R.id.slider_report);
        DialogFragment payment = sheet("PaymentSelectionDialog");
        // Chooses wallet before confirming; the server must record "wallet" as the payment method.
        payment.requireView().findViewById(R.id.cardWalletPayment).performClick();
        payment.requireView().findViewById(R.id.btnConfirm).performClick();
        DialogFragment report = sheet("RideReportDialog");
        assertEquals("completed", ride.status);
        assertEquals("wallet", ride.paymentMethod);
        assertFalse(drawn.isVisible());
        assertNull(route());
        // The earnings text must contain the server's driverEarnings formatted with two decimals
        // in the default locale.
        assertTrue(text(report, R.id.tvDriverEarnings).contains(String.format("%.2f", ride.driverEarnings)));

        // A submit with no stars must only show this toast; the rating is sent only after
        // setRating(4).
        report.requireView().findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please rate the passenger (minimum 1 star).", ShadowToast.getTextOfLatestToast());
        ((RatingBar) report.requireView().findViewById(R.id.ratingBar)).setRating(4);
        report.requireView().findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> ride.rating == 4);
    }

    @Test
    public void theMeterChargesBaseDistanceTimeAndWaitingBeyondFiveMinutes() {
        Map<String, Object> r = ride();
        r.putAll(Map.of("base_fare", 100, "price_per_km", 10, "price_per_min", 2, "waiting_fee_per_min", 3));
        // Created through the control API, so no request sheet or acceptance is involved.
        int id = control("/stub/rides", r).get("id").getAsInt();
        Ride ride = server.state.rides.get(id);
        ride.status = "started";
        // Starting the ride now keeps elapsed time to a few seconds, so the per-minute charge
        // stays under 1.
        ride.startedAt = java.time.Instant.now().toString();
        // commit() writes the prefs synchronously, before the sheet reads them.
        context.getSharedPreferences("ride_data_" + id, 0).edit().putInt("waiting_minutes", 8).commit();
        com.zenrira.ecabdriverapp.fragments.EndRideBottomSheet.newInstance(String.valueOf(id))
                .show(a.getSupportFragmentManager(), "EndRideBottomSheet");
        DialogFragment end = sheet("EndRideBottomSheet");
        // base 100 + 0 km + (under half a minute) × 2 per min + (8 - 5) waiting minutes × 3
        // The meter ticks every 3 s; a tick before the ride's prices arrive shows the defaults.
        waitFor(() -> {
            // Each pass advances 3 s of looper time, one meter tick. The pattern allows 109.00 to
            // 109.99, since the time charge is a fraction of 2 per minute.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
            return text(end, R.id.tvFare).matches("109\\.\\d\\d ETB");
        });
    }

    @Test
    public void cancellingThePaymentChoiceLetsTheDriverSlideToEndAgain() {
        int id = control("/stub/rides", ride()).get("id").getAsInt();
        server.state.rides.get(id).status = "started";
        com.zenrira.ecabdriverapp.fragments.EndRideBottomSheet.newInstance(String.valueOf(id))
                .show(a.getSupportFragmentManager(), "EndRideBottomSheet");
        // Kept so its completed state can be checked after the payment dialog opens and is
        // cancelled.
        SlideToActView slider = sheet("EndRideBottomSheet").requireView().findViewById(R.id.slider_report);
        // Completes the slider as a user would, which opens the payment choice.
        slider.completeSlider();
        DialogFragment payment = sheet("PaymentSelectionDialog");
        assertTrue(slider.isCompleted());
        payment.requireView().findViewById(R.id.btnCancel).performClick();
        // Two seconds of looper time lets the sheet reset the slider after the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(slider.isCompleted());
    }

    @Test
    public void leavingTheAppAndComingBackKeepsOneStateCallbackOnTheEndSheet() throws Exception {
        int id = control("/stub/rides", ride()).get("id").getAsInt();
        server.state.rides.get(id).status = "started";
        com.zenrira.ecabdriverapp.fragments.EndRideBottomSheet.newInstance(String.valueOf(id))
                .show(a.getSupportFragmentManager(), "EndRideBottomSheet");
        DialogFragment end = sheet("EndRideBottomSheet");
        BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(
                end.requireDialog().findViewById(com.google.android.material.R.id.design_bottom_sheet));
        Field callbacks = BottomSheetBehavior.class.getDeclaredField("callbacks");
        callbacks.setAccessible(true);
        // Counts the registered state callbacks before the app goes to the background.
        int before = ((List<?>) callbacks.get(behavior)).size();
        // Takes the activity through background and back without recreating it. The callback count
        // must not grow.
        controller.pause().stop().restart().start().resume();
        assertEquals(before, ((List<?>) callbacks.get(behavior)).size());
    }

    @Test
    public void aPassengerCancellationClosesTheRequestAndClearsTheMap() throws Exception {
        DialogFragment request = requestSheet();
        Polyline drawn = drawnRoute();
        Ride ride = rideOf(request);
        long[] next = {0};
        waitFor(() -> {
            // Re-sends the passenger cancel every 1.5 s until the request sheet closes.
            if (System.currentTimeMillis() > next[0]) {
                control("/stub/rides/" + ride.id + "/cancel", Map.of());
                next[0] = System.currentTimeMillis() + 1500;
            }
            return !request.isAdded();
        });
        assertEquals("cancelled", ride.status);
        assertFalse(drawn.isVisible());
        // Moves the driver 0.002° in latitude and longitude, so the map must update its driver
        // marker after the ride is gone.
        locations.simulateLocation(MainMapTest.fix(9.002, 38.702));
        shadowOf(Looper.getMainLooper()).idle();
        Field arrow = MainMapFragment.class.getDeclaredField("driverMarker");
        arrow.setAccessible(true);
        // The private driverMarker must be visible once the cancelled ride has been cleared from
        // the map.
        assertTrue(((com.google.android.gms.maps.model.Marker) arrow.get(
                a.getSupportFragmentManager().findFragmentById(R.id.fragment_container))).isVisible());
    }

    @Test
    public void aRestartDuringARideRestoresTheSheetForItsStatus() {
        DialogFragment request = requestSheet();
        Ride ride = rideOf(request);
        request.requireView().findViewById(R.id.btnAccept).performClick();
        sheet("DriverEnRouteBottomSheet");
        // Each server status is paired with the sheet a rebuilt MainActivity must show for it.
        String[][] steps = {{"accepted", "DriverEnRouteBottomSheet"}, {"arrived", "StartRideBottomSheet"},
                {"started", "EndRideBottomSheet"}};
        for (String[] step : steps) {
            ride.status = step[0];
            // Destroys the activity and builds a new one, so the sheet is restored from the
            // server's status and not from memory.
            controller.pause().stop().destroy();
            controller = Robolectric.buildActivity(MainActivity.class).setup();
            a = controller.get();
            assertNotNull(sheet(step[1]));
        }
    }
}
