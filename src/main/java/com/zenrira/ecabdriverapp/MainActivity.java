package com.zenrira.ecabdriverapp;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.zenrira.ecabdriverapp.fragments.MainEarningsFragment;
import com.zenrira.ecabdriverapp.fragments.MainMapFragment;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

/**
 * The driver's home: the map tab in R.id.fragment_container and the bottom navigation between the
 * tabs. It keeps the background service running.
 */
public class MainActivity extends AppCompatActivity {

    private BottomNavigationView bottomNav;
    private MainMapFragment mapFragment;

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
            return false;
        });
        if (savedInstanceState == null) {
            showTab(mapFragment);
        }

        ECABBackgroundService.startBackgroundService(this);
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
