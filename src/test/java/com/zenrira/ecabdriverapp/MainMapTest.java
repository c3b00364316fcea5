/*
 * Drives the main map screen against the stub server. setUp signs a driver in, keeps that driver's
 * server-side record to read what the app reported, and turns location on through a
 * ShadowLocationManager that the tests feed positions into. The tests cover going online and
 * offline with the background location service, recentering the camera, the location-off sheet and
 * starting a straight hail. Most tests give a position, press recenter and idle the main looper
 * before acting on the map. googleMap waits for the map's async callback before any camera check.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.gson.JsonObject;
import com.zenrira.ecabdriverapp.fragments.EndRideBottomSheet;
import com.zenrira.ecabdriverapp.fragments.MainMapFragment;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

import ecabstub.Driver;
import ecabstub.Ride;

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

@RunWith(RobolectricTestRunner.class)
public class MainMapTest extends StubTest {

    /**
     * Feeds GPS positions and reports the registered location listeners.
     */
    private ShadowLocationManager locations;
    /**
     * The server's record of the signed-in driver; tests poll its status, position and update
     * count.
     */
    private Driver driver;

    @Before
    public void setUp() {
        JsonObject d = signIn("Abebe", "abebe@example.com");
        driver = server.state.drivers.get(d.get("id").getAsInt());
        locations = locationOn();
    }

    static Location fix(double lat, double lng) {
        // A GPS-provider position at the given point, with 5 m accuracy and the current time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(5);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    static MainMapFragment map(MainActivity a) {
        // The map fragment in the activity's container; the cast fails if another fragment is
        // shown there.
        return (MainMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    static GoogleMap googleMap(MainActivity a) {
        Fragment f = map(a).getChildFragmentManager().findFragmentById(R.id.mapView);
        // The map arrives in a callback, so it is captured in a one-element array and waited for.
        GoogleMap[] out = new GoogleMap[1];
        ((SupportMapFragment) f).getMapAsync(m -> out[0] = m);
        waitFor(() -> out[0] != null);
        return out[0];
    }

    static String text(MainActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void goOnlineNeedsALocationThenTellsTheServerAndSendsPositionsUntilOffline() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        MaterialSwitch toggle = a.findViewById(R.id.onlineToggle);
        // With no position yet, going online is refused with a toast and the switch turns itself
        // back off.
        toggle.setChecked(true);
        assertEquals("Waiting for location...", ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());

        // After a position and a recenter, going online sets the server's status to available and
        // both labels to online.
        locations.simulateLocation(fix(9.03, 38.74));
        a.findViewById(R.id.btnRecenter).performClick();
        shadowOf(a.getMainLooper()).idle();
        toggle.setChecked(true);
        waitFor(() -> "available".equals(driver.status));
        assertEquals("ONLINE", text(a, R.id.statusLabel));
        assertEquals("Online", text(a, R.id.statusText));

        Intent online = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Each call pops one recorded start, so other service starts are skipped until the
        // DRIVER_ONLINE one; null means it was never sent.
        while (online != null && !"DRIVER_ONLINE".equals(online.getAction())) {
            online = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertNotNull(online);
        // Robolectric only records started services, so the service is built with that intent and
        // started by hand.
        ServiceController<ECABBackgroundService> service =
                Robolectric.buildService(ECABBackgroundService.class, online).create().startCommand(0, 1);
        locations.simulateLocation(fix(9.031, 38.741));
        // A position that reaches the running service is sent to the server, here latitude 9.031.
        waitFor(() -> driver.locationUpdates > 0);
        assertEquals(9.031, driver.latitude, 1e-6);

        toggle.setChecked(false);
        waitFor(() -> "offline".equals(driver.status));
        // The offline intent goes to the same service instance; a position after it must not raise
        // the update count.
        service.withIntent(new Intent(context, ECABBackgroundService.class).setAction("DRIVER_OFFLINE")).startCommand(0, 2);
        int sent = driver.locationUpdates;
        locations.simulateLocation(fix(9.032, 38.742));
        shadowOf(a.getMainLooper()).idle();
        assertEquals(sent, driver.locationUpdates);
        assertEquals("OFFLINE", text(a, R.id.statusLabel));

        toggle.setChecked(true);
        waitFor(() -> "available".equals(driver.status));
        // Online state must survive recreation of the activity.
        c.recreate();
        assertTrue(((MaterialSwitch) c.get().findViewById(R.id.onlineToggle)).isChecked());
        service.destroy();
    }

    @Test
    public void aRecreatedMapOnlineKeepsOneLocationFeed() {
        locations.simulateLocation(fix(9.03, 38.74));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        c.get().findViewById(R.id.btnRecenter).performClick();
        shadowOf(c.get().getMainLooper()).idle();
        ((MaterialSwitch) c.get().findViewById(R.id.onlineToggle)).setChecked(true);
        // Recreating while online must leave exactly one GPS listener, not one per activity
        // instance.
        c.recreate();
        assertEquals(1, locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void recenterMovesTheCameraToTheDriver() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap m = googleMap(a);
        locations.simulateLocation(fix(8.99, 38.78));
        a.findViewById(R.id.btnRecenter).performClick();
        // Polls until the camera target reaches the given latitude exactly, then checks the
        // longitude too.
        waitFor(() -> m.getCameraPosition().target.latitude == 8.99);
        assertEquals(38.78, m.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void locationServicesOffShowsTheEnableSheet() {
        // Location is off both globally and for both providers, so the activity shows the enable
        // sheet on start.
        locations.setLocationEnabled(false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The sheet is picked out from the shown dialogs by its enable button.
        Dialog sheet = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && d.findViewById(R.id.btnEnableLocation) != null).findFirst().orElse(null);
        assertNotNull(sheet);

        sheet.findViewById(R.id.btnEnableLocation).performClick();
        shadowOf(a.getMainLooper()).idle();
        // Enable starts an activity for result; the test only checks that it was requested.
        Intent resolution = shadowOf(a).getNextStartedActivityForResult().intent;
        assertNotNull(resolution);

        // Later dismisses the sheet with a warning toast and leaves the driver offline.
        sheet.findViewById(R.id.btnLater).performClick();
        assertEquals("⚠️ Location is required for the app to function properly", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());
        assertFalse(((MaterialSwitch) a.findViewById(R.id.onlineToggle)).isChecked());
    }

    @Test
    public void straightHailNeedsAPhoneThenStartsTheRideToTheTappedDestination() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        GoogleMap m = googleMap(a);
        locations.simulateLocation(fix(9.0, 38.7));
        a.findViewById(R.id.btnRecenter).performClick();
        shadowOf(a.getMainLooper()).idle();

        // The first sheet asks for the passenger's phone; an empty number is refused and the sheet
        // stays open.
        a.findViewById(R.id.btn_straighthail).performClick();
        Dialog phoneSheet = ShadowDialog.getLatestDialog();
        phoneSheet.findViewById(R.id.btnStartHail).performClick();
        assertEquals("Please enter a phone number", ShadowToast.getTextOfLatestToast());
        assertTrue(phoneSheet.isShowing());

        ((TextView) phoneSheet.findViewById(R.id.edtPhoneNumber)).setText("0911223344");
        phoneSheet.findViewById(R.id.btnStartHail).performClick();
        Dialog destinationSheet = ShadowDialog.getLatestDialog();
        destinationSheet.findViewById(R.id.btnConfirmDestination).performClick();
        // Confirming before a destination is chosen is refused with a toast.
        assertEquals("Please tap on the map to select destination", ShadowToast.getTextOfLatestToast());

        // The camera is moved to 9.05, 38.75 and the map view clicked; the ride's destination then
        // matches that point.
        m.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(9.05, 38.75), 15));
        map(a).getChildFragmentManager().findFragmentById(R.id.mapView).getView().performClick();
        destinationSheet.findViewById(R.id.btnConfirmDestination).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("EndRideBottomSheet") != null);

        // Reads the first ride in the server's state, the one this hail created.
        Ride ride = server.state.rides.values().iterator().next();
        assertEquals("0911223344", ride.passengerPhone);
        assertEquals(9.05, ride.destinationLat, 1e-9);
        assertEquals(driver.id, ride.driverId);
        assertTrue(a.getSupportFragmentManager().findFragmentByTag("EndRideBottomSheet") instanceof EndRideBottomSheet);
    }

    @Test
    public void keepRideStartsTheHailWithoutADestination() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        googleMap(a);
        locations.simulateLocation(fix(9.0, 38.7));
        a.findViewById(R.id.btnRecenter).performClick();
        shadowOf(a.getMainLooper()).idle();
        a.findViewById(R.id.btn_straighthail).performClick();
        Dialog phoneSheet = ShadowDialog.getLatestDialog();
        ((TextView) phoneSheet.findViewById(R.id.edtPhoneNumber)).setText("0911223344");
        phoneSheet.findViewById(R.id.btnStartHail).performClick();
        // Keep Ride skips choosing a destination, and the ride's destination then equals its
        // origin.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnKeepRide).performClick();
        waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("EndRideBottomSheet") != null);
        Ride ride = server.state.rides.values().iterator().next();
        assertEquals(ride.originLat, ride.destinationLat, 1e-9);
    }
}
