/*
 * Tests how the driver app reacts to incoming messages under Robolectric. The messages are FCM
 * data messages handed to the messaging service, Pusher events from the test server reaching the
 * background service, taps on the ride-request notification's actions, and intents that start or
 * re-enter MainActivity. Each test begins with a signed-in driver and a location fix, and helpers
 * fake foreground or background state and pump the main looper so queued work runs before
 * assertions. Activities and the service a test builds are kept in fields so stop() can tear them
 * down and reset the shared PusherManager. Several helpers retry control-API calls until the
 * server reports a delivered event, because subscribing happens asynchronously.
 */
package com.zenrira.ecabdriverapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.JsonObject;
import com.zenrira.ecabdriverapp.RIdeRequest.PusherManager;
import com.zenrira.ecabdriverapp.fragments.MainEarningsFragment;
import com.zenrira.ecabdriverapp.services.BatteryOptimizationManager;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;
import com.zenrira.ecabdriverapp.services.ECABFirebaseMessagingService;

import ecabstub.Driver;
import ecabstub.Ride;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Push messages, the ride-request notification's actions, the intents that open the app, and the background service's own notices. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends StubTest {

    /**
     * This is the server's record for the signed-in driver, and tests read its status and rides
     * from it.
     */
    private Driver driver;
    private android.app.NotificationManager system;
    /**
     * Every MainActivity built through open() is kept here in order. Tests that call remove(0)
     * rely on just one being live at that point.
     */
    private final List<ActivityController<MainActivity>> activities = new ArrayList<>();
    /**
     * The service is created once by startService() and reused, so later start commands reach the
     * same instance. It is set back to null only when a test replaces it.
     */
    private ServiceController<ECABBackgroundService> service;

    @Before
    public void signedIn() {
        JsonObject d = signIn("Abebe", "abebe@example.com");
        driver = server.state.drivers.get(d.get("id").getAsInt());
        system = context.getSystemService(android.app.NotificationManager.class);
        // Location is switched on with a fix near latitude 9.0, longitude 38.7, so code that needs
        // a position has one.
        locationOn().simulateLocation(MainMapTest.fix(9.0, 38.7));
    }

    @After
    public void stop() {
        // Each activity is taken through pause, stop and destroy in lifecycle order.
        for (ActivityController<MainActivity> c : activities) c.pause().stop().destroy();
        if (service != null) service.destroy();
        // The PusherManager singleton outlives a test, so it is reset after every test.
        PusherManager.reset();
    }

    // ---- helpers ----

    private void inForeground(boolean foreground) {
        // This builds the process list the ActivityManager reports: a single entry for this
        // package, marked either foreground or cached.
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(context.getPackageName(), 1, null);
        p.importance = foreground ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf(context.getSystemService(ActivityManager.class)).setProcesses(List.of(p));
    }

    /** FCM delivers a data message as Android does. */
    private void push(Map<String, String> data) {
        // setupService builds a fresh messaging service per message and runs its onCreate.
        ECABFirebaseMessagingService fcm = Robolectric.setupService(ECABFirebaseMessagingService.class);
        // The message carries only the given data map.
        fcm.onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        // Idling the main looper runs whatever the handler queued, such as the toast or the
        // notification post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Notification> posted() {
        return shadowOf(system).getAllNotifications();
    }

    private static String extra(Notification n, String key) {
        // This returns null for a missing extra instead of failing on toString.
        CharSequence s = n.extras.getCharSequence(key);
        return s == null ? null : s.toString();
    }

    private static String toastText(int id) {
        // The toast uses a custom view, so its text is read through view ids in its layout.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(id)).getText().toString();
    }

    private MainActivity open(Intent intent) {
        // setup() runs create, start and resume. The controller is kept for teardown, and
        // MainMapTest's helper supplies the map before tests touch the activity.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activities.add(c);
        MainMapTest.googleMap(c.get());
        return c.get();
    }

    private static Intent main() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    private void startService(Intent intent) {
        // The service is built and created only the first time. After that each call runs
        // startCommand with flags 0 and start id 1 on the same instance.
        if (service == null) service = Robolectric.buildService(ECABBackgroundService.class, intent).create();
        service.withIntent(intent).startCommand(0, 1);
    }

    /** Hands the service each start the app asked of it since the last call. */
    private void runStartedServices() {
        // This drains Robolectric's queue of started services and passes on only intents for
        // ECABBackgroundService, dropping the rest.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ECABBackgroundService.class.getName())) startService(i);
        }
    }

    private void online() {
        // DRIVER_ONLINE is the action that puts the service into its online state.
        startService(new Intent(context, ECABBackgroundService.class).setAction("DRIVER_ONLINE"));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Ride ride(String status) {
        synchronized (server.state) {
            // These fields match the push data used elsewhere: Sara, Bole to Piassa, price 350.
            // The payment test later expects the text "$350.00 from Sara".
            Ride r = server.state.addRide(driver);
            r.status = status;
            r.passengerName = "Sara";
            r.passengerPhone = "0911222333";
            r.pickupAddress = "Bole";
            r.destinationAddress = "Piassa";
            r.originLat = 9.01;
            r.originLng = 38.71;
            r.destinationLat = 9.04;
            r.destinationLng = 38.75;
            r.price = 350;
            return r;
        }
    }

    /** A passenger requests until the service has it (a request sent while subscribing reaches nobody). */
    private Ride requested() {
        // The request body mirrors ride(): the same names, addresses, coordinates and price.
        Map<String, Object> body = new HashMap<>(Map.of("driver_id", driver.id, "passenger_name", "Sara",
                "pickup_address", "Bole", "destination_address", "Piassa", "origin_lat", 9.01, "origin_lng", 38.71,
                "destination_lat", 9.04, "destination_lng", 38.75));
        body.put("price", 350);
        // Single-element arrays let the lambda update values, since it can only capture
        // effectively final locals.
        int[] id = {0};
        long[] next = {0};
        waitFor(() -> {
            // A request is posted at most once every 300 ms until the server says it was
            // delivered. For example, if the post at t=0 reaches no one, the next one waits until
            // after t=300.
            if (id[0] == 0 && System.currentTimeMillis() > next[0]) {
                JsonObject r = control("/stub/rides", body);
                if (r.get("delivered").getAsInt() > 0) id[0] = r.get("id").getAsInt();
                next[0] = System.currentTimeMillis() + 300;
            }
            // Delivery alone is not enough: the wait ends only when a notification for that ride
            // id has been posted.
            return id[0] != 0 && rideNotification(String.valueOf(id[0])) != null;
        });
        return server.state.rides.get(id[0]);
    }

    private Notification rideNotification(String rideId) {
        for (Notification n : posted()) {
            // A ride-request notification is recognised by CATEGORY_TRANSPORT plus the ride_id
            // extra of its content intent.
            if (Notification.CATEGORY_TRANSPORT.equals(n.category)
                    && rideId.equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ride_id"))) return n;
        }
        return null;
    }

    private static void tap(Notification n, String action) throws Exception {
        for (Notification.Action a : n.actions) {
            // Every action whose title matches is sent. If no title matches, nothing is sent and
            // the test goes on.
            if (a.title.toString().equals(action)) a.actionIntent.send();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static DialogFragment sheet(MainActivity a, String tag) {
        waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentByTag(tag);
            // The fragment must be added and have a view, so callers can read its text at once.
            return f != null && f.getView() != null;
        });
        return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
    }

    private static String rideOf(DialogFragment sheet) {
        // requireArguments throws if the sheet was shown without arguments.
        return sheet.requireArguments().getString("ride_id");
    }

    // ---- push messages ----

    @Test
    public void inTheBackgroundEachPushTypePostsItsSystemNotification() {
        // With the app in the background, each push should post a system notification.
        inForeground(false);
        String[][] cases = {
                // type, expanded title, expanded text, category
                {"ride_request", "🚗 New Ride Request",
                        "🚗 New Ride Request\n\n📍 From: Bole\n🎯 To: Piassa\n\nTap Accept to take this ride or Reject to decline.",
                        Notification.CATEGORY_TRANSPORT},
                {"ride_update", "📱 Ride Update", "📱 Ride Update\n\nThe body\n\nTap to view details.", Notification.CATEGORY_STATUS},
                {"payment", "💰 Payment Update", "💰 Payment Notification\n\nThe body\n\nTap to view payment details.",
                        Notification.CATEGORY_PROMO},
                {"admin", "The title", "The body", Notification.CATEGORY_MESSAGE},
                {"news", "The title", "The body", Notification.CATEGORY_MESSAGE}};
        for (String[] c : cases) {
            int toasts = ShadowToast.shownToastCount();
            // Clearing before each case makes posted() hold only this push's notification, so the
            // single-notification check is exact.
            system.cancelAll();
            push(Map.of("type", c[0], "title", "The title", "body", "The body", "ride_id", "7",
                    "pickup_address", "Bole", "destination_address", "Piassa"));
            assertEquals(1, posted().size());
            Notification n = posted().get(0);
            assertEquals("ecab_driver_channel", n.getChannelId());
            assertEquals("The title", extra(n, Notification.EXTRA_TITLE));
            assertEquals("The body", extra(n, Notification.EXTRA_TEXT));
            // The collapsed title and text are the raw values, while the expanded forms vary by
            // type. For admin and news they are the raw values as well.
            assertEquals(c[1], extra(n, Notification.EXTRA_TITLE_BIG));
            assertEquals(c[2], extra(n, Notification.EXTRA_BIG_TEXT));
            assertEquals(c[3], n.category);
            Intent click = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(c[0], click.getStringExtra("notification_type"));
            assertEquals("7", click.getStringExtra("ride_id"));
            // Only a ride request gets buttons, three of them (Accept, Reject and View, as the
            // later tests tap them).
            assertEquals(c[0].equals("ride_request") ? 3 : 0, n.actions == null ? 0 : n.actions.length);
            // Ride requests and payments also show the in-app notice; the others only in the foreground.
            boolean notice = c[0].equals("ride_request") || c[0].equals("payment");
            // The toast count is compared against the count taken before this push.
            assertEquals(notice ? toasts + 1 : toasts, ShadowToast.shownToastCount());
        }
        assertEquals(android.app.NotificationManager.IMPORTANCE_HIGH,
                system.getNotificationChannel("ecab_driver_channel").getImportance());
        // A later request's buttons act on that request.
        push(Map.of("type", "ride_request", "ride_id", "8"));
        // After a second request for ride 8, every notification with buttons that is not ride 7's
        // must carry "8" in each action intent, so a later request's buttons never act on ride 7.
        for (Notification n : posted()) {
            if (n.actions != null && !"7".equals(shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ride_id"))) {
                for (Notification.Action a : n.actions) {
                    assertEquals("8", shadowOf(a.actionIntent).getSavedIntent().getStringExtra("ride_id"));
                }
            }
        }
    }

    @Test
    public void inTheForegroundOnlyTheInAppNoticeShows() {
        // In the foreground, each push type shows only the long custom toast, and the ride request
        // adds the passenger and pickup.
        inForeground(true);
        for (String type : new String[] {"ride_request", "ride_update", "payment", "admin", "news"}) {
            push(Map.of("type", type, "title", "T " + type, "body", "B " + type, "ride_id", "7",
                    "passenger_name", "Sara", "pickup_address", "Bole"));
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
            assertEquals("T " + type, toastText(R.id.notification_title));
            assertEquals("B " + type, toastText(R.id.notification_message));
            if (type.equals("ride_request")) {
                assertEquals("Sara", toastText(R.id.passenger_name));
                assertEquals("Pickup: Bole", toastText(R.id.pickup_address));
            }
        }
        // No system notification is posted in the foreground, whatever the type.
        assertTrue(posted().isEmpty());
        // A message with no data keeps the defaults.
        push(Map.of());
        // An empty data map falls back to the default title and message.
        assertEquals("ECAB Driver", toastText(R.id.notification_title));
        assertEquals("You have a new notification", toastText(R.id.notification_message));
    }

    @Test
    public void theInAppRideNoticeTakesTaps() {
        inForeground(true);
        MainActivity a = open(main());
        push(Map.of("type", "ride_request", "title", "New ride", "ride_id", "7", "pickup_address", "Bole"));
        android.view.View notice = a.findViewById(R.id.notification_card);
        assertEquals("Pickup: Bole", ((TextView) notice.findViewById(R.id.pickup_address)).getText().toString());
        // checkedPerformClick fails if the button is not clickable. Accepting hides the whole
        // notice card.
        shadowOf((android.view.View) notice.findViewById(R.id.btn_accept)).checkedPerformClick();
        assertEquals(android.view.View.GONE, notice.getVisibility());
    }

    // ---- the background service ----

    /** Posts to the control API until the stand-in reaches a subscriber (the service subscribes after it starts). */
    private JsonObject delivered(String path, Map<String, Object> body) {
        JsonObject[] out = {null};
        // Unlike requested(), this retries on every poll with no delay, and keeps the first reply
        // that reached a subscriber.
        waitFor(() -> {
            JsonObject r = control(path, body);
            if (r.get("delivered").getAsInt() > 0) out[0] = r;
            return out[0] != null;
        });
        return out[0];
    }

    private Notification titled(String title) {
        // Once the notification appears, 500 ms of looper time runs so that any duplicate would
        // also post, and then exactly one must match.
        waitFor(() -> posted().stream().anyMatch(n -> title.equals(extra(n, Notification.EXTRA_TITLE))));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        List<Notification> found = new ArrayList<>();
        for (Notification n : posted()) if (title.equals(extra(n, Notification.EXTRA_TITLE))) found.add(n);
        assertEquals(1, found.size());
        return found.get(0);
    }

    @Test
    public void pusherPaymentsAndAdminNoticesAreShownAndKeptForRetry() {
        // START_SERVICE makes the service connect and subscribe, so the first admin notice may
        // need several posts.
        startService(new Intent(context, ECABBackgroundService.class).setAction("START_SERVICE"));
        delivered("/stub/admin-notice", Map.of("title", "Road closed", "message", "Avoid Bole Road"));
        // The admin title is shown with a "📢 " prefix, and the toast uses the title without it.
        Notification notice = titled("📢 Road closed");
        assertEquals("Avoid Bole Road", extra(notice, Notification.EXTRA_TEXT));
        assertEquals("Road closed", toastText(R.id.notification_title));

        Ride ride = ride("completed");
        // The payment channel is joined before the admin one.
        JsonObject paid = control("/stub/payments", Map.of("ride_id", ride.id, "payment_method", "wallet"));
        // No retry is needed here: the admin event was already delivered, and the payment channel
        // is joined first. A wallet payment for the 350 ride leaves a balance of 350.
        assertEquals(1, paid.get("delivered").getAsInt());
        assertEquals(350, paid.get("balance").getAsDouble(), 0.001);
        Notification payment = titled("💰 Payment Received!");
        // The amount is formatted to two decimals, followed by the passenger and the method.
        assertEquals("You received $350.00 from Sara (wallet)", extra(payment, Notification.EXTRA_TEXT));
        assertEquals("ecab_driver_channel", payment.getChannelId());
        assertEquals("Payment Received", toastText(R.id.notification_title));

        // Both events are kept as JSON under pending_notifications, with the amount stored as the
        // string "350.0".
        String pending = context.getSharedPreferences("ecab_notification_prefs", 0).getString("pending_notifications", "");
        assertTrue(pending.contains("\"type\":\"payment\"") && pending.contains("\"type\":\"admin\""));
        assertTrue(pending.contains("\"amount\":\"350.0\"") && pending.contains("\"message\":\"Avoid Bole Road\""));
    }

    @Test
    public void theServiceKeepsItsForegroundNotificationAndItsHeartbeatSavesTheOnlineState() {
        startService(new Intent(context, ECABBackgroundService.class).setAction("START_SERVICE"));
        // The service's foreground notification uses its own low-importance channel and is flagged
        // ongoing.
        Notification fg = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("ecab_foreground_service", fg.getChannelId());
        assertEquals("Driver service is running in background", extra(fg, Notification.EXTRA_TEXT));
        assertTrue((fg.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(android.app.NotificationManager.IMPORTANCE_LOW,
                system.getNotificationChannel("ecab_foreground_service").getImportance());
        // Starting the service logs at least one battery-optimisation check.
        assertTrue(ShadowLog.getLogsForTag("BatteryOptimization").size() > 0);

        online();
        // Going online rewrites notification 1001's text, and service_state is saved as true.
        assertEquals("Driver is online - Ready to receive ride requests",
                extra(shadowOf(system).getNotification(1001), Notification.EXTRA_TEXT));
        android.content.SharedPreferences prefs = context.getSharedPreferences("ecab_notification_prefs", 0);
        assertTrue(prefs.getBoolean("service_state", false));
        // The heartbeat saves the state again every 30 s and checks the battery optimisation.
        prefs.edit().putBoolean("service_state", false).commit();
        // The flag was cleared and the log count recorded, so the next 30 s of looper time must
        // both set the flag again and add checks.
        int checks = ShadowLog.getLogsForTag("BatteryOptimization").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(prefs.getBoolean("service_state", false));
        assertTrue(ShadowLog.getLogsForTag("BatteryOptimization").size() > checks);

        // A restarted service comes back online from the saved state.
        service.destroy();
        // Clearing the field makes startService build a new instance, which restores the online
        // notice from the saved state within 1 s of looper time.
        service = null;
        startService(new Intent(context, ECABBackgroundService.class).setAction("START_SERVICE"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("Driver is online - Ready to receive ride requests",
                extra(shadowOf(system).getNotification(1001), Notification.EXTRA_TEXT));
    }

    @Test
    public void lightDozeIsSeen() {
        BatteryOptimizationManager battery = new BatteryOptimizationManager(context);
        // Light doze is read from PowerManager's light idle mode, which the shadow switches on
        // here.
        assertFalse(battery.isDeviceInLightDozeMode());
        shadowOf(context.getSystemService(PowerManager.class)).setIsDeviceLightIdleMode(true);
        assertTrue(battery.isDeviceInLightDozeMode());
    }

    @Test
    public void aPresenceChannelsEventCanBeBound() {
        // Binding an event on a presence channel must not throw, and nothing else is asserted.
        PusherManager.getInstance().bind("presence-drivers", "joined", data -> { });
    }

    @Test
    public void aChannelBoundAgainAfterADisconnectGetsItsEvents() {
        PusherManager pusher = PusherManager.getInstance();
        String[] state = {""};
        // The listener keeps only the latest connection state.
        pusher.addConnectionStateListener(s -> state[0] = s);
        pusher.connect();
        // The first bind is made before the connection is up. After a disconnect and reconnect,
        // binding another event on the same channel must still deliver.
        pusher.bind("admin", "admin.closed", data -> { });
        waitFor(() -> state[0].equals("CONNECTED"));
        pusher.disconnect();
        waitFor(() -> state[0].equals("DISCONNECTED"));
        // A thread-safe list is used because the callback may run off the test thread.
        List<String> got = new CopyOnWriteArrayList<>();
        pusher.connect();
        pusher.bind("admin", "admin.notification", got::add);
        delivered("/stub/admin-notice", Map.of("title", "Road closed", "message", "Avoid Bole Road"));
        waitFor(() -> got.size() == 1);
    }

    // ---- the ride-request notification's actions ----

    private static final String CLICK = "com.zenrira.ecabdriverapp.ACTION_NOTIFICATION_CLICK";

    private static String text(DialogFragment f, int id) {
        return ((TextView) f.requireView().findViewById(id)).getText().toString();
    }

    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The next activity started with this action, once it is. */
    private Intent opened(String action) {
        // Started activities with other actions are consumed and skipped while waiting.
        Intent[] found = {null};
        waitFor(() -> {
            for (Intent i; found[0] == null && (i = nextActivity()) != null; ) {
                if (action.equals(i.getAction())) found[0] = i;
            }
            return found[0] != null;
        });
        return found[0];
    }

    @Test
    public void acceptOnTheNotificationSilencesTheRequestAcceptsTheRideAndOpensIt() throws Exception {
        MainActivity a = open(main());
        ((MaterialSwitch) a.findViewById(R.id.onlineToggle)).setChecked(true);
        // Turning the switch on must make the server mark the driver available. runStartedServices
        // then hands the service the start the switch asked for.
        waitFor(() -> "available".equals(driver.status));
        runStartedServices();
        Ride ride = requested();
        DialogFragment request = sheet(a, "RideRequestBottomSheet");
        Vibrator vibrator = context.getSystemService(Vibrator.class);
        // The phone vibrates while the request sheet is showing.
        assertTrue(shadowOf(vibrator).isVibrating());

        // Accept leads to a service start. Once that runs, the ride is accepted, the vibration
        // stops, the notification is removed, and the app is opened with show_ride_request.
        tap(rideNotification(String.valueOf(ride.id)), "Accept");
        runStartedServices();
        waitFor(() -> "accepted".equals(ride.status));
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(rideNotification(String.valueOf(ride.id)));
        Intent opened = opened("show_ride_request");
        assertEquals(String.valueOf(ride.id), opened.getStringExtra("ride_id"));

        // CLEAR_TOP: the app comes back as a new MainActivity, on the accepted ride.
        activities.remove(0).pause().stop().destroy();
        // The old activity is destroyed first, and the opening intent then builds a new one that
        // shows the en-route sheet.
        DialogFragment enRoute = sheet(open(opened), "DriverEnRouteBottomSheet");
        assertEquals("Sara", text(enRoute, R.id.tvPassengerName));
    }

    @Test
    public void rejectOnTheNotificationRejectsTheRideAndViewOpensItsRequest() throws Exception {
        online();
        Ride first = requested();
        // Reject changes the ride on the server but opens no activity.
        tap(rideNotification(String.valueOf(first.id)), "Reject");
        runStartedServices();
        waitFor(() -> "rejected".equals(first.status));
        assertNull(rideNotification(String.valueOf(first.id)));
        assertNull(nextActivity());

        Ride second = requested();
        tap(rideNotification(String.valueOf(second.id)), "View");
        // View opens the app with the click action and the ride id, and that intent shows the
        // request sheet for the same ride.
        Intent view = nextActivity();
        assertEquals(CLICK, view.getAction());
        assertEquals(String.valueOf(second.id), view.getStringExtra("ride_id"));
        DialogFragment request = sheet(open(view), "RideRequestBottomSheet");
        assertEquals(String.valueOf(second.id), rideOf(request));
        assertEquals("Pickup: Bole", text(request, R.id.tvPickup));
    }

    // ---- the intents that open MainActivity ----

    @Test
    public void aRideRequestNamedByTheIntentShowsItsSheet() {
        Ride ride = ride("requested");
        String id = String.valueOf(ride.id);
        // The data JSON holds coordinates and fare as strings, and it matches the ride record.
        String data = "{\"ride_id\":\"" + id + "\",\"pickup_lat\":\"9.01\",\"pickup_lng\":\"38.71\","
                + "\"destination_lat\":\"9.04\",\"destination_lng\":\"38.75\",\"passenger_name\":\"Sara\","
                + "\"pickup_address\":\"Bole\",\"destination_address\":\"Piassa\",\"fare\":\"350\"}";
        Intent[] intents = {
                // a push message's tap, with its data; the in-app notice's tap; a tap with the ride id alone
                main().setAction(CLICK).putExtra("notification_type", "ride_request").putExtra("ride_id", id)
                        .putExtra("ride_data_json", data),
                main().putExtra("action", "show_ride_request").putExtra("ride_data", data),
                main().putExtra("notification_type", "ride_request").putExtra("ride_id", id)};
        // Each intent opens a fresh activity, which is destroyed at the end of the loop, so
        // remove(0) always takes the one just opened.
        for (Intent intent : intents) {
            MainActivity a = open(intent);
            DialogFragment request = sheet(a, "RideRequestBottomSheet");
            assertEquals(id, rideOf(request));
            assertEquals("Sara", text(request, R.id.tvPassengerName));
            activities.remove(0).pause().stop().destroy();
        }

        // The app already open: the intent arrives in onNewIntent.
        Ride other = ride("requested");
        // A different passenger name proves the sheet follows the new intent's ride id.
        other.passengerName = "Hana";
        MainActivity a = open(main());
        // The activity is already running, so the intent goes through onNewIntent.
        activities.get(0).newIntent(main().setAction(CLICK).putExtra("notification_type", "ride_request")
                .putExtra("ride_id", String.valueOf(other.id)));
        assertEquals("Hana", text(sheet(a, "RideRequestBottomSheet"), R.id.tvPassengerName));
    }

    @Test
    public void aTakenRideNamedByTheIntentShowsItsStepAndAcceptRideAcceptsIt() {
        MainActivity a = open(main());
        Ride taken = ride("arrived");
        // A ride already in the arrived state opens StartRideBottomSheet instead of the request
        // sheet.
        activities.get(0).newIntent(main().setAction("show_ride_request").putExtra("ride_id", String.valueOf(taken.id)));
        assertEquals(String.valueOf(taken.id), rideOf(sheet(a, "StartRideBottomSheet")));
        activities.remove(0).pause().stop().destroy();

        Ride ride = ride("requested");
        // accept_ride accepts through a service start and then opens the app on that ride with
        // show_ride_request.
        open(main().putExtra("action", "accept_ride").putExtra("ride_id", String.valueOf(ride.id)));
        runStartedServices();
        waitFor(() -> "accepted".equals(ride.status));
        Intent opened = opened("show_ride_request");
        assertEquals(String.valueOf(ride.id), opened.getStringExtra("ride_id"));
    }

    @Test
    public void aPaymentIntentShowsTheWallet() {
        // This activity is built without open(), so it gets no map from MainMapTest.
        activities.add(Robolectric.buildActivity(MainActivity.class, main().putExtra("action", "show_payment_details")
                .putExtra("payment_data", "{\"amount\":\"350\"}")).setup());
        MainActivity a = activities.get(0).get();
        shadowOf(Looper.getMainLooper()).idle();
        // A payment intent selects the earnings tab and shows MainEarningsFragment.
        assertEquals(R.id.nav_earnings, ((BottomNavigationView) a.findViewById(R.id.bottom_nav)).getSelectedItemId());
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainEarningsFragment);

        // Switching to the map first means the next check can only pass if the new payment intent
        // switches back.
        a.navigateToMapFragment();
        activities.get(0).newIntent(main().putExtra("notification_type", "payment").putExtra("ride_id", "7"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainEarningsFragment);
    }
}
