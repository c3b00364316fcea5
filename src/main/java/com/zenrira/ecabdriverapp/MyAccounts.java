/*
 * Shows the signed-in driver's account page. It reads a bearer token from private preferences,
 * fetches the driver profile over the API, and fills the header views with name, email, phone,
 * approval state and photo. Five cards each open a separate settings screen. loadProfileData runs
 * from onCreate, again from every onResume, and from the Retry action of each error snackbar.
 * Every call toggles the same loading overlay and writes into the same views, so the latest reply
 * to arrive decides what is shown.
 */
package com.zenrira.ecabdriverapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.snackbar.Snackbar;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyAccounts extends AppCompatActivity {

    private static final String TAG = "MyAccounts";

    private ShapeableImageView profileImage;
    private TextView userName;
    private TextView userEmail;
    private TextView userPhone;
    private TextView verificationStatus;
    private ImageView verificationIcon;
    private CardView personalInfoCard;
    private CardView documentsCard;
    private CardView vehicleCard;
    private CardView privacyCard;
    private CardView earningsCard;
    private FrameLayout loadingOverlay;
    private ProgressBar progressBar;

    private ApiService apiService;
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_accounts);

        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar becomes the action bar so that the up arrow enabled below is routed to
        // onSupportNavigateUp.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Initialize API service
        apiService = ApiClient.getApiService();

        // Get auth token
        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        // The token is read only once, here, so a token saved later is not used until the activity
        // is recreated.
        authToken = "Bearer " + prefs.getString("token", "");

        // Initialize views
        initializeViews();

        // Setup click listeners
        setupClickListeners();

        // Load profile data
        loadProfileData();
    }

    /**
     * Must run before setupClickListeners and loadProfileData in onCreate, because both
     * dereference these fields. Of the fields set here, only loadingOverlay is null-checked later.
     */
    private void initializeViews() {
        profileImage = findViewById(R.id.profileImage);
        userName = findViewById(R.id.userName);
        userEmail = findViewById(R.id.userEmail);
        userPhone = findViewById(R.id.userPhone);
        verificationStatus = findViewById(R.id.verificationStatus);
        verificationIcon = findViewById(R.id.verificationIcon);
        personalInfoCard = findViewById(R.id.personalInfoCard);
        documentsCard = findViewById(R.id.documentsCard);
        vehicleCard = findViewById(R.id.vehicleCard);
        privacyCard = findViewById(R.id.privacyCard);
        earningsCard = findViewById(R.id.earningsCard);
        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressBar = findViewById(R.id.progressBar);
    }

    /**
     * Each card starts its screen without extras. Coming back to this activity triggers onResume,
     * which reloads the profile so that changes made there appear.
     */
    private void setupClickListeners() {
        personalInfoCard.setOnClickListener(v -> {
            Intent intent = new Intent(MyAccounts.this, EditProfileActivity.class);
            startActivity(intent);
        });

        documentsCard.setOnClickListener(v -> {
            Intent intent = new Intent(MyAccounts.this, MyDocumentsActivity.class);
            startActivity(intent);
        });

        vehicleCard.setOnClickListener(v -> {
            Intent intent = new Intent(MyAccounts.this, VehicleSettingsActivity.class);
            startActivity(intent);
        });

        privacyCard.setOnClickListener(v -> {
            Intent intent = new Intent(MyAccounts.this, PrivacySecurityActivity.class);
            startActivity(intent);
        });

        earningsCard.setOnClickListener(v -> {
            Intent intent = new Intent(MyAccounts.this, EarningsSettingsActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Shows the overlay, then sends the profile request asynchronously; enqueue returns at once
     * and the views are filled later in onResume's callbacks below.
     */
    private void loadProfileData() {
        showLoading(true);

        Call<ResponseBody> call = apiService.getDriverProfile(authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The overlay is hidden before anything else, so it clears on success, on an HTTP
                // error and on a parse failure alike.
                showLoading(false);
                if (response.isSuccessful()) {
                    try {
                        // The body can be read only once. A null body or malformed JSON throws
                        // here and is handled by the catch below.
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        // If the reply has no "driver" object, nothing is updated and no error is
                        // shown.
                        if (jsonResponse.has("driver")) {
                            JSONObject driver = jsonResponse.getJSONObject("driver");

                            // Set user info
                            if (driver.has("name")) {
                                // Each field is written only when its key is present; an absent
                                // key leaves the text from the layout or from an earlier load.
                                userName.setText(driver.getString("name"));
                            }
                            if (driver.has("email")) {
                                userEmail.setText(driver.getString("email"));
                            }
                            if (driver.has("phone")) {
                                userPhone.setText(driver.getString("phone"));
                            }

                            // Set verification status
                            if (driver.has("approval_state")) {
                                String status = driver.getString("approval_state");
                                updateVerificationStatus(status);
                            }

                            // Load profile picture
                            if (driver.has("profile_picture_url") && !driver.isNull("profile_picture_url")) {
                                String imageUrl = driver.getString("profile_picture_url");
                                // Glide shows the person drawable while loading and also on any
                                // load error.
                                Glide.with(MyAccounts.this)
                                        .load(imageUrl)
                                        .placeholder(R.drawable.person)
                                        .error(R.drawable.person)
                                        .into(profileImage);
                            }
                        }
                    } catch (Exception e) {
                        // Catches parse errors and missing-type errors from the JSON reads; the
                        // snackbar's Retry calls loadProfileData again.
                        Log.e(TAG, "Error parsing profile response: " + e.getMessage());
                        showError("Error loading profile data");
                    }
                } else {
                    // Any non-2xx status ends up here; the body is not read.
                    showError("Failed to load profile data");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showLoading(false);
                Log.e(TAG, "Error loading profile: " + t.getMessage());
                showError("Network error. Please try again.");
            }
        });
    }

    /**
     * Maps the approval state to label, colour and icon; for example "approved" gives "Verified
     * Driver" with a green check. Matching is exact, so any other value, including a different
     * letter case, falls to "Not Verified" in gray.
     */
    private void updateVerificationStatus(String status) {
        switch (status) {
            case "approved":
                verificationStatus.setText("Verified Driver");
                verificationStatus.setTextColor(getResources().getColor(R.color.success_green, null));
                verificationIcon.setImageResource(R.drawable.ic_check);
                verificationIcon.setColorFilter(getResources().getColor(R.color.success_green, null));
                break;
            case "pending":
                verificationStatus.setText("Verification Pending");
                verificationStatus.setTextColor(getResources().getColor(R.color.warning_orange, null));
                verificationIcon.setImageResource(R.drawable.ic_time);
                verificationIcon.setColorFilter(getResources().getColor(R.color.warning_orange, null));
                break;
            case "rejected":
                verificationStatus.setText("Verification Rejected");
                verificationStatus.setTextColor(getResources().getColor(R.color.error_red, null));
                verificationIcon.setImageResource(R.drawable.ic_close);
                verificationIcon.setColorFilter(getResources().getColor(R.color.error_red, null));
                break;
            default:
                verificationStatus.setText("Not Verified");
                verificationStatus.setTextColor(getResources().getColor(R.color.gray, null));
                verificationIcon.setImageResource(R.drawable.ic_info);
                verificationIcon.setColorFilter(getResources().getColor(R.color.gray, null));
                break;
        }
    }

    /**
     * The null check lets this run even if the layout lacks the overlay id.
     */
    private void showLoading(boolean show) {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    /**
     * Retry always re-runs the profile load, whatever caused the error.
     */
    private void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("Retry", v -> loadProfileData())
                .setActionTextColor(getResources().getColor(R.color.primary_orange, null))
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like the back button and closes this screen.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        // On first launch this runs right after onCreate, so a second profile request is sent and
        // its reply overwrites the same views.
        super.onResume();
        // Refresh profile data when returning to this activity
        loadProfileData();
    }
}
