/*
 * Queries the platform power manager about battery optimization, doze, power save and background
 * restriction for this app. It turns the answers into log lines, a multi-line status summary,
 * recommendation text, and intents that open the system battery screens. Every check asks the
 * platform afresh; only the context and the power manager from construction are kept between
 * calls. getOptimizationStatus gathers four of the flags into the nested immutable holder, which
 * the summary and hasAnyIssues then read. Activities are started from the application context, so
 * each intent carries the new-task flag.
 */
package com.zenrira.ecabdriverapp.services;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

/**
 * Battery Optimization Manager
 * Handles battery optimization checking and provides recommendations
 * for better notification delivery
 */
public class BatteryOptimizationManager {
    
    private static final String TAG = "BatteryOptimization";
    
    private Context context;
    private PowerManager powerManager;
    
    public BatteryOptimizationManager(Context context) {
        // Only the application context is kept, so the manager holds no reference to an activity;
        // the power manager is fetched from the context that was passed in.
        this.context = context.getApplicationContext();
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        Log.d(TAG, "BatteryOptimizationManager initialized");
    }
    
    /**
     * Check if battery optimization is enabled for this app
     */
    public boolean isBatteryOptimizationEnabled() {
        // This is the inverse of isAppWhitelisted: an app that the platform lets ignore
        // optimizations counts as not optimized.
        return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    
    /**
     * Log whether battery optimization is enabled for this app
     */
    public void checkBatteryOptimization() {
        if (isBatteryOptimizationEnabled()) {
            Log.w(TAG, "\u26a0\ufe0f Battery optimization is ENABLED - Notifications may be delayed");
            Log.w(TAG, "\ud83d\udcf1 Please disable battery optimization for ECAB Driver App");
            Log.w(TAG, "\ud83d\udd27 Go to Settings > Apps > ECAB Driver > Battery > Don't optimize");
        } else {
            Log.d(TAG, "\u2705 Battery optimization is DISABLED - Notifications will work properly");
        }
    }
    
    /**
     * Request to disable battery optimization
     */
    public void requestDisableBatteryOptimization() {
        if (isBatteryOptimizationEnabled()) {
            // This screen asks the user about this one package, which is named by the package URI
            // on the next line. It is started only while optimization is on; an app that is
            // already exempt gets a log line instead.
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // The stored context is the application context, not an activity, so starting an
            // activity from it needs the new-task flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            try {
                context.startActivity(intent);
                Log.d(TAG, "Battery optimization disable request sent");
            } catch (Exception e) {
                // If the per-app request cannot be started, for example because no activity
                // handles it, the code falls back to the general list of optimization settings.
                Log.e(TAG, "Failed to open battery optimization settings: " + e.getMessage(), e);
                // Fallback to general battery optimization settings
                openBatterySettings();
            }
        } else {
            Log.d(TAG, "Battery optimization is already disabled");
        }
    }
    
    /**
     * Open general battery optimization settings
     */
    private void openBatterySettings() {
        // Failures here are logged and swallowed, so neither this method nor its callers throw
        // when the settings screen cannot be opened.
        try {
            Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            Log.d(TAG, "Opened battery optimization settings");
        } catch (Exception e) {
            Log.e(TAG, "Failed to open battery settings: " + e.getMessage(), e);
        }
    }
    
    /**
     * Check if device is in doze mode
     */
    public boolean isDeviceInDozeMode() {
        return powerManager.isDeviceIdleMode();
    }
    
    /**
     * Check if light doze mode is active
     */
    public boolean isDeviceInLightDozeMode() {
        // The platform reports light doze only from API 33; earlier versions count as not in it.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && powerManager.isDeviceLightIdleMode();
    }
    
    /**
     * Check if power save mode is enabled
     */
    public boolean isPowerSaveModeEnabled() {
        return powerManager.isPowerSaveMode();
    }
    
    /**
     * Check if app is whitelisted from battery optimization
     */
    public boolean isAppWhitelisted() {
        return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }
    
    /**
     * Get comprehensive battery optimization status
     */
    public BatteryOptimizationStatus getOptimizationStatus() {
        // Each flag comes from its own platform call. isOptimized and isWhitelisted come from the
        // same query, so they are normally opposites.
        boolean isOptimized = isBatteryOptimizationEnabled();
        boolean isDozeMode = isDeviceInDozeMode();
        boolean isPowerSaveMode = isPowerSaveModeEnabled();
        boolean isWhitelisted = isAppWhitelisted();
        
        return new BatteryOptimizationStatus(isOptimized, isDozeMode, isPowerSaveMode, isWhitelisted);
    }
    
