package com.zenrira.ecabdriverapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.zenrira.ecabdriverapp.Model.RideDetailsResponse;
import com.zenrira.ecabdriverapp.fragments.MainEarningsFragment;
import com.zenrira.ecabdriverapp.fragments.MainMapFragment;
import com.zenrira.ecabdriverapp.fragments.MainProfileFragment;
import com.zenrira.ecabdriverapp.fragments.MainTripsFragment;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The driver's home: the map tab in R.id.fragment_container and the bottom navigation between the
 * tabs. It keeps the background service running.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;
    /**
     * The same map instance is kept across tab switches, so its state and any pending ride request
     * survive. The other tabs are built anew on each selection.
     */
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

        // After recreation the fragment manager restores the tab that was showing. Reusing it when
        // it is the map avoids a second map instance.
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
        // Only on first creation: on recreation the tab is already restored, and this intent was
        // already handled.
        if (savedInstanceState == null) {
            showTab(mapFragment);
            actOn(getIntent(), true);
        }

        // Registered here and unregistered in onDestroy, so requests arrive even while the screen
        // is stopped. Not exported, so only broadcasts from inside the app are received.
        ECABBackgroundService.startBackgroundService(this);
        registerReceiver(rideRequestReceiver, new IntentFilter("com.zenrira.ecabdriverapp.RIDE_REQUEST"),
                Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(rideRequestReceiver);
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent pointing at the latest notification instead of the one that first opened
        // the screen.
        setIntent(intent);
        actOn(intent, false);
    }

    /**
     * Acts on the notification that opened the app: a payment shows the wallet; accept_ride accepts
     * through the background service, which then opens the app on the ride; a ride request shows its
     * sheet, the ride fetched by GET ride/{id} when only its id came; a ride already taken shows its
     * step's sheet, which on a fresh start the map restores itself.
     */
    private void actOn(Intent intent, boolean fresh) {
        String action = intent.getStringExtra("action");
        String type = intent.getStringExtra("notification_type");
        String rideId = intent.getStringExtra("ride_id");
        // ride_data is tried first; ride_data_json is read only when that extra is absent.
        String data = intent.hasExtra("ride_data") ? intent.getStringExtra("ride_data") : intent.getStringExtra("ride_data_json");
        if ("show_payment_details".equals(action) || "payment".equals(type)) {
            bottomNav.setSelectedItemId(R.id.nav_earnings);
        } else if ("accept_ride".equals(action)) {
            startService(new Intent(this, ECABBackgroundService.class).setAction("ACCEPT_RIDE").putExtra("ride_id", rideId));
        } else if (("show_ride_request".equals(action) || "ride_request".equals(type))
                && data != null && data.contains("\"pickup_lat\"")) {
            showRideRequest(data);
        } else if (rideId != null) {
            String token = "Bearer " + getSharedPreferences("auth", MODE_PRIVATE).getString("token", "");
            ApiClient.getApiService().getRideDetails(rideId, token).enqueue(new Callback<RideDetailsResponse>() {
                @Override
                public void onResponse(Call<RideDetailsResponse> call, Response<RideDetailsResponse> response) {
                    RideDetailsResponse ride = response.body();
                    // An unsuccessful reply has no body and is ignored. The activity may also be
                    // gone by the time the reply arrives.
                    if (ride == null || isDestroyed()) return;
                    if ("requested".equals(ride.getStatus())) {
                        // As the ride's request comes over Pusher.
                        JsonObject json = new Gson().toJsonTree(ride).getAsJsonObject();
                        // Gson already wrote the id as "id". These lines add the request keys: the
                        // origin becomes the pickup, and the price becomes the fare. Absent
                        // coordinates read as 0.
                        json.addProperty("ride_id", ride.getRideId());
                        json.addProperty("pickup_lat", ride.getOriginLat());
                        json.addProperty("pickup_lng", ride.getOriginLng());
                        json.addProperty("fare", ride.getPrice());
                        showRideRequest(json.toString());
                    } else if (!fresh) {
                        navigateToMapFragment();
                        if (mapFragment.getView() != null) mapFragment.restoreActiveRide(ride);
                    }
                }

                @Override
                public void onFailure(Call<RideDetailsResponse> call, Throwable t) {
                }
            });
        }
    }

    /** Switches to the map and hands it the ride request (its JSON), now or once its view exists. */
    public void showRideRequest(String rideData) {
        // A broadcast or intent without ride data does nothing.
        if (rideData == null) return;
        navigateToMapFragment();
        // Right after the tab switch the map's view may not exist yet, because the transaction
        // commits later. In that case the request is parked on the fragment.
        if (mapFragment.getView() != null) {
            mapFragment.handleRideRequest(rideData);
        } else {
            mapFragment.setPendingRideRequest(rideData);
        }
    }

    /**
     * replace drops the previous tab's fragment. Only the map instance is kept and reused.
     */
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
