/*
 * Keeps a process-wide list of in-app notifications and turns each one into a banner near the top
 * of the screen. General notifications go through showToastNotification, which builds, colors and
 * shows a custom-view Toast entirely inside a main-looper post, so any thread may call it. Ride
 * requests and payments are inflated and wired on the caller's thread, then passed to
 * showNotificationWithAnimation. On the main looper, that method attaches them to the content of
 * the activity recorded by trackActivities, or falls back to a Toast when none is recorded. Taps
 * either log the driver's choice or start MainActivity with an action extra and the notification's
 * JSON as text.
 */
package com.zenrira.ecabdriverapp.services;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrira.ecabdriverapp.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Process-wide holder of in-app notifications; every show method records the notification in an
 * in-memory list and then renders it at the top of the screen: ride requests and payments in the
 * resumed activity's window, the others (and those two while none is resumed) as a custom-view Toast.
 */
public class NotificationManager {
    
    /**
     * Created on the first getInstance call and kept for the life of the process; contexts passed
     * to later calls are ignored.
     */
    private static NotificationManager instance;
    /**
     * Application context, used for inflating, resources, toasts and starting activities; because
     * it is not an activity, every startActivity call here adds FLAG_ACTIVITY_NEW_TASK.
     */
    private Context context;
    /**
     * Grows only through the three show methods and shrinks only through clearNotifications or
     * removeNotification, so it has no size limit of its own.
     */
    private List<InAppNotification> notifications = new ArrayList<>();
    // The activity the driver sees, whose window takes the taps that a toast's window does not.
    private static Activity resumed;
    
    /**
     * Called by the Application at start, so ride requests and payments can show in the resumed
     * activity; a new Application has none resumed yet.
     */
    public static void trackActivities(Application app) {
        resumed = null;
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityResumed(Activity activity) { resumed = activity; }
            // Clearing only when the paused activity is the recorded one keeps a late pause of an
            // older activity from wiping out the reference that the next activity's resume has
            // just set.
            @Override public void onActivityPaused(Activity activity) { if (resumed == activity) resumed = null; }
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
    }
    
    private NotificationManager(Context context) {
        // Keeping the application context rather than the caller's one stops the long-lived
        // singleton from holding on to an activity.
        this.context = context.getApplicationContext();
    }
    
