/*
 * Receives the broadcasts from ride-request notification buttons and acts on each by its intent
 * action. Accept and reject go, with the ride id, to ECABBackgroundService, started as a
 * foreground service on Android O and later. View stops the ride ringtone and vibration through
 * RideRequestNotificationHelper and opens MainActivity on the ride. Call-passenger only shows a
 * toast, and unmatched actions are ignored.
 */
package com.zenrira.ecabdriverapp.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.zenrira.ecabdriverapp.MainActivity;

public class NotificationActionReceiver extends BroadcastReceiver {
    private static final String TAG = "NotificationActionReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String rideId = intent.getStringExtra("ride_id");

        Log.d(TAG, "Action received: " + action + ", Ride ID: " + rideId);

        // These strings must match exactly the actions set on the button intents built by
        // ECABFirebaseMessagingService.
        switch (action) {
            case "ACCEPT_RIDE":
            case "REJECT_RIDE":
                // Delegate to background service
                delegateToService(context, intent);
                break;
            case "VIEW_RIDE":
                handleViewRide(context, rideId);
                break;
            case "CALL_PASSENGER":
                handleCallPassenger(context, rideId);
                break;
        }
    }

    private void delegateToService(Context context, Intent intent) {
        // Only the action and ride_id carry over; other extras of the incoming intent are dropped.
        Intent serviceIntent = new Intent(context, ECABBackgroundService.class);
        serviceIntent.setAction(intent.getAction());
        serviceIntent.putExtra("ride_id", intent.getStringExtra("ride_id"));
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon after, or the system stops
            // it.
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }


    private void handleViewRide(Context context, String rideId) {
        Log.d(TAG, "Viewing ride: " + rideId);
        
        // Stop ringtone and vibration
        RideRequestNotificationHelper.stopRingtone();
        RideRequestNotificationHelper.stopVibration();
        
        // Open the app and navigate to ride details
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction("com.zenrira.ecabdriverapp.ACTION_NOTIFICATION_CLICK");
        intent.putExtra("notification_type", "ride_request");
        intent.putExtra("ride_id", rideId);
        // NEW_TASK is required because a receiver's Context is not an activity; the action and
        // extras match the notification tap intent, so MainActivity handles both alike.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    private void handleCallPassenger(Context context, String rideId) {
        Log.d(TAG, "Calling passenger for ride: " + rideId);
        
        Toast.makeText(context, "Calling passenger for ride #" + rideId, Toast.LENGTH_LONG).show();
    }
}
