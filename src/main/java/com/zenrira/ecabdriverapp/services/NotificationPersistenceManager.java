/*
 * Stores notification delivery state in one private SharedPreferences file: a queue of pending
 * notifications, a history capped at 100 entries, the online flag and a last-sync time.
 * saveNotification appends to the queue with retry_count 0, incrementRetryCount bumps matching
 * entries, and getPendingNotificationsForRetry returns those still under the retry limit.
 * markNotificationDelivered moves matches into history, and clearOldNotifications drops entries
 * older than a day from both lists. A match means the same type and equal string values for every
 * key of the caller's map. Each change reads the whole JSON array, rebuilds it and writes it back
 * with apply.
 */
package com.zenrira.ecabdriverapp.services;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * NotificationPersistenceManager - Handles persistent storage of notification service settings and data
 */
public class NotificationPersistenceManager {
    private static final String TAG = "NotificationPersistence";
    
    private static final String PREFS_NAME = "ecab_notification_prefs";
    /**
     * Holds a boolean; the pending and history keys hold JSON array text, and the sync key holds a
     * millisecond timestamp.
     */
    private static final String KEY_SERVICE_STATE = "service_state";
    private static final String KEY_NOTIFICATION_HISTORY = "notification_history";
    private static final String KEY_PENDING_NOTIFICATIONS = "pending_notifications";
    private static final String KEY_LAST_SYNC_TIME = "last_sync_time";
    private static final String KEY_RETRY_COUNT = "retry_count";
    
    /**
     * addToHistory keeps at most this many entries, newest first.
     */
    private static final int MAX_HISTORY_SIZE = 100;
    /**
     * Entries whose retry_count has reached 3 are no longer returned for retry, but they stay
     * stored until clearOldNotifications drops them a day after they were saved.
     */
    private static final int MAX_RETRY_ATTEMPTS = 3;
    private static final long SYNC_INTERVAL = 300000; // 5 minutes
    
    private Context context;
    private SharedPreferences preferences;
    
    public NotificationPersistenceManager(Context context) {
        this.context = context.getApplicationContext();
        // Opened by name through the given context, so every instance reads and writes the same
        // file.
        this.preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        Log.d(TAG, "NotificationPersistenceManager initialized");
    }
    
    /**
     * Save service state (online/offline)
     */
    public void saveServiceState(boolean isOnline) {
        // This is the only place the last-sync time is written, so isSyncNeeded measures the time
        // since the last online/offline change.
        preferences.edit()
                .putBoolean(KEY_SERVICE_STATE, isOnline)
                .putLong(KEY_LAST_SYNC_TIME, System.currentTimeMillis())
                .apply();
        
        Log.d(TAG, "Service state saved: " + (isOnline ? "ONLINE" : "OFFLINE"));
    }
    
    /**
     * Get saved service state
     */
    public boolean getServiceState() {
        // Returns false when nothing has been saved yet or after clearAllData.
        return preferences.getBoolean(KEY_SERVICE_STATE, false);
    }
    
