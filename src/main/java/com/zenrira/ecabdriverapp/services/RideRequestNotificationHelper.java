package com.zenrira.ecabdriverapp.services;

import android.app.Notification;
import android.content.Context;
import android.media.Ringtone;
import android.os.Vibrator;
import android.service.notification.StatusBarNotification;

/**
 * Silences and removes the ride-request alert once the driver has acted on it or the passenger
 * has cancelled: its ringtone, its vibration and its system notification (posted by
 * ECABFirebaseMessagingService in the transport category).
 */
public final class RideRequestNotificationHelper {

    /**
     * Static so any screen or service can stop the alert the request sheet started. Every access
     * to these fields holds the class lock.
     */
    private static Ringtone ringtone;
    private static Vibrator vibrator;

    private RideRequestNotificationHelper() {
    }

    /** The request sheet's ringing and vibration, for the stop calls below. */
    public static synchronized void setAlerts(Ringtone playing, Vibrator vibrating) {
        ringtone = playing;
        vibrator = vibrating;
    }

    public static synchronized void stopRingtone() {
        // Cleared even when not playing, so a repeated stop call does nothing.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        ringtone = null;
    }

    public static synchronized void stopVibration() {
        if (vibrator != null) {
            vibrator.cancel();
        }
        vibrator = null;
    }

    /**
     * Not synchronized, because it touches neither shared field.
     */
    public static void dismissNotification(Context context) {
        android.app.NotificationManager manager =
                (android.app.NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        // Cancels every active notification of this app in the transport category, not just one
        // request's.
        for (StatusBarNotification sbn : manager.getActiveNotifications()) {
            if (Notification.CATEGORY_TRANSPORT.equals(sbn.getNotification().category)) {
                manager.cancel(sbn.getTag(), sbn.getId());
            }
        }
    }
}
