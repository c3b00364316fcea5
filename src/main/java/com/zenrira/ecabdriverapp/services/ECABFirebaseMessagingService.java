/*
 * Turns Firebase Cloud Messaging pushes into driver alerts, and lets other code build the same
 * alerts through a static entry point. onMessageReceived merges title, body and type from the
 * message's notification block and its data map, and registers the high-importance channel. It
 * posts a system notification through showNotification only when no app process is in the
 * foreground. It then routes ride requests, payments and any foreground message to the
 * same-package NotificationManager. The instance and static paths repeat the builder logic with
 * their own helpers. Ride-request notifications carry Accept, Reject and View buttons that
 * broadcast the ride id to NotificationActionReceiver.
 */
package com.zenrira.ecabdriverapp.services;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zenrira.ecabdriverapp.MainActivity;
import com.zenrira.ecabdriverapp.R;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ECABFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "FirebaseMessagingService";
    /**
     * Shared by both builders and both channel-creation methods; on Android O and later,
     * importance, lights and vibration come from the channel registered under this ID, not from
     * the builder's priority or defaults.
     */
    private static final String CHANNEL_ID = "ecab_driver_channel";
    private static final String CHANNEL_NAME = "ECAB Driver Notifications";
    private static final String CHANNEL_DESCRIPTION = "Notifications for ride requests and updates";
    
    @Override
    public void onNewToken(String token) {
        // Called when FCM issues a new registration token; the token goes to sendTokenToServer,
        // which only logs.
        super.onNewToken(token);
        Log.d(TAG, "New FCM token generated");
        
        // Send token to server
        sendTokenToServer(token);
    }
    
    /**
     * Send real-time notification (instance method)
     */
    public void sendRealtimeNotification(String title, String message, String type, Map<String, String> data) {
        // This path does not create the channel, so when it is called outside onMessageReceived
        // the channel must already exist on Android O and later.
        Log.d(TAG, "Sending real-time notification: " + title);
        
        // Create notification
        showNotification(title, message, type, data);
    }
    
    /**
     * Send real-time notification (static method)
     */
    public static void sendRealtimeNotification(Context context, String title, String message, String type, Map<String, String> data) {
        // For callers without a service instance; showNotificationStatic registers the channel
        // itself, but data must be non-null because its keys are read without a null check.
        Log.d(TAG, "Sending real-time notification: " + title);
        
        // Create notification
        showNotificationStatic(context, title, message, type, data);
    }
    
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Message received from: " + remoteMessage.getFrom());
        
        // The data map is empty when the push carries only a notification block; that skips both
        // the overrides and the ride-request and payment routing below.
        Map<String, String> data = remoteMessage.getData();
        Log.d(TAG, "Data payload: " + data);
        
        // Get notification from the message
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        
        // Extract notification data from both FCM notification and data payload
        String title = "ECAB Driver";
        // Fallbacks used when neither source supplies a value; type "general" matches no case in
        // the type helpers, so it gets the default icon, grey color and message category.
        String body = "You have a new notification";
        String type = "general";
        
        // Try to get from notification object first
        if (notification != null) {
            // A null field in the notification block keeps the current fallback instead of
            // blanking it.
            title = notification.getTitle() != null ? notification.getTitle() : title;
            body = notification.getBody() != null ? notification.getBody() : body;
            Log.d(TAG, "Notification title: " + title);
            Log.d(TAG, "Notification body: " + body);
        }
        
        // Override with data payload if available
        if (!data.isEmpty()) {
            // Data-map values win: notification title "Ride" with data title "New ride" ends up as
            // "New ride", while a data map without "title" keeps "Ride". The type can only come
            // from the data map.
            title = data.get("title") != null ? data.get("title") : title;
            body = data.get("body") != null ? data.get("body") : body;
            type = data.get("type") != null ? data.get("type") : type;
        }
        
        // Create notification channel if needed
        createNotificationChannel();
        
        // Check if app is in background or foreground
        if (!isAppInForeground()) {
            // App is in background - show system notification
            showNotification(title, body, type, data);
        } else {
            // No system notification is posted here; the routing below decides what the driver
            // sees.
            Log.d(TAG, "App is in foreground, skipping system notification");
        }
        
        // Handle different notification types
        if ("ride_request".equals(type) && !data.isEmpty()) {
            // Ride requests and payments reach NotificationManager whatever the foreground state,
            // so a background "payment" push gets both the showNotification post above and
            // showPaymentNotification. Other types get only the in-app call, and only in the
            // foreground, so a background "ride_update" shows just the system notification.
            try {
                // Copies every data entry into a JSON object as string values; a JSONException
                // falls back to the plain in-app notification with the same title, body and type.
                JSONObject rideData = new JSONObject();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    rideData.put(entry.getKey(), entry.getValue());
                }
                // Unqualified NotificationManager resolves to the same-package class, because the
                // file is not importing android.app.NotificationManager and always writes that one
                // fully qualified.
                NotificationManager.getInstance(this).showRideRequestNotification(title, body, rideData);
            } catch (JSONException e) {
                e.printStackTrace();
                NotificationManager.getInstance(this).showInAppNotification(title, body, type);
            }
        } else if ("payment".equals(type) && !data.isEmpty()) {
            try {
                JSONObject paymentData = new JSONObject();
                for (Map.Entry<String, String> entry : data.entrySet()) {
                    paymentData.put(entry.getKey(), entry.getValue());
                }
                NotificationManager.getInstance(this).showPaymentNotification(title, body, paymentData);
            } catch (JSONException e) {
                e.printStackTrace();
                NotificationManager.getInstance(this).showInAppNotification(title, body, type);
            }
        } else if (isAppInForeground()) {
            // App is in foreground, use in-app notification
            NotificationManager.getInstance(this).showInAppNotification(title, body, type);
        }
    }
    
    private boolean isAppInForeground() {
        // A missing ActivityManager or process list counts as background, so a system notification
        // is then posted.
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        if (activityManager == null) {
            return false;
        }
        
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        
        String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // Only a process named exactly as the package and at IMPORTANCE_FOREGROUND counts;
            // visible or service-level importance is treated as background.
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && process.processName.equals(packageName)) {
                return true;
            }
        }
        
        return false;
    }
    
    private void createNotificationChannel() {
        // Channels exist only from Android O; earlier versions skip this and rely on the builder's
        // priority, sound and defaults. Registering an existing ID again creates no duplicate and
        // keeps the importance and vibration of the first registration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    android.app.NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // Values alternate wait and vibrate durations in milliseconds: wait 100, vibrate 200,
            // wait 300, vibrate 400, and so on. The static method registers the same ID with a
            // different pattern, and whichever method runs first sets the pattern the channel
            // keeps.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
    
    private void showNotification(String title, String body, String type, Map<String, String> data) {
        // Create intent for when notification is clicked
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP hands the intent to a MainActivity already at the top instead
        // of stacking a new one. The custom action marks the launch as a notification tap;
        // NotificationActionReceiver's view path uses the same action.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.setAction("com.zenrira.ecabdriverapp.ACTION_NOTIFICATION_CLICK");
        intent.putExtra("notification_type", type);
        
        // Add data to intent
        if (data != null && !data.isEmpty()) {
            // Every data entry, whatever the type, is packed into one JSON string under
            // "ride_data_json"; a failed put is printed and skipped, so the remaining entries
            // still go in.
            JSONObject jsonData = new JSONObject();
            for (Map.Entry<String, String> entry : data.entrySet()) {
                try {
                    jsonData.put(entry.getKey(), entry.getValue());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            intent.putExtra("ride_data_json", jsonData.toString());
            
            // Also add individual extras for easier access
            if (data.containsKey("ride_id")) {
                intent.putExtra("ride_id", data.get("ride_id"));
            }
        }
        
        // The request code is the current time cast to int. Successive notifications therefore
        // don't resolve to one shared PendingIntent that still carries the first notification's
        // extras. ONE_SHOT lets a tap fire once and IMMUTABLE keeps the intent from being altered.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Add action buttons for ride requests
        PendingIntent acceptIntent = null;
        PendingIntent rejectIntent = null;
        PendingIntent viewIntent = null;
        
        // Buttons are built only for type "ride_request" with a ride_id present; each broadcasts
        // the ride id with an action naming the choice, and ONE_SHOT lets each fire at most once.
        if ("ride_request".equals(type) && data.containsKey("ride_id")) {
            String rideId = data.get("ride_id");
            
            // Accept action
            Intent acceptActionIntent = new Intent(this, NotificationActionReceiver.class);
            acceptActionIntent.setAction("ACCEPT_RIDE");
            acceptActionIntent.putExtra("ride_id", rideId);
            // The request code is the ride's, so each ride's notification gets its own three
            // broadcast PendingIntents (told apart by their actions).
            acceptIntent = PendingIntent.getBroadcast(
                    this,
                    rideId.hashCode(),
                    acceptActionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // Reject action
            Intent rejectActionIntent = new Intent(this, NotificationActionReceiver.class);
            rejectActionIntent.setAction("REJECT_RIDE");
            rejectActionIntent.putExtra("ride_id", rideId);
            rejectIntent = PendingIntent.getBroadcast(
                    this,
                    rideId.hashCode(),
                    rejectActionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // View details action (opens the app)
            Intent viewActionIntent = new Intent(this, NotificationActionReceiver.class);
            viewActionIntent.setAction("VIEW_RIDE");
            viewActionIntent.putExtra("ride_id", rideId);
            viewIntent = PendingIntent.getBroadcast(
                    this,
                    rideId.hashCode(),
                    viewActionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        
        // Get sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        // Create notification with advanced features
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(body)
                .setBigContentTitle(title);
        
        // The small icon, color and category follow the type, and the large icon helper returns
        // null, so no large icon shows. setTimeoutAfter withdraws the notification after 30000 ms
        // if it is still shown, and auto-cancel removes it on tap.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getNotificationIcon(type))
                .setLargeIcon(getNotificationLargeIcon(type))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(getNotificationColor(type))
                .setCategory(getNotificationCategory(type))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setTimeoutAfter(30000); // 30 seconds timeout
        
        // Add action buttons for ride requests
        if ("ride_request".equals(type) && acceptIntent != null && rejectIntent != null && viewIntent != null) {
            // The null checks pass only when the branch above built all three intents, so a ride
            // request without ride_id shows no buttons.
            builder.addAction(R.drawable.ic_check, "Accept", acceptIntent)
                   .addAction(R.drawable.ic_close, "Reject", rejectIntent)
                   .addAction(R.drawable.ic_visibility, "View", viewIntent);
        }
        
        // Add expanded view for ride requests
        if ("ride_request".equals(type)) {
            // The default expanded text is replaced only when both addresses are present. Pickup
            // "Main St" and destination "Airport" give lines "From: Main St" and "To: Airport"
            // under a fixed title; otherwise the plain body stays.
            String pickupAddress = data.get("pickup_address");
            String destinationAddress = data.get("destination_address");
            
            if (pickupAddress != null && destinationAddress != null) {
                String expandedContent = "🚗 New Ride Request\n\n" +
                        "📍 From: " + pickupAddress + "\n" +
                        "🎯 To: " + destinationAddress + "\n\n" +
                        "Tap Accept to take this ride or Reject to decline.";
                
                NotificationCompat.BigTextStyle rideStyle = new NotificationCompat.BigTextStyle()
                        .bigText(expandedContent)
                        .setBigContentTitle("🚗 New Ride Request");
                builder.setStyle(rideStyle);
            }
        } else if ("ride_update".equals(type)) {
            // Add expanded view for ride updates
            String expandedContent = "📱 Ride Update\n\n" + body + "\n\nTap to view details.";
            // For ride_update and payment the body is always wrapped between a fixed header and a
            // tap hint: body "Driver arrived" becomes the header, a blank line, "Driver arrived",
            // a blank line, then "Tap to view details."
            NotificationCompat.BigTextStyle updateStyle = new NotificationCompat.BigTextStyle()
                    .bigText(expandedContent)
                    .setBigContentTitle("📱 Ride Update");
            builder.setStyle(updateStyle);
        } else if ("payment".equals(type)) {
            // Add expanded view for payment notifications
            String expandedContent = "💰 Payment Notification\n\n" + body + "\n\nTap to view payment details.";
            NotificationCompat.BigTextStyle paymentStyle = new NotificationCompat.BigTextStyle()
                    .bigText(expandedContent)
                    .setBigContentTitle("💰 Payment Update");
            builder.setStyle(paymentStyle);
        }
        
        // Get NotificationManager
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Display notification
        if (notificationManager != null) {
            // The time-derived ID makes each call post a new notification rather than update an
            // earlier one; a null system service means nothing is posted or logged.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
            Log.d(TAG, "Advanced notification displayed successfully ✅");
        }
    }
    
    /**
     * Get appropriate notification icon based on type
     */
    private int getNotificationIcon(String type) {
        // Any type other than the three known ones, including "general", gets ic_notification.
        switch (type) {
            case "ride_request":
                return R.drawable.ic_ride_request;
            case "ride_update":
                return R.drawable.ic_ride_update;
            case "payment":
                return R.drawable.ic_payment;
            default:
                return R.drawable.ic_notification;
        }
    }
    
    /**
     * Get appropriate notification icon based on type (static version)
     */
    private static int getNotificationIconStatic(String type) {
        // Same mapping as getNotificationIcon, kept static so the static path needs no instance; a
        // change to one must be repeated in the other.
        switch (type) {
            case "ride_request":
                return R.drawable.ic_ride_request;
            case "ride_update":
                return R.drawable.ic_ride_update;
            case "payment":
                return R.drawable.ic_payment;
            default:
                return R.drawable.ic_notification;
        }
    }
    
    /**
     * Get appropriate large notification icon based on type
     */
    private Bitmap getNotificationLargeIcon(String type) {
        // No large icon is set
        return null;
    }
    
    /**
     * Get appropriate large notification icon based on type (static version)
     */
    private static Bitmap getNotificationLargeIconStatic(String type) {
        // No large icon is set
        return null;
    }
    
    /**
     * Get notification color based on type
     */
    private int getNotificationColor(String type) {
        // parseColor reads six-digit #RRGGBB strings as opaque colors; unknown types get grey.
        switch (type) {
            case "ride_request":
                return Color.parseColor("#4CAF50"); // Green
            case "ride_update":
                return Color.parseColor("#2196F3"); // Blue
            case "payment":
                return Color.parseColor("#FF9800"); // Orange
            default:
                return Color.parseColor("#757575"); // Grey
        }
    }
    
    /**
     * Get notification color based on type (static version)
     */
    private static int getNotificationColorStatic(String type) {
        // Static copy of getNotificationColor; if only one changes, the two paths tint the same
        // type differently.
        switch (type) {
            case "ride_request":
                return Color.parseColor("#4CAF50"); // Green
            case "ride_update":
                return Color.parseColor("#2196F3"); // Blue
            case "payment":
                return Color.parseColor("#FF9800"); // Orange
            default:
                return Color.parseColor("#757575"); // Grey
        }
    }
    
    /**
     * Get notification category based on type
     */
    private String getNotificationCategory(String type) {
        // The category tells the system what kind of notification this is; unknown types fall back
        // to CATEGORY_MESSAGE.
        switch (type) {
            case "ride_request":
                return NotificationCompat.CATEGORY_TRANSPORT;
            case "ride_update":
                return NotificationCompat.CATEGORY_STATUS;
            case "payment":
                return NotificationCompat.CATEGORY_PROMO;
            default:
                return NotificationCompat.CATEGORY_MESSAGE;
        }
    }
    
    /**
     * Get notification category based on type (static version)
     */
    private static String getNotificationCategoryStatic(String type) {
        // Static copy of getNotificationCategory; keep both mappings in step.
        switch (type) {
            case "ride_request":
                return NotificationCompat.CATEGORY_TRANSPORT;
            case "ride_update":
                return NotificationCompat.CATEGORY_STATUS;
            case "payment":
                return NotificationCompat.CATEGORY_PROMO;
            default:
                return NotificationCompat.CATEGORY_MESSAGE;
        }
    }
    
    private void sendTokenToServer(String token) {
        // Only logs; the token is not sent anywhere
        Log.d(TAG, "Token should be sent to server");
    }
    
    /**
     * Registers the channel first and then builds the same notification from any Context. The tap
     * intent differs from showNotification: CLEAR_TOP only, no custom action, and ride_id and
     * passenger_id as separate extras instead of the ride_data_json string.
     */
    private static void showNotificationStatic(Context context, String title, String body, String type, Map<String, String> data) {
        // Create notification channel
        createNotificationChannelStatic(context);
        
        // Create intent for when notification is clicked
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notification_type", type);
        // An empty data map just omits these extras and, for ride requests, the action buttons and
        // the address view.
        if (data.containsKey("ride_id")) {
            intent.putExtra("ride_id", data.get("ride_id"));
        }
        if (data.containsKey("passenger_id")) {
            intent.putExtra("passenger_id", data.get("passenger_id"));
        }
        
        // Same time-derived request code and ONE_SHOT and IMMUTABLE flags as the instance path.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                (int) System.currentTimeMillis(),
                intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
        );
        
        // Add action buttons for ride requests
        PendingIntent acceptIntent = null;
        PendingIntent rejectIntent = null;
        PendingIntent viewIntent = null;
        
        // The three buttons share the ride id's hash as request code but differ in action, so they
        // stay separate PendingIntents.
        if ("ride_request".equals(type) && data.containsKey("ride_id")) {
            String rideId = data.get("ride_id");
            
            // Accept action
            Intent acceptActionIntent = new Intent(context, NotificationActionReceiver.class);
            acceptActionIntent.setAction("ACCEPT_RIDE");
            acceptActionIntent.putExtra("ride_id", rideId);
            acceptIntent = PendingIntent.getBroadcast(
                    context,
                    rideId.hashCode(),
                    acceptActionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // Reject action
            Intent rejectActionIntent = new Intent(context, NotificationActionReceiver.class);
            rejectActionIntent.setAction("REJECT_RIDE");
            rejectActionIntent.putExtra("ride_id", rideId);
            rejectIntent = PendingIntent.getBroadcast(
                    context,
                    rideId.hashCode(),
                    rejectActionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
            
            // View details action (opens the app)
            Intent viewActionIntent = new Intent(context, NotificationActionReceiver.class);
            viewActionIntent.setAction("VIEW_RIDE");
            viewActionIntent.putExtra("ride_id", rideId);
            viewIntent = PendingIntent.getBroadcast(
                    context,
                    rideId.hashCode(),
                    viewActionIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE
            );
        }
        
        // Get sound
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        
        // Create notification with advanced features
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle()
                .bigText(body)
                .setBigContentTitle(title);
        
        // Mirrors the instance builder but uses the static helpers; styling changes must be made
        // in both places.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(getNotificationIconStatic(type))
                .setLargeIcon(getNotificationLargeIconStatic(type))
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(bigTextStyle)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setDefaults(NotificationCompat.DEFAULT_ALL)
                .setColor(getNotificationColorStatic(type))
                .setCategory(getNotificationCategoryStatic(type))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setTimeoutAfter(30000); // 30 seconds timeout
        
        // Add action buttons for ride requests
        if ("ride_request".equals(type) && acceptIntent != null && rejectIntent != null && viewIntent != null) {
            builder.addAction(R.drawable.ic_check, "Accept", acceptIntent)
                   .addAction(R.drawable.ic_close, "Reject", rejectIntent)
                   .addAction(R.drawable.ic_visibility, "View", viewIntent);
        }
        
        // Add expanded view for ride requests
        if ("ride_request".equals(type)) {
            String pickupAddress = data.get("pickup_address");
            String destinationAddress = data.get("destination_address");
            
            if (pickupAddress != null && destinationAddress != null) {
                String expandedContent = "🚗 New Ride Request\n\n" +
                        "📍 From: " + pickupAddress + "\n" +
                        "🎯 To: " + destinationAddress + "\n\n" +
                        "Tap Accept to take this ride or Reject to decline.";
                
                NotificationCompat.BigTextStyle rideStyle = new NotificationCompat.BigTextStyle()
                        .bigText(expandedContent)
                        .setBigContentTitle("🚗 New Ride Request");
                builder.setStyle(rideStyle);
            }
        } else if ("ride_update".equals(type)) {
            // Add expanded view for ride updates
            String expandedContent = "📱 Ride Update\n\n" + body + "\n\nTap to view details.";
            NotificationCompat.BigTextStyle updateStyle = new NotificationCompat.BigTextStyle()
                    .bigText(expandedContent)
                    .setBigContentTitle("📱 Ride Update");
            builder.setStyle(updateStyle);
        } else if ("payment".equals(type)) {
            // Add expanded view for payment notifications
            String expandedContent = "💰 Payment Notification\n\n" + body + "\n\nTap to view payment details.";
            NotificationCompat.BigTextStyle paymentStyle = new NotificationCompat.BigTextStyle()
                    .bigText(expandedContent)
                    .setBigContentTitle("💰 Payment Update");
            builder.setStyle(paymentStyle);
        }
        
        // Get NotificationManager
        android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Display notification
        if (notificationManager != null) {
            // Each call posts under a new time-derived ID, as in the instance path.
            notificationManager.notify((int) System.currentTimeMillis(), builder.build());
            Log.d(TAG, "Advanced notification displayed successfully ✅");
        }
    }
    
    private static void createNotificationChannelStatic(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    CHANNEL_NAME,
                    android.app.NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription(CHANNEL_DESCRIPTION);
            channel.enableLights(true);
            channel.setLightColor(Color.BLUE);
            channel.enableVibration(true);
            // No initial wait, vibrate 1000 ms, pause 500 ms, vibrate 1000 ms.
            channel.setVibrationPattern(new long[]{0, 1000, 500, 1000});
            
            android.app.NotificationManager notificationManager = (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }
    }
}