    /**
     * Check if background services are restricted
     */
    public boolean areBackgroundServicesRestricted() {
        // Background restriction can only be queried from API 28; older versions and a missing
        // activity manager both report no restriction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ActivityManager activityManager = 
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                return activityManager.isBackgroundRestricted();
            }
        }
        return false;
    }
    
    /**
     * Check if any battery optimization issues exist
     */
    public boolean hasAnyIssues() {
        // This check looks at the whitelist flag but not at background restriction, which is the
        // other way round from shouldNotificationsWork.
        BatteryOptimizationStatus status = getOptimizationStatus();
        return status.hasAnyIssues();
    }
    
    /**
     * Get detailed status message
     */
    public String getStatusSummary() {
        BatteryOptimizationStatus status = getOptimizationStatus();
        StringBuilder summary = new StringBuilder();
        
        summary.append("\ud83d\udd0b Battery Optimization Status:\n");
        summary.append("\u2022 Battery Optimization: ").append(status.isOptimized ? "ENABLED \u26a0\ufe0f" : "DISABLED \u2705").append("\n");
        summary.append("\u2022 Doze Mode: ").append(status.isDozeMode ? "ACTIVE \u26a0\ufe0f" : "INACTIVE \u2705").append("\n");
        summary.append("\u2022 Power Save Mode: ").append(!status.isPowerSaveMode ? "DISABLED \u2705" : "ENABLED \u26a0\ufe0f").append("\n");
        summary.append("\u2022 App Whitelisted: ").append(status.isWhitelisted ? "YES \u2705" : "NO \u26a0\ufe0f").append("\n");
        
        // The background line is added only from API 28, where areBackgroundServicesRestricted can
        // return true; on older versions the summary has four entries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            boolean backgroundRestricted = areBackgroundServicesRestricted();
            summary.append("\u2022 Background Services: ").append(backgroundRestricted ? "RESTRICTED \u26a0\ufe0f" : "ALLOWED \u2705").append("\n");
        }
        
        return summary.toString();
    }
    
    /**
     * Log detailed optimization status
     */
    public void logOptimizationStatus() {
        // The summary is logged at debug level first. Each active problem then adds its own
        // warnings, and the checks are queried again rather than reusing the summary's status.
        Log.d(TAG, getStatusSummary());
        
        if (isBatteryOptimizationEnabled()) {
            Log.w(TAG, "\u26a0\ufe0f WARNING: Battery optimization is enabled!");
            Log.w(TAG, "\ud83d\udcf1 This may cause notifications to be delayed or missed");
            Log.w(TAG, "\ud83d\udd27 Please disable battery optimization for better notification delivery");
        }
        
        if (isDeviceInDozeMode()) {
            Log.w(TAG, "\u26a0\ufe0f WARNING: Device is in doze mode!");
            Log.w(TAG, "\ud83d\udcf1 Notifications may be delayed until device wakes up");
        }
        
        if (isPowerSaveModeEnabled()) {
            Log.w(TAG, "\u26a0\ufe0f WARNING: Power save mode is enabled!");
            Log.w(TAG, "\ud83d\udcf1 This may affect notification delivery");
        }
    }
    
    /**
     * Check if notifications will work properly
     */
    public boolean shouldNotificationsWork() {
        // Notifications count as working only when all four conditions are clear. For example,
        // power save mode on its own makes this false, even when the app is whitelisted.
        return !isBatteryOptimizationEnabled() && 
               !isDeviceInDozeMode() && 
               !isPowerSaveModeEnabled() &&
               !areBackgroundServicesRestricted();
    }
    
    /**
     * Get recommendations for better notification delivery
     */
    public String getRecommendations() {
        StringBuilder recommendations = new StringBuilder();
        
        if (isBatteryOptimizationEnabled()) {
            recommendations.append("\ud83d\udd27 Disable battery optimization for ECAB Driver App\n");
            recommendations.append("   Settings > Apps > ECAB Driver > Battery > Don't optimize\n\n");
        }
        
        if (isPowerSaveModeEnabled()) {
            recommendations.append("\ud83d\udd27 Disable power save mode\n");
            recommendations.append("   Settings > Battery > Power save mode\n\n");
        }
        
        if (areBackgroundServicesRestricted()) {
            recommendations.append("\ud83d\udd27 Allow background activity for ECAB Driver App\n");
            recommendations.append("   Settings > Apps > ECAB Driver > Battery > Background activity\n\n");
        }
        
        if (!isAppWhitelisted()) {
            recommendations.append("\ud83d\udd27 Add ECAB Driver to the optimization whitelist\n");
            recommendations.append("   Settings > Apps > ECAB Driver > Battery > Don't optimize\n\n");
        }
        
        // An empty builder means none of the four checks added text, so the single success line is
        // returned instead of an empty string.
        if (recommendations.length() == 0) {
            recommendations.append("\u2705 All settings are optimized for notification delivery!");
        }
        
        return recommendations.toString();
    }
    
    /**
     * Open system battery settings
     */
    public void openSystemBatterySettings() {
        openBatterySettings();
    }
    
    /**
     * Battery optimization status data class
     */
    public static class BatteryOptimizationStatus {
        /**
         * These fields are a snapshot of the four flags at the moment getOptimizationStatus ran;
         * they do not refresh when device settings change.
         */
        public final boolean isOptimized;
        public final boolean isDozeMode;
        public final boolean isPowerSaveMode;
        public final boolean isWhitelisted;
        
        public BatteryOptimizationStatus(boolean isOptimized, boolean isDozeMode, boolean isPowerSaveMode, boolean isWhitelisted) {
            this.isOptimized = isOptimized;
            this.isDozeMode = isDozeMode;
            this.isPowerSaveMode = isPowerSaveMode;
            this.isWhitelisted = isWhitelisted;
        }
        
        /**
         * This is the exact complement of hasAnyIssues. With optimization off, no doze, no power
         * save and the app whitelisted, this is true and hasAnyIssues is false.
         */
        public boolean isFullyOptimized() {
            return !isOptimized && !isDozeMode && !isPowerSaveMode && isWhitelisted;
        }
        
        public boolean hasAnyIssues() {
            return isOptimized || isDozeMode || isPowerSaveMode || !isWhitelisted;
        }
    }
}