    /**
     * Synchronized so that two threads calling it for the first time at once cannot each build
     * their own instance.
     */
    public static synchronized NotificationManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationManager(context);
        }
        return instance;
    }
    
    /**
     * Goes through the toast path with no ride or payment data, so even with type "ride_request"
     * the ride fields and buttons keep their layout state and get no listeners.
     */
    public void showInAppNotification(String title, String message, String type) {
        InAppNotification notification = new InAppNotification(title, message, type);
        notifications.add(notification);
        showToastNotification(notification);
    }
    
    /**
     * A null rideData still shows the title and message, but the buttons are then not wired and a
     * body tap starts nothing, because openRideRequestDetails needs ride data.
     */
    public void showRideRequestNotification(String title, String message, JSONObject rideData) {
        InAppNotification notification = new InAppNotification(title, message, "ride_request");
        notification.setRideData(rideData);
        notifications.add(notification);
        showPremiumRideRequestNotification(notification);
    }
    
    /**
     * paymentData is not drawn on screen; it is only sent to MainActivity when the body is tapped,
     * and a null value makes that tap start nothing.
     */
    public void showPaymentNotification(String title, String message, JSONObject paymentData) {
        InAppNotification notification = new InAppNotification(title, message, "payment");
        notification.setPaymentData(paymentData);
        notifications.add(notification);
        showPremiumPaymentNotification(notification);
    }
    
    private void showPremiumRideRequestNotification(InAppNotification notification) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with a null parent drops the layout parameters of the XML root;
        // showNotificationWithAnimation supplies new ones when it adds the view to an activity.
        View notificationLayout = inflater.inflate(R.layout.custom_notification_toast, null);
        
        // Set notification data
        TextView title = notificationLayout.findViewById(R.id.notification_title);
        TextView message = notificationLayout.findViewById(R.id.notification_message);
        TextView time = notificationLayout.findViewById(R.id.notification_time);
        ImageView icon = notificationLayout.findViewById(R.id.notification_icon);
        LinearLayout rideRequestContent = notificationLayout.findViewById(R.id.ride_request_content);
        LinearLayout actionsLayout = notificationLayout.findViewById(R.id.notification_actions);
        Button acceptBtn = notificationLayout.findViewById(R.id.btn_accept);
        Button rejectBtn = notificationLayout.findViewById(R.id.btn_reject);
        
        title.setText(notification.getTitle());
        message.setText(notification.getMessage());
        time.setText("Just now");
        // The type is always "ride_request" here, so getNotificationIcon returns ic_ride_request.
        icon.setImageResource(getNotificationIcon(notification.getType()));
        
        // Show ride request specific content
        if (notification.getRideData() != null) {
            // These sections are made visible only on this branch; without ride data they keep
            // whatever visibility the layout declares.
            rideRequestContent.setVisibility(View.VISIBLE);
            actionsLayout.setVisibility(View.VISIBLE);
            
            try {
                TextView pickupAddress = notificationLayout.findViewById(R.id.pickup_address);
                TextView destinationAddress = notificationLayout.findViewById(R.id.destination_address);
                TextView passengerName = notificationLayout.findViewById(R.id.passenger_name);
                
                // optString falls back to the given default when a key is missing, so ride data of
                // just {"pickup_address":"Station Rd"} reads "Pickup: Station Rd" and
                // "Destination: Unknown destination".
                pickupAddress.setText("Pickup: " + notification.getRideData().optString("pickup_address", "Unknown location"));
                destinationAddress.setText("Destination: " + notification.getRideData().optString("destination_address", "Unknown destination"));
                passengerName.setText(notification.getRideData().optString("passenger_name", "Unknown passenger"));
                
                // Set up action buttons
                acceptBtn.setOnClickListener(v -> {
                    handleRideRequestAction(notification, "accept");
                    // Hiding only animates and sets the view GONE; the Toast or the view stays
                    // until its own duration ends.
                    hideNotification(notificationLayout);
                });
                
                rejectBtn.setOnClickListener(v -> {
                    handleRideRequestAction(notification, "reject");
                    hideNotification(notificationLayout);
                });
            } catch (Exception e) {
                // An exception here, for example from a view id the layout lacks, leaves the later
                // fields and the buttons unset, yet the body listener below is still set and the
                // notification still shows.
                e.printStackTrace();
            }
        }
        
        // Set click listener for notification body
        notificationLayout.setOnClickListener(v -> {
            // The accept and reject buttons consume their own taps, so this listener handles taps
            // on the rest of the banner.
            openRideRequestDetails(notification);
            hideNotification(notificationLayout);
        });
        
        // Show notification with animation
        showNotificationWithAnimation(notificationLayout);
    }
    
    /**
     * Shares the ride-request layout but fills only the title, message, time and icon; the ride
     * section and buttons keep their layout visibility and get no listeners.
     */
    private void showPremiumPaymentNotification(InAppNotification notification) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View notificationLayout = inflater.inflate(R.layout.custom_notification_toast, null);
        
        // Set notification data
        TextView title = notificationLayout.findViewById(R.id.notification_title);
        TextView message = notificationLayout.findViewById(R.id.notification_message);
        TextView time = notificationLayout.findViewById(R.id.notification_time);
        ImageView icon = notificationLayout.findViewById(R.id.notification_icon);
        
        title.setText(notification.getTitle());
        message.setText(notification.getMessage());
        time.setText("Just now");
        icon.setImageResource(getNotificationIcon(notification.getType()));
        
        // Set click listener for notification body
        notificationLayout.setOnClickListener(v -> {
            openPaymentDetails(notification);
            hideNotification(notificationLayout);
        });
        
        // Show notification with animation
        showNotificationWithAnimation(notificationLayout);
    }
    
    /**
     * Inflation, binding and showing all happen inside the posted runnable, so callers on
     * background threads are served the same way as the main thread.
     */
    private void showToastNotification(InAppNotification notification) {
        // Show a toast-like notification for general notifications
        // Use Handler to ensure UI operations run on main thread
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            LayoutInflater inflater = LayoutInflater.from(context);
            View notificationLayout = inflater.inflate(R.layout.custom_notification_toast, null);
            
            ImageView icon = notificationLayout.findViewById(R.id.notification_icon);
            TextView title = notificationLayout.findViewById(R.id.notification_title);
            TextView message = notificationLayout.findViewById(R.id.notification_message);
            TextView time = notificationLayout.findViewById(R.id.notification_time);
            
            title.setText(notification.getTitle());
            message.setText(notification.getMessage());
            time.setText("Just now");
            
            // Get the content layouts
            LinearLayout rideRequestContent = notificationLayout.findViewById(R.id.ride_request_content);
            LinearLayout notificationActions = notificationLayout.findViewById(R.id.notification_actions);
            
            // Set icon and color based on type
            int color;
            // The type picks the icon and the tint for the icon container; a null type makes this
            // String switch throw NullPointerException on the main thread.
            switch (notification.getType()) {
                case "ride_request":
                    icon.setImageResource(R.drawable.ic_ride_request);
                    color = context.getResources().getColor(R.color.success_green);
                    
                    // Show ride request specific content
                    if (notification.getRideData() != null) {
                        try {
                            rideRequestContent.setVisibility(View.VISIBLE);
                            notificationActions.setVisibility(View.VISIBLE);
                            
                            TextView pickupAddress = notificationLayout.findViewById(R.id.pickup_address);
                            TextView destinationAddress = notificationLayout.findViewById(R.id.destination_address);
                            TextView passengerName = notificationLayout.findViewById(R.id.passenger_name);
                            
                            // Unlike the ride-request builder, these texts get no "Pickup:" or
                            // "Destination:" prefix and use shorter defaults.
                            String pickup = notification.getRideData().optString("pickup_address", "Pickup location");
                            String destination = notification.getRideData().optString("destination_address", "Destination");
                            String passenger = notification.getRideData().optString("passenger_name", "Passenger");
                            // optDouble returns 0.0 when fare is missing or not a number, which
                            // shows as "ETB 0.00"; a fare of 125.5 becomes "ETB 125.50", with the
                            // decimal separator of the default locale.
                            double fare = notification.getRideData().optDouble("fare", 0.0);
                            
                            pickupAddress.setText(pickup);
                            destinationAddress.setText(destination);
                            passengerName.setText(passenger);
                            
                            TextView fareAmount = notificationLayout.findViewById(R.id.fare_amount);
                            // The fare view is looked up optionally, so a layout without
                            // fare_amount simply shows no fare.
                            if (fareAmount != null) {
                                fareAmount.setText(String.format("ETB %.2f", fare));
                            }
                            
                            // Set up action button click listeners
                            Button btnAccept = notificationLayout.findViewById(R.id.btn_accept);
                            Button btnReject = notificationLayout.findViewById(R.id.btn_reject);
                            
                            btnAccept.setOnClickListener(v -> {
                                handleRideRequestAction(notification, "accept");
                                
                                // Navigate to main app to complete ride acceptance
                                Intent intent = new Intent(context, com.zenrira.ecabdriverapp.MainActivity.class);
                                intent.putExtra("action", "accept_ride");
                                // optInt yields 0 when ride_id is absent or not numeric, so the
                                // extra is then the string "0"; a ride_id of 42 gives "42".
                                intent.putExtra("ride_id", String.valueOf(notification.getRideData().optInt("ride_id")));
                                // Needed because the context is the application context, not an
                                // activity.
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                            });
                            
                            btnReject.setOnClickListener(v -> {
                                handleRideRequestAction(notification, "reject");
                            });
                            
                        } catch (Exception e) {
                            android.util.Log.e("NotificationManager", "Error setting up ride request notification", e);
                        }
                    }
                    break;
                case "ride_update":
                    icon.setImageResource(R.drawable.ic_ride_update);
                    color = context.getResources().getColor(R.color.complementary_blue);
                    break;
                case "payment":
                    icon.setImageResource(R.drawable.ic_payment);
                    color = context.getResources().getColor(R.color.warning_amber);
                    break;
                case "admin":
                    icon.setImageResource(R.drawable.ic_notification);
                    color = context.getResources().getColor(R.color.primary_orange);
                    break;
                default:
                    icon.setImageResource(R.drawable.ic_notification);
                    color = context.getResources().getColor(R.color.text_secondary);
                    break;
            }
            
            // Set colors
            View iconContainer = notificationLayout.findViewById(R.id.notification_icon_container);
            // Either the container or its background may be missing, and in that case the computed
            // color goes unused.
            if (iconContainer != null && iconContainer.getBackground() != null) {
                iconContainer.getBackground().setTint(color);
            }
            
            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(notificationLayout);
            
            // Add animation
            Animation slideIn = AnimationUtils.loadAnimation(context, android.R.anim.slide_in_left);
            slideIn.setDuration(300);
            notificationLayout.startAnimation(slideIn);
            
            // The 50-pixel offset from the top matches the topMargin used by the in-activity path.
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            toast.show();
        });
    }
    
    public List<InAppNotification> getNotifications() {
        // The copy shields the stored list from additions or removals by callers, but the
        // InAppNotification objects in it are the same ones, and their setters still act on them.
        return new ArrayList<>(notifications);
    }
    
    public void clearNotifications() {
        notifications.clear();
    }
    
    public void removeNotification(InAppNotification notification) {
        // InAppNotification does not override equals, so only the very object that was added, and
        // only its first occurrence, is removed.
        notifications.remove(notification);
    }
    
    /**
     * Only logs the choice: "accept" on ride data {"ride_id":42} logs "Ride accepted for ride ID:
     * 42", and a missing ride_id logs 0. Nothing is sent anywhere, and nothing happens without
     * ride data.
     */
    private void handleRideRequestAction(InAppNotification notification, String action) {
        try {
            if (notification.getRideData() != null) {
                int rideId = notification.getRideData().optInt("ride_id", 0);
                
                // Log the action
                android.util.Log.d("NotificationManager", "Ride " + action + "ed for ride ID: " + rideId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * MainActivity gets the ride JSON as a string under "ride_data" and must parse it itself;
     * CLEAR_TOP brings an existing MainActivity in the task forward by clearing the activities
     * above it.
     */
    private void openRideRequestDetails(InAppNotification notification) {
        try {
            if (notification.getRideData() != null) {
                // Navigate to main activity with ride details
                Intent intent = new Intent(context, com.zenrira.ecabdriverapp.MainActivity.class);
                intent.putExtra("action", "show_ride_request");
                intent.putExtra("ride_data", notification.getRideData().toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Follows the same route as openRideRequestDetails, with action "show_payment_details" and the
     * payment JSON text under "payment_data".
     */
    private void openPaymentDetails(InAppNotification notification) {
        try {
            if (notification.getPaymentData() != null) {
                // Navigate to main activity with payment details
                Intent intent = new Intent(context, com.zenrira.ecabdriverapp.MainActivity.class);
                intent.putExtra("action", "show_payment_details");
                intent.putExtra("payment_data", notification.getPaymentData().toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The view may already have been inflated and wired on another thread; only the showing is
     * moved to the main looper.
     */
    private void showNotificationWithAnimation(View notificationLayout) {
        // Use Handler to ensure UI operations run on main thread
        new android.os.Handler(android.os.Looper.getMainLooper()).post(() -> {
            // A toast's window takes no touches, so the buttons and body only work on top of the
            // resumed activity's content; there it stays as long as a long toast would.
            Activity activity = resumed;
            // When no activity is recorded, either because none is in front or because
            // trackActivities was never called, the view goes to the toast path below.
            if (activity != null) {
                ViewGroup content = activity.findViewById(android.R.id.content);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                params.topMargin = 50;
                // Each show call inflates a fresh view, which matters because adding a view that
                // already has a parent throws IllegalStateException.
                content.addView(notificationLayout, params);
                notificationLayout.startAnimation(AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top));
                // The removal is posted on the view itself and happens whether or not a tap has
                // already hidden the view.
                notificationLayout.postDelayed(() -> content.removeView(notificationLayout), 3500);
                return;
            }
            // On this path the banner lasts Toast.LENGTH_LONG and is never removed early.
            Toast toast = new Toast(context);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(notificationLayout);
            
            // Add slide animation
            Animation slideIn = AnimationUtils.loadAnimation(context, R.anim.slide_in_from_top);
            notificationLayout.startAnimation(slideIn);
            
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 50);
            toast.show();
        });
    }
    
    /**
     * Called only from click listeners, so it runs on the main thread; the slide-out animation is
     * started and the view is set GONE in the same step.
     */
    private void hideNotification(View notificationLayout) {
        Animation slideOut = AnimationUtils.loadAnimation(context, R.anim.slide_out_to_top);
        notificationLayout.startAnimation(slideOut);
        notificationLayout.setVisibility(View.GONE);
    }
    
    /**
     * Makes the same icon choice as the switch in showToastNotification, without the color;
     * "admin" and unknown types share ic_notification, and a null type throws
     * NullPointerException.
     */
    private int getNotificationIcon(String type) {
        switch (type) {
            case "ride_request":
                return R.drawable.ic_ride_request;
            case "ride_update":
                return R.drawable.ic_ride_update;
            case "payment":
                return R.drawable.ic_payment;
            case "admin":
                return R.drawable.ic_notification;
            default:
                return R.drawable.ic_notification;
        }
    }
    
    /**
     * Plain holder built by the show methods; ride or payment data is attached after construction
     * but before rendering. It has no equals or hashCode override, so list operations compare by
     * identity.
     */
    public static class InAppNotification {
        private String title;
        private String message;
        private String type;
        private long timestamp;
        private JSONObject rideData;
        private JSONObject paymentData;
        
        public InAppNotification(String title, String message, String type) {
            this.title = title;
            this.message = message;
            this.type = type;
            // Wall-clock creation time in milliseconds; the banners show the fixed text "Just now"
            // instead.
            this.timestamp = System.currentTimeMillis();
        }
        
        public String getTitle() { return title; }
        public String getMessage() { return message; }
        public String getType() { return type; }
        public long getTimestamp() { return timestamp; }
        public JSONObject getRideData() { return rideData; }
        public JSONObject getPaymentData() { return paymentData; }
        
        public void setRideData(JSONObject rideData) { this.rideData = rideData; }
        public void setPaymentData(JSONObject paymentData) { this.paymentData = paymentData; }
    }
}
