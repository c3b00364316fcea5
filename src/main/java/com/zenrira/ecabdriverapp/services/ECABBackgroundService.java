/*
 * Keeps a foreground Android service running that, while the driver is marked online, uploads
 * fused-location fixes to the backend and turns realtime channel events (ride requests,
 * cancellations, payments, admin messages) into app broadcasts and notifications. Control enters
 * through onStartCommand, where the intent action picks a handler; the static helpers at the
 * bottom build those intents for other components. The isDriverOnline flag gates both location
 * upload and ride-request handling. setDriverOnline and the 30-second heartbeat persist it, and
 * onCreate restores it. A ride that is accepted or tracked here adds filtered distance under its
 * ride ID in SharedPreferences, so a recreated service can resume the total.
 */
package com.zenrira.ecabdriverapp.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.zenrira.ecabdriverapp.MainActivity;
import com.zenrira.ecabdriverapp.R;
import com.zenrira.ecabdriverapp.RIdeRequest.PusherManager;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Core Android Service that runs in background to maintain real-time connections
 * and handle notifications even when the app is in background.
 */
public class ECABBackgroundService extends Service {

    private static final String TAG = "ECABBackgroundService";

    // Service lifecycle management
    private PowerManager.WakeLock wakeLock;
    /**
     * Stores the online flag (getServiceState/saveServiceState) and a copy of each ride, payment
     * and admin notification handled here.
     */
    private NotificationPersistenceManager persistenceManager;
    private BatteryOptimizationManager batteryOptimizationManager;
    /**
     * Bound to the main looper and created in initializeService. The restore in onCreate, the
     * heartbeat and every posted handler and toast depend on it, so it must exist before any of
     * them run.
     */
    private Handler serviceHandler;
    /**
     * The heartbeat reschedules itself only while this is true, so clearing it stops the loop at
     * the next tick even if a run is already queued.
     */
    private boolean isServiceRunning = false;
    /**
     * Kept in a field so stopService and cleanupService can remove the exact Runnable that was
     * posted.
     */
    private Runnable heartbeatRunnable;

    // Driver status
    private boolean isDriverOnline = false;

    // Notification IDs
    private static final int FOREGROUND_NOTIFICATION_ID = 1001;
    /**
     * Both notification builders post to this channel, which createForegroundNotificationChannel
     * registers on API 26 and above.
     */
    private static final String FOREGROUND_CHANNEL_ID = "ecab_foreground_service";
    private static final String FOREGROUND_CHANNEL_NAME = "ECAB Driver Service";

    // Heading tracking
    private SensorManager sensorManager;
    private android.hardware.Sensor rotationSensor;
    private android.hardware.SensorEventListener sensorEventListener;
    /**
     * -1 means no rotation-sensor reading yet; otherwise it holds a compass heading in degrees
     * within [0, 360).
     */
    private float currentHeading = -1f;

    // Real-time location tracking
    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Desired update interval in milliseconds, passed as the base interval of the high-accuracy
     * LocationRequest.
     */
    private static final long LOCATION_INTERVAL = 5000;
    /**
     * Fastest interval the fused provider may deliver, even when other clients ask for fixes more
     * often.
     */
    private static final long FASTEST_LOCATION_INTERVAL = 2000;

    // de-duplicate repeated ride-request pushes
    private String lastProcessedRideId = "";
    /**
     * Paired with lastProcessedRideId: a push with the same ride ID arriving less than 5000 ms
     * later is dropped. For example, pushes at 10000 and 13000 ms differ by 3000, so the second is
     * ignored; one at 15000 ms differs by exactly 5000, which is not less than the window, so it
     * is processed.
     */
    private long lastProcessedRideTime = 0L;
    private static final long DEDUPLICATION_WINDOW_MS = 5000;

    // Persistent Ride Tracking
    private String activeRideId = null;
    /**
     * Accumulated ride distance in kilometres, mirrored to the "ride_data_<rideId>" preference
     * file after every accepted step.
     */
    private float activeRideDistance = 0f;
    /**
     * Previous fix used as the distance baseline; null means the next fix only sets a baseline and
     * adds no distance.
     */
    private Location lastRideLocation = null;
    private static final int SERVICE_NOTIFICATION_ID = 1002;
    /**
     * Static, so the static updateEncodedPolyline can set it without a service instance. It is
     * attached to every location upload while non-null.
     */
    private static String currentEncodedPolyline = null;
    // Each bind adds a listener, so the channel events are bound once per service.
    private boolean pusherBound = false;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ECABBackgroundService created");

        // Reset Pusher connection state to ensure fresh start
        PusherManager.reset();

