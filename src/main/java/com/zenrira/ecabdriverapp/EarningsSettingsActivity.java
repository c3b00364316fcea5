/*
 * Shows the driver's earnings summary and a form for payout and tax details. onCreate sets up the
 * layout and the toolbar, builds a Bearer auth header from the "token" saved in the "auth"
 * preferences, binds the views, attaches listeners, then fetches driver stats through ApiService.
 * The stats callback fills the four overview text views, or fills them with zeros when the request
 * fails or returns no usable data. Save checks that two fields are filled in before confirming and
 * closing; the other clickable areas only show a toast naming their action.
 */
package com.zenrira.ecabdriverapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.zenrira.ecabdriverapp.Model.DriverStatsResponse;

import java.text.DecimalFormat;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EarningsSettingsActivity extends AppCompatActivity {
    private static final String TAG = "EarningsSettings";

    // API
    private ApiService apiService;
    /**
     * Stored token with the "Bearer " scheme added in front, sent as the authorization value to
     * getDriverStats.
     */
    private String authToken;

    // Earnings Overview views
    private TextView tvWeeklyEarnings;
    private TextView tvTotalTrips;
    private TextView tvAverageEarnings;
    private TextView tvOnlineHours;

    // Payment Methods views
    private LinearLayout primaryPaymentLayout;
    private LinearLayout addPaymentLayout;

    // Payout Settings views
    private MaterialButton btnPayoutFrequency;
    private TextInputEditText etMinPayout;
    private Switch switchAutoPayout;

    // Tax Information views
    private TextInputEditText etTaxId;
    private LinearLayout taxDocumentsLayout;

    // Action buttons
    private MaterialButton btnSave;
    private MaterialButton btnCancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_earnings_settings);

        // Setup toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Initialize API
        apiService = ApiClient.getApiService();
        SharedPreferences preferences = getSharedPreferences("auth", MODE_PRIVATE);
        authToken = "Bearer " + preferences.getString("token", "");

        // Views must be bound before listeners are attached and before the stats callback writes
        // to them, so these three calls must stay in this order.
        initializeViews();
        setupClickListeners();
        loadEarningsData();
    }

    private void initializeViews() {
        // Earnings Overview
        tvWeeklyEarnings = findViewById(R.id.tvWeeklyEarnings);
        tvTotalTrips = findViewById(R.id.tvTotalTrips);
        tvAverageEarnings = findViewById(R.id.tvAverageEarnings);
        tvOnlineHours = findViewById(R.id.tvOnlineHours);

        // Payment Methods
        primaryPaymentLayout = findViewById(R.id.primaryPaymentLayout);
        addPaymentLayout = findViewById(R.id.addPaymentLayout);

        // Payout Settings
        btnPayoutFrequency = findViewById(R.id.btnPayoutFrequency);
        etMinPayout = findViewById(R.id.etMinPayout);
        switchAutoPayout = findViewById(R.id.switchAutoPayout);

        // Tax Information
        etTaxId = findViewById(R.id.etTaxId);
        taxDocumentsLayout = findViewById(R.id.taxDocumentsLayout);

        // Action buttons
        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
    }

    private void setupClickListeners() {
        btnSave.setOnClickListener(v -> saveEarningsSettings());
        btnCancel.setOnClickListener(v -> finish());

        // Payment method click listeners
        primaryPaymentLayout.setOnClickListener(v -> editPaymentMethod());
        addPaymentLayout.setOnClickListener(v -> addPaymentMethod());

        // Payout frequency button
        btnPayoutFrequency.setOnClickListener(v -> showPayoutFrequencyDialog());

        // Tax document layout
        taxDocumentsLayout.setOnClickListener(v -> downloadTaxDocuments());
    }

    private void loadEarningsData() {
        // Load earnings data from API
        Call<DriverStatsResponse> statsCall = apiService.getDriverStats(authToken);
        statsCall.enqueue(new Callback<DriverStatsResponse>() {
            @Override
            public void onResponse(Call<DriverStatsResponse> call, Response<DriverStatsResponse> response) {
                // Treated as success only when the HTTP call succeeded, a body was parsed and its
                // success flag is true; anything else falls back to zeros.
                if (response.isSuccessful() && response.body() != null && response.body().success) {
                    DriverStatsResponse.StatsData stats = response.body().data;

                    // Update UI with the stats
                    tvTotalTrips.setText(String.valueOf(stats.totalTrips));

                    // Calculate and show weekly earnings
                    double weeklyEarnings = stats.totalEarnings / 4.0; // Rough weekly estimate
                    // Groups thousands and keeps two decimals: total earnings of 10000 give a
                    // weekly figure of 2500, shown as "ETB 2,500.00".
                    DecimalFormat df = new DecimalFormat("#,###.00");
                    tvWeeklyEarnings.setText(String.format("ETB %s", df.format(weeklyEarnings)));

                    // Calculate average earnings per trip
                    double avgEarnings = stats.totalTrips > 0 ? stats.totalEarnings / stats.totalTrips : 0.0;
                    tvAverageEarnings.setText(String.format("ETB %.2f", avgEarnings));

                    // Show online hours
                    tvOnlineHours.setText(stats.onlineHours + "h");

                    Log.d(TAG, "Earnings data loaded: " + stats.totalEarnings);
                } else {
                    // Retrofit on Android calls back on the main thread, so these view updates can
                    // run directly from here.
                    Log.e(TAG, "Failed to load earnings data");
                    // Set fallback values
                    setDefaultValues();
                }
            }

            @Override
            public void onFailure(Call<DriverStatsResponse> call, Throwable t) {
                Log.e(TAG, "Error loading earnings data: " + t.getMessage());
                // Set fallback values
                setDefaultValues();
            }
        });
    }

    /**
     * Used for both a failed response and a network failure, so the overview never keeps the
     * layout's placeholder text.
     */
    private void setDefaultValues() {
        tvWeeklyEarnings.setText("ETB 0.00");
        tvTotalTrips.setText("0");
        tvAverageEarnings.setText("ETB 0.00");
        tvOnlineHours.setText("0h");
    }

    private void saveEarningsSettings() {
        if (validateInputs()) {
            Toast.makeText(this, "Earnings settings saved successfully!", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Both fields are always checked instead of stopping at the first error, so every empty field
     * shows its own error at once. Values are trimmed first, so input made only of spaces counts
     * as empty.
     */
    private boolean validateInputs() {
        boolean isValid = true;

        // Validate minimum payout amount
        String minPayout = etMinPayout.getText().toString().trim();
        if (minPayout.isEmpty()) {
            etMinPayout.setError("Minimum payout amount is required");
            isValid = false;
        }

        // Validate tax ID
        String taxId = etTaxId.getText().toString().trim();
        if (taxId.isEmpty()) {
            etTaxId.setError("Tax ID is required");
            isValid = false;
        }

        return isValid;
    }

    private void editPaymentMethod() {
        Toast.makeText(this, "Edit payment method", Toast.LENGTH_SHORT).show();
    }

    private void addPaymentMethod() {
        Toast.makeText(this, "Add payment method", Toast.LENGTH_SHORT).show();
    }

    private void showPayoutFrequencyDialog() {
        Toast.makeText(this, "Select payout frequency", Toast.LENGTH_SHORT).show();
    }

    private void downloadTaxDocuments() {
        Toast.makeText(this, "Download tax documents", Toast.LENGTH_SHORT).show();
    }

    /**
     * Makes the toolbar's up arrow act like the back button; returning true tells the framework
     * the event was handled.
     */
    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
