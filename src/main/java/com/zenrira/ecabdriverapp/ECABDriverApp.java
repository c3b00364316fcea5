package com.zenrira.ecabdriverapp;

import android.app.Application;

import androidx.appcompat.app.AppCompatDelegate;

/**
 * Process-wide setup that runs before any activity is created.
 */
public class ECABDriverApp extends Application {

    @Override
    public void onCreate() {
        // Must run first, as Application.onCreate requires the superclass call.
        super.onCreate();
        
        // Force light theme
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        
        // Initialize API client
        ApiClient.init(this);

        // In-app ride and payment notices show in the resumed activity
        com.zenrira.ecabdriverapp.services.NotificationManager.trackActivities(this);
        
        // Print uncaught exceptions and terminate the process
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            // Replaces the platform's default handler, so no crash dialog appears; the trace goes
            // to standard error and the process exits with status 1.
            exception.printStackTrace();
            System.exit(1);
        });
    }
}