        // Must run first: it creates persistenceManager, serviceHandler and the sensor listener,
        // which the later steps of onCreate use.
        initializeService();
        // The channel must exist before the notification built in startForegroundWithNotification
        // is posted to it on API 26 and above.
        createForegroundNotificationChannel();
        // A service started through startForegroundService must call startForeground soon after it
        // starts, or the system stops it.
        startForegroundWithNotification();
        // Only builds the callback; fixes start flowing later, when setDriverOnline(true) calls
        // startLocationUpdates.
        initializeLocationTracking();

        // Restore driver online status from persistence
        boolean savedOnlineStatus = persistenceManager.getServiceState();
        // A true saved state means the driver was online when the previous instance ended, so
        // location upload and ride requests resume without the app reopening.
        if (savedOnlineStatus) {
            Log.d(TAG, "Restoring ONLINE status from persistence in onCreate");
            // Posted with a delay so the rest of the service setup finishes first
            serviceHandler.postDelayed(() -> setDriverOnline(true), 1000);
        }

        // Runs after the restore is scheduled; the delayed setDriverOnline only affects whether
        // incoming ride requests are handled, not whether channels are bound.
        initializePusherSubscriptions();
        // isServiceRunning is already true here, so a later START_SERVICE intent does not start a
        // second heartbeat loop.
        startHeartbeatMonitoring();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ECABBackgroundService started with intent: " + intent);

        // Called again for every start command, because each startForegroundService call from
        // startBackgroundService requires its own startForeground call.
        startForegroundWithNotification();
        // This runs on every start command, not only the first: it reconnects; the channel events
        // are bound once per service.
        initializePusherSubscriptions(); // Ensure connection/status check

