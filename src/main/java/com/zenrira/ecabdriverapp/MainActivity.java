package com.zenrira.ecabdriverapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrira.ecabdriverapp.fragments.MainEarningsFragment;
import com.zenrira.ecabdriverapp.fragments.MainMapFragment;
import com.zenrira.ecabdriverapp.fragments.MainProfileFragment;
import com.zenrira.ecabdriverapp.fragments.MainTripsFragment;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

/**
 * The driver's home: the map tab in R.id.fragment_container and the bottom navigation between the
 * tabs. It keeps the background service running.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;
    private MainMapFragment mapFragment;

    // Ride requests from the background service's Pusher subscription.
    private final BroadcastReceiver rideRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showRideRequest(intent.getStringExtra("ride_data"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Fragment current = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        mapFragment = current instanceof MainMapFragment ? (MainMapFragment) current : new MainMapFragment();

        bottomNav = findViewById(R.id.bottom_nav);
        bottomNav.setOnItemSelectedListener(item -> {
            int id = item.getItemId();
            if (id == R.id.nav_home) { showTab(mapFragment); return true; }
            if (id == R.id.nav_earnings) { showTab(new MainEarningsFragment()); return true; }
            if (id == R.id.nav_trips) { showTab(new MainTripsFragment()); return true; }
            if (id == R.id.nav_profile) { showTab(new MainProfileFragment()); return true; }
            return false;
        });
        if (savedInstanceState == null) {
            showTab(mapFragment);
        }

        ECABBackgroundService.startBackgroundService(this);
        registerReceiver(rideRequestReceiver, new IntentFilter("com.zenrira.ecabdriverapp.RIDE_REQUEST"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(rideRequestReceiver);
        super.onDestroy();
    }

    /** Switches to the map and hands it the ride request (its JSON), now or once its view exists. */
    public void showRideRequest(String rideData) {
        if (rideData == null) return;
        navigateToMapFragment();
        if (mapFragment.getView() != null) {
            mapFragment.handleRideRequest(rideData);
        } else {
            mapFragment.setPendingRideRequest(rideData);
        }
    }

    private void showTab(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment)
                .commit();
    }

    /** Back to the map tab, from the tabs that send the driver there to drive. */
    public void navigateToMapFragment() {
        bottomNav.setSelectedItemId(R.id.nav_home);
    }
}