    /**
     * Save notification for retry if not delivered
     */
    public void saveNotification(String notificationType, Map<String, String> data) {
        // Appends without checking for an equal entry, so saving the same type and data twice
        // stores two entries, and later matches act on both.
        try {
            JSONArray pendingNotifications = getPendingNotifications();
            
            JSONObject notification = new JSONObject();
            notification.put("type", notificationType);
            notification.put("timestamp", System.currentTimeMillis());
            notification.put("retry_count", 0);
            // The map becomes a nested JSON object; isDataMatch and the readers later compare and
            // read its values as strings.
            notification.put("data", new JSONObject(data));
            
            pendingNotifications.put(notification);
            
            preferences.edit()
                    .putString(KEY_PENDING_NOTIFICATIONS, pendingNotifications.toString())
                    .apply();
            
            Log.d(TAG, "Notification saved for retry: " + notificationType);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error saving notification: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get pending notifications for retry
     */
    public List<NotificationData> getPendingNotificationsForRetry() {
        List<NotificationData> retryList = new ArrayList<>();
        
        try {
            JSONArray pendingNotifications = getPendingNotifications();
            
            for (int i = 0; i < pendingNotifications.length(); i++) {
                JSONObject notification = pendingNotifications.getJSONObject(i);
                
                // getInt throws when an entry lacks retry_count; the catch is outside the loop, so
                // the entries gathered before it are returned and the rest are skipped.
                int retryCount = notification.getInt("retry_count");
                if (retryCount < MAX_RETRY_ATTEMPTS) {
                    String type = notification.getString("type");
                    JSONObject dataObj = notification.getJSONObject("data");
                    
                    Map<String, String> data = new HashMap<>();
                    JSONArray keys = dataObj.names();
                    if (keys != null) {
                        for (int j = 0; j < keys.length(); j++) {
                            String key = keys.getString(j);
                            // getString turns non-string JSON values into their text, so every
                            // value in the map is a String.
                            data.put(key, dataObj.getString(key));
                        }
                    }
                    
                    NotificationData notificationData = new NotificationData(type, data, retryCount);
                    retryList.add(notificationData);
                }
            }
            
        } catch (JSONException e) {
            Log.e(TAG, "Error getting pending notifications: " + e.getMessage(), e);
        }
        
        return retryList;
    }
    
    /**
     * Mark notification as successfully delivered
     */
    public void markNotificationDelivered(String notificationType, Map<String, String> data) {
        // Every matching entry is removed and copied to history, not just the first; with an empty
        // map, every pending entry of that type matches. The queue is written only after the whole
        // loop, so an exception leaves the stored queue as it was.
        try {
            JSONArray pendingNotifications = getPendingNotifications();
            JSONArray updatedNotifications = new JSONArray();
            
            for (int i = 0; i < pendingNotifications.length(); i++) {
                JSONObject notification = pendingNotifications.getJSONObject(i);
                
                // Check if this notification matches (by type and data)
                String notificationTypeStr = notification.getString("type");
                JSONObject notificationData = notification.getJSONObject("data");
                
                boolean isMatch = notificationTypeStr.equals(notificationType) && 
                                isDataMatch(notificationData, data);
                
                if (!isMatch) {
                    updatedNotifications.put(notification);
                } else {
                    // Add to history as delivered
                    addToHistory(notification);
                }
            }
            
            preferences.edit()
                    .putString(KEY_PENDING_NOTIFICATIONS, updatedNotifications.toString())
                    .apply();
            
            Log.d(TAG, "Notification marked as delivered: " + notificationType);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error marking notification as delivered: " + e.getMessage(), e);
        }
    }
    
    /**
     * Increment retry count for a notification
     */
    public void incrementRetryCount(String notificationType, Map<String, String> data) {
        // Non-matching entries are copied unchanged and order is kept; an entry at retry_count 2
        // goes to 3 and is then skipped by getPendingNotificationsForRetry.
        try {
            JSONArray pendingNotifications = getPendingNotifications();
            JSONArray updatedNotifications = new JSONArray();
            
            for (int i = 0; i < pendingNotifications.length(); i++) {
                JSONObject notification = pendingNotifications.getJSONObject(i);
                
                String notificationTypeStr = notification.getString("type");
                JSONObject notificationData = notification.getJSONObject("data");
                
                boolean isMatch = notificationTypeStr.equals(notificationType) && 
                                isDataMatch(notificationData, data);
                
                if (isMatch) {
                    int retryCount = notification.getInt("retry_count");
                    notification.put("retry_count", retryCount + 1);
                    notification.put("last_retry_time", System.currentTimeMillis());
                }
                
                updatedNotifications.put(notification);
            }
            
            preferences.edit()
                    .putString(KEY_PENDING_NOTIFICATIONS, updatedNotifications.toString())
                    .apply();
            
            Log.d(TAG, "Retry count incremented for: " + notificationType);
            
        } catch (JSONException e) {
            Log.e(TAG, "Error incrementing retry count: " + e.getMessage(), e);
        }
    }
    
    /**
     * Add notification to history
     */
    private void addToHistory(JSONObject notification) {
        // The new entry goes first and at most MAX_HISTORY_SIZE - 1 older ones follow: with 100
        // stored, 99 are copied and the oldest is dropped, keeping the total at 100; with 5
        // stored, all 5 follow.
        try {
            JSONArray history = getNotificationHistoryArray();
            JSONArray updatedHistory = new JSONArray();
            
            // Add new notification to beginning
            updatedHistory.put(notification);
            
            // Add existing notifications (maintain max size)
            for (int i = 0; i < Math.min(history.length(), MAX_HISTORY_SIZE - 1); i++) {
                updatedHistory.put(history.get(i));
            }
            
            preferences.edit()
                    .putString(KEY_NOTIFICATION_HISTORY, updatedHistory.toString())
                    .apply();
            
        } catch (JSONException e) {
            Log.e(TAG, "Error adding to history: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get notification history
     */
    public List<NotificationData> getNotificationHistory() {
        // Results are newest first and always carry retryCount 0, because the stored retry_count
        // is not read here.
        List<NotificationData> history = new ArrayList<>();
        
        try {
            JSONArray historyArray = getNotificationHistoryArray();
            
            for (int i = 0; i < historyArray.length(); i++) {
                JSONObject notification = historyArray.getJSONObject(i);
                
                String type = notification.getString("type");
                JSONObject dataObj = notification.getJSONObject("data");
                
                Map<String, String> data = new HashMap<>();
                JSONArray keys = dataObj.names();
                if (keys != null) {
                    for (int j = 0; j < keys.length(); j++) {
                        String key = keys.getString(j);
                        data.put(key, dataObj.getString(key));
                    }
                }
                
                NotificationData notificationData = new NotificationData(type, data, 0);
                history.add(notificationData);
            }
            
        } catch (JSONException e) {
            Log.e(TAG, "Error getting notification history: " + e.getMessage(), e);
        }
        
        return history;
    }
    
    /**
     * Clear old notifications (older than 24 hours)
     */
    public void clearOldNotifications() {
        try {
            // 24*60*60*1000 is 86,400,000 ms, which fits in an int before being subtracted as a
            // long; because the test below is strict, an entry saved exactly at the cutoff is
            // dropped too.
            long cutoffTime = System.currentTimeMillis() - (24 * 60 * 60 * 1000); // 24 hours ago
            
            // Clear old pending notifications
            JSONArray pendingNotifications = getPendingNotifications();
            JSONArray updatedPending = new JSONArray();
            
            for (int i = 0; i < pendingNotifications.length(); i++) {
                JSONObject notification = pendingNotifications.getJSONObject(i);
                long timestamp = notification.getLong("timestamp");
                
                if (timestamp > cutoffTime) {
                    updatedPending.put(notification);
                }
            }
            
            // The pending list is written before the history is read, so a parse error in the
            // history still leaves the pending list pruned.
            preferences.edit()
                    .putString(KEY_PENDING_NOTIFICATIONS, updatedPending.toString())
                    .apply();
            
            // Clear old history
            JSONArray history = getNotificationHistoryArray();
            JSONArray updatedHistory = new JSONArray();
            
            for (int i = 0; i < history.length(); i++) {
                JSONObject notification = history.getJSONObject(i);
                long timestamp = notification.getLong("timestamp");
                
                if (timestamp > cutoffTime) {
                    updatedHistory.put(notification);
                }
            }
            
            preferences.edit()
                    .putString(KEY_NOTIFICATION_HISTORY, updatedHistory.toString())
                    .apply();
            
            Log.d(TAG, "Old notifications cleared");
            
        } catch (JSONException e) {
            Log.e(TAG, "Error clearing old notifications: " + e.getMessage(), e);
        }
    }
    
    /**
     * Get pending notifications array
     */
    private JSONArray getPendingNotifications() throws JSONException {
        // A missing key gives an empty array; stored text that is not a JSON array throws
        // JSONException, which every caller catches and logs.
        String pendingJson = preferences.getString(KEY_PENDING_NOTIFICATIONS, "[]");
        return new JSONArray(pendingJson);
    }
    
    /**
     * Get notification history array
     */
    private JSONArray getNotificationHistoryArray() throws JSONException {
        String historyJson = preferences.getString(KEY_NOTIFICATION_HISTORY, "[]");
        return new JSONArray(historyJson);
    }
    
    /**
     * Check if notification data matches
     */
    private boolean isDataMatch(JSONObject jsonData, Map<String, String> mapData) {
        // Only the caller's keys are checked and extra stored keys are ignored: stored
        // {"ride_id":"7","kind":"x"} matches the map {"ride_id":"7"} but not {"ride_id":"8"}, and
        // an empty map matches anything.
        try {
            for (Map.Entry<String, String> entry : mapData.entrySet()) {
                if (!jsonData.has(entry.getKey()) || 
                    !jsonData.getString(entry.getKey()).equals(entry.getValue())) {
                    return false;
                }
            }
            return true;
        } catch (JSONException e) {
            return false;
        }
    }
    
    /**
     * Check if sync is needed
     */
    public boolean isSyncNeeded() {
        // With no stored time, the default 0 makes the difference huge, so the first call returns
        // true; after that it returns true once more than 300,000 ms pass without
        // saveServiceState.
        long lastSync = preferences.getLong(KEY_LAST_SYNC_TIME, 0);
        return (System.currentTimeMillis() - lastSync) > SYNC_INTERVAL;
    }
    
    /**
     * Get notification statistics
     */
    public NotificationStats getStats() {
        // Counts both arrays; a parse error in either one returns all-zero, offline stats instead
        // of throwing.
        try {
            JSONArray pending = getPendingNotifications();
            JSONArray history = getNotificationHistoryArray();
            
            return new NotificationStats(
                pending.length(),
                history.length(),
                getServiceState(),
                preferences.getLong(KEY_LAST_SYNC_TIME, 0)
            );
            
        } catch (JSONException e) {
            Log.e(TAG, "Error getting stats: " + e.getMessage(), e);
            return new NotificationStats(0, 0, false, 0);
        }
    }
    
    /**
     * Clear all notification data
     */
    public void clearAllData() {
        // Afterwards getServiceState is false, isSyncNeeded is true and both lists read as empty.
        preferences.edit()
                .remove(KEY_SERVICE_STATE)
                .remove(KEY_PENDING_NOTIFICATIONS)
                .remove(KEY_NOTIFICATION_HISTORY)
                .remove(KEY_LAST_SYNC_TIME)
                .remove(KEY_RETRY_COUNT)
                .apply();
        
        Log.d(TAG, "All notification data cleared");
    }
    
    /**
     * Notification data class
     */
    public static class NotificationData {
        public final String type;
        public final Map<String, String> data;
        public final int retryCount;
        
        public NotificationData(String type, Map<String, String> data, int retryCount) {
            this.type = type;
            this.data = data;
            this.retryCount = retryCount;
        }
    }
    
    /**
     * Notification statistics class
     */
    public static class NotificationStats {
        public final int pendingCount;
        public final int historyCount;
        public final boolean isOnline;
        public final long lastSyncTime;
        
        public NotificationStats(int pendingCount, int historyCount, boolean isOnline, long lastSyncTime) {
            this.pendingCount = pendingCount;
            this.historyCount = historyCount;
            this.isOnline = isOnline;
            this.lastSyncTime = lastSyncTime;
        }
    }
}