        // With START_STICKY the system may recreate the service and deliver a null intent, which
        // skips the action switch; onCreate has already restored state.
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Actions not listed here are ignored; the reconnect and foreground call above
                // still happen for them.
                switch (action) {
                    case "START_SERVICE":
                        startService();
                        break;
                    case "STOP_SERVICE":
                        stopService();
                        break;
                    case "DRIVER_ONLINE":
                        setDriverOnline(true);
                        break;
                    case "DRIVER_OFFLINE":
                        setDriverOnline(false);
                        break;
                    case "ACCEPT_RIDE":
                        handleRideAction(intent, "accept");
                        break;
                    case "REJECT_RIDE":
                        handleRideAction(intent, "reject");
                        break;
                    case "START_RIDE_TRACKING":
                        startRideTracking(intent);
                        break;
                    case "STOP_RIDE_TRACKING":
                        stopRideTracking();
                        break;
                    case "SEND_NOTIFICATION":
                        handleCustomNotification(intent);
                        break;
                }
            }
        }

        return START_STICKY; // Restart if killed
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "Service onTaskRemoved called - App swiped away");
        // Restart if online and killed
        if (isDriverOnline) {
            // Targets this same service class with START_SERVICE, so the restart goes through
            // onCreate and its online-state restore.
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            restartServiceIntent.setAction("START_SERVICE");
            // Request code 1 with FLAG_ONE_SHOT: the PendingIntent can be sent once, and
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android versions.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1,
                    restartServiceIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmService = (AlarmManager) getApplicationContext()
                    .getSystemService(Context.ALARM_SERVICE);
            if (alarmService != null) {
                // ELAPSED_REALTIME_WAKEUP counts from boot and wakes the device, firing about one
                // second after the task is removed, even while asleep.
                alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + 1000,
                        restartServicePendingIntent);
            }
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service: returning null refuses binding, so all interaction goes through
        // intents.
        return null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ECABBackgroundService destroyed");
        cleanupService();
        super.onDestroy();
    }

    private void initializeService() {
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        if (powerManager != null) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ECABDriverApp::BackgroundService");
        }
        persistenceManager = new NotificationPersistenceManager(this);
        batteryOptimizationManager = new BatteryOptimizationManager(this);
        // Main looper, so posted handlers, toasts and the heartbeat all run on the UI thread
        // alongside the location callback.
        serviceHandler = new Handler(Looper.getMainLooper());
        isServiceRunning = true;

        // Initialize Sensors for Bearing
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // May be null on devices without a rotation-vector sensor; startLocationUpdates then
            // skips registration and currentHeading stays -1.
            rotationSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ROTATION_VECTOR);
            sensorEventListener = new android.hardware.SensorEventListener() {
                @Override
                public void onSensorChanged(android.hardware.SensorEvent event) {
                    if (event.sensor.getType() == android.hardware.Sensor.TYPE_ROTATION_VECTOR) {
                        float[] rotationMatrix = new float[9];
                        SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
                        float[] orientationValues = new float[3];
                        // orientationValues[0] is the azimuth in radians, within -π to π.
                        SensorManager.getOrientation(rotationMatrix, orientationValues);
                        float azimuth = (float) Math.toDegrees(orientationValues[0]);
                        // Maps -180..180 degrees onto 0..360: an azimuth of -90 becomes 270, and
                        // 45 becomes 405 % 360 = 45.
                        currentHeading = (azimuth + 360) % 360;
                    }
                }

                @Override
                public void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy) {
                }
            };
        }

        Log.d(TAG, "Service initialized successfully");
    }

    private void initializeLocationTracking() {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        // Delivered on the main looper passed in startLocationUpdates; a batch may hold several
        // fixes, and only the newest is used.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                Location location = locationResult.getLastLocation();
                if (location != null) {
                    // Broadcast to the server while online
                    if (isDriverOnline) {
                        // Repeats the online check that broadcastLocationToServer also makes, so
                        // going offline between fixes stops uploads at once.
                        broadcastLocationToServer(location);
                    }

                    // Update ride metrics if a ride is active
                    if (activeRideId != null) {
                        // Ride distance is tracked whenever a ride ID is set, independent of the
                        // online flag, as long as location updates are running.
                        updateActiveRideDistance(location);
                    }
                }
            }
        };
    }

    private void updateActiveRideDistance(Location location) {
        if (lastRideLocation != null) {
            // Straight-line distance in metres between consecutive fixes.
            float distInMeters = lastRideLocation.distanceTo(location);

            // Noise filtering (distance-based and accuracy-based)
            boolean isNoise = false;
            // Steps of 5 m or less count as jitter while stationary, steps of 200 m or more count
            // as jumps, and fixes with accuracy of 30 m or worse are rejected. For example, a 120
            // m step at 10 m accuracy adds 0.12 km.
            if (distInMeters <= 5) {
                isNoise = true; // Stationary noise
            } else if (distInMeters >= 200) {
                isNoise = true; // GPS jump
            } else if (location.getAccuracy() >= 30) {
                isNoise = true; // Low accuracy
            }

            if (!isNoise) {
                float distInKm = distInMeters / 1000f;
                // Only steps that pass all three filters add to the total.
                activeRideDistance += distInKm;

                // Persist the updated distance
                SharedPreferences prefs = getSharedPreferences("ride_data_" + activeRideId, MODE_PRIVATE);
                prefs.edit().putFloat("distance_traveled", activeRideDistance).apply();

                Log.d(TAG, "Active ride " + activeRideId + " distance: " + activeRideDistance + " km");
            }
        }
        // The baseline moves even for rejected fixes. A rejected 250 m jump therefore becomes the
        // new reference point, and a slow creep of 4 m per fix never adds distance.
        lastRideLocation = location;
    }

    private void startRideTracking(Intent intent) {
        // A missing extra sets activeRideId to null, which halts distance updates while
        // activeRideDistance keeps its previous value.
        activeRideId = intent.getStringExtra("ride_id");
        if (activeRideId != null) {
            // Restore distance
            SharedPreferences prefs = getSharedPreferences("ride_data_" + activeRideId, MODE_PRIVATE);
            // Resumes from the stored total, so a restarted service continues counting from where
            // it stopped; a ride not seen before starts at 0.
            activeRideDistance = prefs.getFloat("distance_traveled", 0f);
            // Cleared so the gap between the last fix before this call and the first fix after it
            // is not counted.
            lastRideLocation = null;
            Log.d(TAG, "Started background tracking for ride: " + activeRideId + " at " + activeRideDistance + " km");
        }
    }

    private void stopRideTracking() {
        // Only the in-memory state is reset; the ride's preference file and its stored distance
        // are left in place.
        Log.d(TAG, "Stopped background tracking for ride: " + activeRideId);
        activeRideId = null;
        activeRideDistance = 0f;
        lastRideLocation = null;
    }

    private void startLocationUpdates() {
        // Guards calls made before initializeLocationTracking has run.
        if (fusedLocationClient == null)
            return;

        // High-accuracy priority with a 5000 ms interval and a 2000 ms minimum.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, LOCATION_INTERVAL)
                .setMinUpdateIntervalMillis(FASTEST_LOCATION_INTERVAL)
                .build();

        // requestLocationUpdates throws SecurityException when location permission has not been
        // granted; it is caught here and only logged, so the driver stays online with no uploads.
        try {
            fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());

            if (sensorManager != null && rotationSensor != null) {
                // The heading sensor runs only while location updates run, and it is registered at
                // UI rate.
                sensorManager.registerListener(sensorEventListener, rotationSensor,
                        SensorManager.SENSOR_DELAY_UI);
            }

            Log.d(TAG, "Background location updates started");
        } catch (Exception e) {
            Log.e(TAG, "Error starting location updates: " + e.getMessage());
        }
    }

    private void stopLocationUpdates() {
        // The sensor listener is unregistered only inside this block, and both happen together
        // with removing the location callback.
        if (fusedLocationClient != null && locationCallback != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
            if (sensorManager != null) {
                sensorManager.unregisterListener(sensorEventListener);
            }
            Log.d(TAG, "Background location updates stopped");
        }
    }

    private void broadcastLocationToServer(Location location) {
        // Rechecked because the upload is asynchronous and the flag may change between the
        // callback and this point.
        if (!isDriverOnline)
            return;

        // With no stored token, the fix is skipped silently.
        String token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", "");
        if (token.isEmpty())
            return;

        Map<String, Object> locationData = new HashMap<>();
        locationData.put("latitude", location.getLatitude());
        locationData.put("longitude", location.getLongitude());
        locationData.put("accuracy", location.getAccuracy());
        locationData.put("speed", location.getSpeed());

        // Use compass heading if GPS bearing is 0
        float bearing = location.getBearing();
        // A bearing of exactly 0 is treated as missing. With a compass heading of 270, the upload
        // sends 270; if no heading has been read yet (-1), it sends 0.
        if (bearing == 0 && currentHeading != -1) {
            bearing = currentHeading;
        }
        locationData.put("bearing", bearing);

        // Device wall-clock time at upload, not the fix's own timestamp.
        locationData.put("timestamp", System.currentTimeMillis());
        
        // Include encoded polyline if available
        if (currentEncodedPolyline != null) {
            locationData.put("encoded_polyline", currentEncodedPolyline);
        }

        // Asynchronous Retrofit call. Both outcomes are only logged, so a failed fix is not
        // resent; the next fix replaces it.
        com.zenrira.ecabdriverapp.ApiClient.getApiService()
                .updateDriverLocation("Bearer " + token, locationData)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Log.d(TAG, "Background location broadcasted successfully: " +
                                    location.getLatitude() + "," + location.getLongitude());
                        } else {
                            Log.e(TAG, "Failed to broadcast background location. Code: " +
                                    response.code() + " Error: " + response.message());
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Log.e(TAG, "Error broadcasting background location", t);
                    }
                });
    }

    private void createForegroundNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance plus the sound, vibration and light settings below keep the
            // persistent notification quiet. Once a channel with this ID exists, later calls do
            // not change its importance.
            NotificationChannel channel = new NotificationChannel(
                    FOREGROUND_CHANNEL_ID,
                    FOREGROUND_CHANNEL_NAME,
                    android.app.NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("ECAB Driver background service");
            channel.setShowBadge(false);
            channel.setSound(null, null);
            channel.enableLights(false);
            channel.enableVibration(false);

            android.app.NotificationManager notificationManager =
                    (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    private void startForegroundWithNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT, matching updateForegroundNotification, so both
        // builders share one PendingIntent that opens MainActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setContentTitle("\ud83d\ude97 ECAB Driver")
                .setContentText("Driver service is running in background")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .build();

        // Uses ID 1001; updateForegroundNotification posts to the same ID to replace this text in
        // place.
        startForeground(FOREGROUND_NOTIFICATION_ID, notification);
        Log.d(TAG, "Foreground service started");
    }

    private void initializePusherSubscriptions() {
        Log.d(TAG, "Checking Pusher initialization and connection status");

        // Token and driver ID from the "auth" preferences
        String token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", "");
        // An empty driver_id makes the private-channel binding below be skipped.
        String driverId = getSharedPreferences("auth", MODE_PRIVATE).getString("driver_id", "");

        // Returns before pusherBound is set, so a later start command after login can still bind
        // the channels.
        if (token.isEmpty()) {
            Log.w(TAG, "Cannot initialize Pusher: Missing token in SharedPreferences");
            return;
        }

        // Use PusherManager to ensure connection status is maintained
        PusherManager pusherManager = PusherManager.getInstance();
        pusherManager.setAuthToken(token);
        // Runs on every call, so each start command asks the PusherManager to reconnect with the
        // latest stored token.
        pusherManager.connect();

        // Ensure we are subscribed to the correct channels
        if (pusherBound) return;
        // Set before binding. If driver_id was empty on this call, the private channel stays
        // unbound for the life of this instance even after the ID is stored.
        pusherBound = true;
        Log.d(TAG, "Initializing Pusher subscriptions");

        // Private driver channel
        if (!driverId.isEmpty()) {
            // Private per-driver channel named from the stored driver ID, for example
            // "private-driver.42" for ID 42.
            String channelName = "private-driver." + driverId;
            Log.d(TAG, "\ud83d\udce1 Background service subscribing to private channel: " + channelName);

            // RideRequested
            pusherManager.bind(channelName, "RideRequested", data -> {
                Log.d(TAG, "\u26a1 RideRequested RECEIVED on " + channelName + ": " + data);
                if (serviceHandler != null) {
                    // Posted to the main-thread handler, so the ride-request logic and its
                    // deduplication fields run on one thread.
                    serviceHandler.post(() -> handleRideRequestNotification(data));
                }
            });

            // Ride Cancelled
            pusherManager.bind(channelName, "ride.cancelled", data -> {
                Log.d(TAG, "\u26a1 ride.cancelled RECEIVED on " + channelName + ": " + data);
                // Unlike the other events this runs directly in the Pusher callback and not
                // through serviceHandler; like handleRideCancellation, which is not used here, it
                // dismisses the ride request notification.
                Intent cancelIntent = new Intent("com.zenrira.ecabdriverapp.RIDE_CANCELLED");
                cancelIntent.setPackage(getPackageName());
                cancelIntent.putExtra("ride_data", data);
                sendBroadcast(cancelIntent);

                // Stop ringtone and vibration
                RideRequestNotificationHelper.stopRingtone();
                RideRequestNotificationHelper.stopVibration();
                RideRequestNotificationHelper.dismissNotification(ECABBackgroundService.this);
            });
        } else {
            Log.w(TAG, "\u274c No driver_id found in prefs, background service skipping driver channel subscription");
        }

        // Payment channel
        pusherManager.bind("payment", "payment.completed", data -> {
            Log.d(TAG, "\ud83d\udcb0 Payment notification received in background: " + data);
            if (serviceHandler != null) {
                // Payment events are handled regardless of the online flag.
                serviceHandler.post(() -> handlePaymentNotification(data));
            }
        });

        // Admin channel
        pusherManager.bind("admin", "admin.notification", data -> {
            Log.d(TAG, "\ud83d\udce2 Admin notification received in background: " + data);
            if (serviceHandler != null) {
                // Admin events are also handled regardless of the online flag.
                serviceHandler.post(() -> handleAdminNotification(data));
            }
        });

        Log.d(TAG, "Pusher subscriptions initialized");
    }

    private void startHeartbeatMonitoring() {
        heartbeatRunnable = new Runnable() {
            @Override
            public void run() {
                // Once stopService or cleanupService clears the flag, the run ends without
                // rescheduling, which stops the loop.
                if (isServiceRunning) {
                    Log.d(TAG, "Service heartbeat - Driver online: " + isDriverOnline);
                    // Every 30 seconds this re-checks battery-optimization status and re-saves the
                    // current online flag.
                    batteryOptimizationManager.checkBatteryOptimization();
                    // Save state to persistent storage for redundancy
                    persistenceManager.saveServiceState(isDriverOnline);
                    // Re-schedule heartbeat
                    serviceHandler.postDelayed(this, 30000); // 30 seconds
                }
            }
        };
        // The first run happens at once, and later runs follow 30000 ms after each run starts.
        serviceHandler.post(heartbeatRunnable);
        Log.d(TAG, "Heartbeat monitoring started");
    }

    // =================================================================
    // HANDLER METHODS
    // =================================================================

    private void handleRideRequestNotification(String data) {
        // Ride requests that arrive while offline are dropped entirely, with no broadcast,
        // notification or stored copy.
        if (!isDriverOnline) {
            Log.d(TAG, "Driver is offline, ignoring ride request");
            return;
        }

        try {
            JSONObject json = new JSONObject(data);
            // getString throws JSONException when ride_id is missing; the catch below then logs it
            // and nothing is shown or stored.
            String rideId = json.getString("ride_id");

            long now = System.currentTimeMillis();
            // Duplicates are checked before the fields are updated, so a repeat inside the window
            // does not extend it.
            if (rideId.equals(lastProcessedRideId) &&
                    (now - lastProcessedRideTime) < DEDUPLICATION_WINDOW_MS) {
                Log.d(TAG, "\ud83d\ude97 Duplicate ride request detected for rideId: " + rideId + ", ignoring.");
                return;
            }
            lastProcessedRideId = rideId;
            lastProcessedRideTime = now;

            // Missing optional fields fall back to readable defaults, so the notification text
            // never holds nulls.
            String pickupAddress = json.optString("pickup_address", "Pickup Location");
            String destinationAddress = json.optString("destination_address", "Destination Location");
            String passengerName = json.optString("passenger_name", "Passenger");
            // A missing fare becomes 0.0 and is stored as the string "0.0".
            double fare = json.optDouble("fare", 0.0);

            Map<String, String> notificationData = new HashMap<>();
            notificationData.put("ride_id", rideId);
            notificationData.put("pickup_address", pickupAddress);
            notificationData.put("destination_address", destinationAddress);
            notificationData.put("passenger_name", passengerName);
            notificationData.put("fare", String.valueOf(fare));

            // Send broadcast to MainActivity to show popup
            Intent broadcastIntent = new Intent("com.zenrira.ecabdriverapp.RIDE_REQUEST");
            // setPackage limits delivery to receivers inside this app, and the raw JSON goes along
            // as the "ride_data" extra.
            broadcastIntent.setPackage(getPackageName());
            broadcastIntent.putExtra("ride_data", data);
            sendBroadcast(broadcastIntent);
            Log.d(TAG, "Broadcast sent to MainActivity for ride request");

            // Send realtime notification
            ECABFirebaseMessagingService.sendRealtimeNotification(this, "\ud83d\ude97 New Ride Request",
                    passengerName + " needs a ride from " + pickupAddress + " to " + destinationAddress,
                    "ride_request", notificationData);

            // Also use the NotificationManager for in-app notification
            NotificationManager.getInstance(this).showRideRequestNotification(
                    "New Ride Request",
                    passengerName + " needs a ride from " + pickupAddress,
                    json);

            // Saved only after both notifications were requested, and only for requests that
            // passed the online and duplicate checks.
            persistenceManager.saveNotification("ride_request", notificationData);
            Log.d(TAG, "Ride request notification sent successfully");

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing ride request data: " + e.getMessage(), e);
        }
    }

    private void handleRideCancellation(String data) {
        // Silences the alert before broadcasting, the reverse of the inline ride.cancelled
        // listener, which broadcasts first.
        Log.d(TAG, "Handling ride cancellation: " + data);

        // Stop ringtone and vibration
        RideRequestNotificationHelper.stopRingtone();
        RideRequestNotificationHelper.stopVibration();

        // Dismiss any ongoing notifications
        RideRequestNotificationHelper.dismissNotification(this);

        // Send broadcast to notify the app
        Intent broadcastIntent = new Intent("com.zenrira.ecabdriverapp.RIDE_CANCELLED");
        broadcastIntent.setPackage(getPackageName());
        broadcastIntent.putExtra("ride_data", data);
        sendBroadcast(broadcastIntent);

        Log.d(TAG, "Broadcast sent for ride cancellation");
    }

    private void handlePaymentNotification(String data) {
        try {
            JSONObject json = new JSONObject(data);

            // ride_id and amount are required; if either is missing, the JSONException skips every
            // notification for this payment.
            String rideId = json.getString("ride_id");
            double amount = json.getDouble("amount");
            String paymentMethod = json.optString("payment_method", "cash");
            String passengerName = json.optString("passenger_name", "Passenger");

            Map<String, String> notificationData = new HashMap<>();
            notificationData.put("ride_id", rideId);
            notificationData.put("amount", String.valueOf(amount));
            notificationData.put("payment_method", paymentMethod);
            notificationData.put("passenger_name", passengerName);

            // The amount is formatted to two decimals with the default locale, so 12.5 becomes
            // "12.50" or, in some locales, "12,50".
            ECABFirebaseMessagingService.sendRealtimeNotification(this, "\ud83d\udcb0 Payment Received!",
                    "You received $" + String.format("%.2f", amount) + " from " + passengerName + " ("
                            + paymentMethod + ")",
                    "payment", notificationData);

            NotificationManager.getInstance(this).showInAppNotification(
                    "Payment Received",
                    "You received $" + String.format("%.2f", amount) + " from " + passengerName,
                    "payment");

            persistenceManager.saveNotification("payment", notificationData);
            Log.d(TAG, "Payment notification sent successfully");

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing payment data: " + e.getMessage(), e);
        }
    }

    private void handleRideAction(Intent intent, String action) {
        String rideId = intent.getStringExtra("ride_id");
        // An empty or missing ride ID returns before the ringtone is stopped, so the alert keeps
        // sounding.
        if (rideId == null || rideId.isEmpty()) {
            return;
        }

        Log.d(TAG, "Handling ride " + action + " for ID: " + rideId);

        // Stop ringtone immediately when driver takes action
        RideRequestNotificationHelper.stopRingtone();
        RideRequestNotificationHelper.stopVibration();
        RideRequestNotificationHelper.dismissNotification(this);

        String token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", "");
        if (token.isEmpty()) {
            // Posted to the main handler because Toast must be shown from a thread with a looper.
            serviceHandler.post(() -> Toast.makeText(this, "Login required", Toast.LENGTH_SHORT).show());
            return;
        }

        String bearerToken = "Bearer " + token;
        Call<ResponseBody> call;

        // Any action string other than "accept" sends a reject request.
        if ("accept".equals(action)) {
            call = com.zenrira.ecabdriverapp.ApiClient.getApiService().acceptRide(rideId, bearerToken);
        } else {
            call = com.zenrira.ecabdriverapp.ApiClient.getApiService().rejectRide(rideId, bearerToken);
        }

        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Log.d(TAG, "Ride " + action + " successful");
                    serviceHandler.post(() -> Toast.makeText(ECABBackgroundService.this,
                            "Ride " + action + "ed successfully",
                            Toast.LENGTH_SHORT).show());

                    // Mirrors startRideTracking: it sets the ride ID, restores the stored distance
                    // and clears the baseline so the next fix starts the count.
                    if ("accept".equals(action)) {
                        // Set activeRideId immediately so distance tracking starts
                        activeRideId = rideId;

                        // Restore distance from prefs
                        SharedPreferences rPrefs = getSharedPreferences("ride_data_" + rideId, MODE_PRIVATE);
                        activeRideDistance = rPrefs.getFloat("distance_traveled", 0f);
                        lastRideLocation = null;

                        Log.d(TAG, "\u2705 activeRideId set on acceptance: " + rideId);

                        // Launch the main activity to show the ride UI
                        Intent launchIntent = new Intent(ECABBackgroundService.this, MainActivity.class);
                        // NEW_TASK is needed to start an activity from a service context;
                        // CLEAR_TOP brings an existing MainActivity forward instead of stacking
                        // another.
                        launchIntent.addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // MainActivity is expected to read this action together with the ride_id
                        // extra.
                        launchIntent.setAction("show_ride_request");
                        launchIntent.putExtra("ride_id", rideId);
                        startActivity(launchIntent);
                    }
                } else {
                    // On a non-2xx reply, activeRideId is left unchanged and no activity is
                    // launched.
                    Log.e(TAG, "Failed to " + action + " ride: " + response.code());
                    serviceHandler.post(() -> Toast.makeText(ECABBackgroundService.this,
                            "Failed to " + action + " ride",
                            Toast.LENGTH_SHORT).show());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Network error during ride " + action, t);
                serviceHandler.post(() -> Toast.makeText(ECABBackgroundService.this,
                        "Network error. Action will be retried when online.",
                        Toast.LENGTH_SHORT).show());
            }
        });
    }

    private void handleAdminNotification(String data) {
        try {
            JSONObject json = new JSONObject(data);

            // title and message are required, while type and priority fall back to "admin" and
            // "normal".
            String title = json.getString("title");
            String message = json.getString("message");
            String type = json.optString("type", "admin");
            String priority = json.optString("priority", "normal");

            Map<String, String> notificationData = new HashMap<>();
            notificationData.put("title", title);
            notificationData.put("message", message);
            notificationData.put("type", type);
            notificationData.put("priority", priority);

            ECABFirebaseMessagingService.sendRealtimeNotification(this, "\ud83d\udce2 " + title, message, "admin",
                    notificationData);

            NotificationManager.getInstance(this).showInAppNotification(title, message, "admin");

            persistenceManager.saveNotification("admin", notificationData);
            Log.d(TAG, "Admin notification sent successfully");

        } catch (JSONException e) {
            Log.e(TAG, "Error parsing admin notification data: " + e.getMessage(), e);
        }
    }

    private void handleCustomNotification(Intent intent) {
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        String type = intent.getStringExtra("type");

        // A missing title or body drops the request silently; a missing type becomes "general".
        if (title != null && body != null) {
            Map<String, String> data = new HashMap<>();
            data.put("title", title);
            data.put("body", body);
            data.put("type", type != null ? type : "general");

            ECABFirebaseMessagingService.sendRealtimeNotification(this, title, body,
                    type != null ? type : "general", data);
            Log.d(TAG, "Custom notification sent: " + title);
        }
    }

    /**
     * Set driver online status
     */
    private void setDriverOnline(boolean online) {
        // Returning early on an unchanged value keeps a repeated DRIVER_ONLINE from requesting
        // location updates and registering the sensor a second time.
        if (isDriverOnline == online) {
            return;
        }

        isDriverOnline = online;
        Log.d(TAG, "Driver status changed to: " + (online ? "ONLINE" : "OFFLINE"));

        // The notification text changes before location updates start or stop, so it reflects the
        // new status even if starting them fails.
        updateForegroundNotification();

        if (online) {
            startLocationUpdates();
        } else {
            stopLocationUpdates();
        }

        // Always save state
        persistenceManager.saveServiceState(online);
    }

    /**
     * Update foreground notification with current online status
     */
    private void updateForegroundNotification() {
        // The only content that differs from startForegroundWithNotification is this status line.
        String statusText = isDriverOnline ? "Driver is online - Ready to receive ride requests"
                : "Driver is offline - Service running in background";

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, FOREGROUND_CHANNEL_ID)
                .setContentTitle("\ud83d\ude97 ECAB Driver")
                .setContentText(statusText)
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(false)
                .build();

        android.app.NotificationManager notificationManager =
                (android.app.NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Posting with the foreground ID replaces the existing ongoing notification instead of
            // adding a second one.
            notificationManager.notify(FOREGROUND_NOTIFICATION_ID, notification);
        }
    }

    private void startService() {
        // The guard stops a second heartbeat loop from starting while one is already running.
        if (!isServiceRunning) {
            isServiceRunning = true;
            startHeartbeatMonitoring();
            Log.d(TAG, "Service started");
        }
    }

    private void stopService() {
        // Only the heartbeat stops: location updates, Pusher bindings and the foreground
        // notification stay active, and a later START_SERVICE restarts the heartbeat.
        isServiceRunning = false;
        if (serviceHandler != null && heartbeatRunnable != null) {
            serviceHandler.removeCallbacks(heartbeatRunnable);
        }
        Log.d(TAG, "Service stopped");
    }

    private void cleanupService() {
        // Clearing the flag also stops any heartbeat run that is already queued from rescheduling
        // itself.
        isServiceRunning = false;
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        if (serviceHandler != null && heartbeatRunnable != null) {
            serviceHandler.removeCallbacks(heartbeatRunnable);
        }

        // Stopping updates does not reset isDriverOnline or the persisted flag, so the next
        // onCreate restores the online state.
        stopLocationUpdates();

        Log.d(TAG, "Service cleanup: preserving current online state for potential restart");

        Log.d(TAG, "Service cleanup completed");
    }

    // Static methods for external interactions
    public static void startBackgroundService(Context context) {
        // On API 26 and above it uses startForegroundService, which obliges the service to call
        // startForeground; onStartCommand does that on every start.
        Intent serviceIntent = new Intent(context, ECABBackgroundService.class);
        serviceIntent.setAction("START_SERVICE");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
        Log.d(TAG, "Background service start requested");
    }

    public static void stopBackgroundService(Context context) {
        Intent serviceIntent = new Intent(context, ECABBackgroundService.class);
        serviceIntent.setAction("STOP_SERVICE");
        // Delivers STOP_SERVICE through onStartCommand, which only halts the heartbeat; the
        // service itself keeps running.
        context.startService(serviceIntent);
        Log.d(TAG, "Background service stop requested");
    }

    public static void setDriverOnlineStatus(Context context, boolean online) {
        Intent serviceIntent = new Intent(context, ECABBackgroundService.class);
        serviceIntent.setAction(online ? "DRIVER_ONLINE" : "DRIVER_OFFLINE");
        // The status change goes through onStartCommand, so setDriverOnline runs on the service's
        // own instance.
        context.startService(serviceIntent);
        Log.d(TAG, "Driver online status set to: " + online);
    }

    public static void sendCustomNotification(Context context, String title, String body, String type) {
        Intent serviceIntent = new Intent(context, ECABBackgroundService.class);
        serviceIntent.setAction("SEND_NOTIFICATION");
        serviceIntent.putExtra("title", title);
        serviceIntent.putExtra("body", body);
        // A null type arrives as a null extra, and handleCustomNotification turns it into
        // "general".
        serviceIntent.putExtra("type", type);
        context.startService(serviceIntent);
        Log.d(TAG, "Custom notification request sent: " + title);
    }

    public static void updateEncodedPolyline(String polyline) {
        // Null stops the polyline from being sent with later uploads; any non-null value is
        // included as-is with every upload until it is replaced.
        currentEncodedPolyline = polyline;
    }
}
