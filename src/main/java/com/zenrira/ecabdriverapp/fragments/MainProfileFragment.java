/*
 * Shows the signed-in driver's profile. Name and email come first from the user JSON cached in the
 * "auth" preferences and are then overwritten by a driver-profile request, while a separate stats
 * request fills trips, earnings, hours, rating and the partner badge. onViewCreated, onResume,
 * pull-to-refresh and the snackbar Retry all run the same two loads. The auth token and API
 * service are set only in initializeViews, so it must run before any load. Logout clears the
 * "auth" preferences and restarts at the login screen.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.ApiService;
import com.zenrira.ecabdriverapp.EditProfileActivity;
import com.zenrira.ecabdriverapp.LoginActivity;
import com.zenrira.ecabdriverapp.LoginResponse;
import com.zenrira.ecabdriverapp.Model.DriverStatsResponse;
import com.zenrira.ecabdriverapp.MyAccounts;
import com.zenrira.ecabdriverapp.MyDocumentsActivity;
import com.zenrira.ecabdriverapp.R;
import com.zenrira.ecabdriverapp.VehicleSettingsActivity;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainProfileFragment extends Fragment {

    private String TAG = "ProfileFragment";

    private MaterialButton editProfileButton;
    private MaterialButton logoutButton;
    private LinearLayout myDocumentsLayout;
    private ShapeableImageView profileAvatar;
    private TextView name;
    private TextView email;
    private TextView rating;
    private TextView tvTotalTrips;
    private TextView tvTotalEarnings;
    private TextView tvOnlineHours;
    private TextView tvOnlineHoursVisual;
    private MaterialSwitch switchNotifications;

    private LinearLayout walletLayout;
    private LinearLayout vehicleSettingsLayout;
    private LinearLayout supportLayout;
    
    private View partnerBadgeContainer;
    private TextView tvPartnerStatus;

    private SwipeRefreshLayout swipeRefreshLayout;
    private FrameLayout loadingOverlay;
    private View skeletalLoading;
    private ProgressBar progressBar;

    /**
     * Backs only the notifications switch. It is the "driver_preferences" file, separate from the
     * "auth" file that logout clears, so the setting survives logging out.
     */
    private SharedPreferences preferences;
    private ApiService apiService;
    /**
     * Built once in initializeViews by putting "Bearer " before the stored token, so a token saved
     * after the view was created is not used until the view is created again.
     */
    private String authToken;
    
    /**
     * Stays true until a stats reply succeeds, so after failed loads every retry shows the
     * skeletal placeholder again, while refreshes after the first success never show it.
     */
    private boolean isInitialLoad = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_main_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs first because the loaders below use apiService, authToken and preferences, and
        // those are assigned only there.
        initializeViews(view);
        loadUserData();
        // The saved switch state is restored before setupToggleListeners registers its listener,
        // so this setChecked writes nothing back and shows no toast.
        loadToggleStates();
        setupClickListeners();
        setupToggleListeners();
        loadProfileStats();
        startFadeInAnimation(view);
    }

    private void startFadeInAnimation(View view) {
        android.view.animation.Animation fadeIn = android.view.animation.AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_in);
        // Overrides the duration of the platform fade-in so that the whole screen fades in over
        // 800 ms.
        fadeIn.setDuration(800);
        view.startAnimation(fadeIn);
    }

    @Override
    public void onResume() {
        // Coming back from any activity opened here resumes this fragment, so name, email and
        // stats are fetched again and changes made elsewhere appear.
        super.onResume();
        loadUserData();
        loadProfileStats();
    }

    private void initializeViews(View view) {
        profileAvatar = view.findViewById(R.id.profileAvatar);
        name = view.findViewById(R.id.name);
        email = view.findViewById(R.id.email);
        rating = view.findViewById(R.id.rating);
        tvTotalTrips = view.findViewById(R.id.tvTotalTrips);
        tvTotalEarnings = view.findViewById(R.id.tvTotalEarnings);
        tvOnlineHours = view.findViewById(R.id.tvOnlineHours);
        tvOnlineHoursVisual = view.findViewById(R.id.tvOnlineHours_visual);
        editProfileButton = view.findViewById(R.id.btnEditProfile);
        switchNotifications = view.findViewById(R.id.switchNotifications);

        walletLayout = view.findViewById(R.id.wallet_layout);
        myDocumentsLayout = view.findViewById(R.id.my_document_layout);
        vehicleSettingsLayout = view.findViewById(R.id.vehicle_settings_layout);
        supportLayout = view.findViewById(R.id.support_layout);
        logoutButton = view.findViewById(R.id.logout);
        
        partnerBadgeContainer = view.findViewById(R.id.partnerBadgeContainer);
        tvPartnerStatus = view.findViewById(R.id.tvPartnerStatus);

        // Initialize SwipeRefreshLayout
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setColorSchemeResources(
            R.color.action_primary,
            R.color.primary_orange_dark,
            R.color.primary_orange_light
        );
        // Pull-to-refresh runs the same loads as onResume, and the spinner is stopped only by the
        // stats callbacks, not by the profile request.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            refreshProfileData();
        });

        // Initialize loading views
        loadingOverlay = view.findViewById(R.id.loadingOverlay);
        skeletalLoading = view.findViewById(R.id.skeletalLoading);
        progressBar = view.findViewById(R.id.progressBar);

        // Avatar tap only shows a placeholder message for now
        profileAvatar.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
            Toast.makeText(getContext(), "Profile picture change coming soon", Toast.LENGTH_SHORT).show();
        });

        apiService = ApiClient.getApiService();
        // The header value is computed once here, and the same string goes with both the profile
        // request and the stats request.
        authToken = "Bearer " + requireActivity()
                .getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("token", "");

        preferences = requireActivity().getSharedPreferences("driver_preferences", Context.MODE_PRIVATE);
    }

    // ================== PROFILE DATA ==================

    private void loadUserData() {
        // The cached user gives an immediate display. When no user is stored, parsing is skipped
        // and the layout's own text stays, and any parse error falls back to placeholder name and
        // email. loadProfileFromAPI is reached on every path, including after the exception.
        try {
            SharedPreferences authPrefs =
                    requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE);
            String userJSON = authPrefs.getString("user", "");

            if (!userJSON.isEmpty()) {
                Gson gson = new Gson();
                LoginResponse.User user = gson.fromJson(userJSON, LoginResponse.User.class);

                if (user != null) {
                    name.setText(user.getName());
                    email.setText(user.getEmail() != null ? user.getEmail() : "No email");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error loading user data: " + e.getMessage());
            name.setText("Driver Name");
            email.setText("No email");
        }

        // Load profile details and picture from API
        loadProfileFromAPI();
    }

    private void loadProfileFromAPI() {
        // The reply is read as raw text and parsed with org.json, with a top-level "driver" object
        // expected. A non-success status, a missing "driver" key or a parse error leaves the
        // cached name and email on screen, and errors produce only a log line.
        Call<ResponseBody> call = apiService.getDriverProfile(authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // string() consumes the body stream, so the body can be read only once.
                        String responseBody = response.body().string();
                        org.json.JSONObject jsonResponse = new org.json.JSONObject(responseBody);
                        
                        if (jsonResponse.has("driver")) {
                            org.json.JSONObject driver = jsonResponse.getJSONObject("driver");
                            
                            // Update name and email
                            if (driver.has("name")) {
                                name.setText(driver.getString("name"));
                            }
                            if (driver.has("email")) {
                                email.setText(driver.getString("email"));
                            }
                            
                            // Load profile picture if available
                            if (driver.has("profile_picture_url") && !driver.isNull("profile_picture_url")) {
                                String profileImageUrl = driver.getString("profile_picture_url");
                                // Glide shows the person drawable while loading and on error, and
                                // thumbnail(0.1f) first displays a copy at a tenth of full size.
                                Glide.with(requireContext())
                                        .load(profileImageUrl)
                                        .placeholder(R.drawable.person)
                                        .error(R.drawable.person)
                                        .thumbnail(0.1f)
                                        .into(profileAvatar);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing profile response: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error loading profile from API: " + t.getMessage());
            }
        });
    }

    // ================== TOGGLES ==================

    private void loadToggleStates() {
        // The switch is optional in the layout, and when nothing has been saved yet notifications
        // default to on.
        if (switchNotifications != null) {
            switchNotifications.setChecked(
                    preferences.getBoolean("notifications_enabled", true)
            );
        }
    }

    private void setupToggleListeners() {
        if (switchNotifications != null) {
            switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
                buttonView.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so each toggle is saved without blocking the UI thread.
                preferences.edit()
                        .putBoolean("notifications_enabled", isChecked)
                        .apply();
                Toast.makeText(
                        getContext(),
                        isChecked ? "Notifications enabled" : "Notifications disabled",
                        Toast.LENGTH_SHORT
                ).show();
            });
        }
    }

    // ================== STATS ==================

    private void loadProfileStats() {
        // The skeleton appears only on the first load. Both callbacks then hide the skeleton, the
        // overlay and the refresh spinner, whichever of them was showing.
        if (isInitialLoad) {
            showSkeletalLoading(true);
        }
        Call<DriverStatsResponse> statsCall = apiService.getDriverStats(authToken);
        statsCall.enqueue(new Callback<DriverStatsResponse>() {
            @Override
            public void onResponse(Call<DriverStatsResponse> call,
                                   Response<DriverStatsResponse> response) {
                // Once the driver has left the profile, the reply has no screen to show it on.
                if (!isAdded()) return;

                showSkeletalLoading(false);
                hideLoading();
                swipeRefreshLayout.setRefreshing(false);

                // All three conditions must hold. An HTTP error, an empty body or success set to
                // false each lead to the default numbers and a snackbar offering Retry.
                if (response.isSuccessful()
                        && response.body() != null
                        && response.body().success) {

                    DriverStatsResponse statsResponse = response.body();
                    updateStatsUI(statsResponse.data);
                    
                    // Add a subtle "pop" animation
                    isInitialLoad = false;
                    animateStatsEntrance();

                } else {
                    Log.e(TAG, "Failed to load driver stats");
                    setDefaultStats();
                    showErrorSnackbar("Failed to load stats");
                }
            }

            @Override
            public void onFailure(Call<DriverStatsResponse> call, Throwable t) {
                showSkeletalLoading(false);
                hideLoading();
                swipeRefreshLayout.setRefreshing(false);
                Log.e(TAG, "Error loading driver stats: " + t.getMessage());
                setDefaultStats();
                showErrorSnackbar("Network error. Please try again.");
            }
        });

        loadRatingFromAPI();
    }
    
    private void animateStatsEntrance() {
        // A stats reply can arrive after the view is destroyed, so when there is no view the
        // animation is skipped.
        if (getView() == null) return;
        android.view.animation.Animation popIn = android.view.animation.AnimationUtils.loadAnimation(getContext(), R.anim.pop_in);
        getView().findViewById(R.id.tvTotalTrips).getParent().requestLayout();
        getView().findViewById(R.id.tvTotalTrips).startAnimation(popIn);
        getView().findViewById(R.id.tvTotalEarnings).startAnimation(popIn);
        getView().findViewById(R.id.tvOnlineHours).startAnimation(popIn);
    }

    private void refreshProfileData() {
        // Same loading as onResume
        loadUserData();
        loadProfileStats();
    }

    /**
     * Shows either the skeleton or the real content, never both. true makes the skeleton VISIBLE
     * and the swipe layout GONE, and false does the reverse. If the skeleton view is missing from
     * the layout, nothing changes.
     */
    private void showSkeletalLoading(boolean show) {
        if (skeletalLoading != null) {
            skeletalLoading.setVisibility(show ? View.VISIBLE : View.GONE);
            if (getView() != null) {
                View scrollContent = getView().findViewById(R.id.swipeRefreshLayout);
                if (scrollContent != null) {
                    scrollContent.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            }
        }
    }

    private void showLoading(boolean show) {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void hideLoading() {
        showLoading(false);
    }

    private void showErrorSnackbar(String message) {
        if (getView() != null) {
            Snackbar snackbar = Snackbar.make(getView(), message, Snackbar.LENGTH_LONG);
            // Retry runs refreshProfileData, which repeats both the profile and stats requests,
            // not only the one that failed.
            snackbar.setAction("Retry", v -> refreshProfileData());
            // The two-argument getColor takes a theme, and null resolves the color without theme
            // attributes.
            snackbar.setActionTextColor(getResources().getColor(R.color.action_primary, null));
            snackbar.show();
        }
    }

    /**
     * Fills every stat view and the partner badge from one StatsData. stats is used without a null
     * check, so it must come from a successful reply.
     */
    private void updateStatsUI(DriverStatsResponse.StatsData stats) {
        // Update stats display
        tvTotalTrips.setText(String.valueOf(stats.totalTrips));

        // Format earnings with K notation if needed
        if (stats.totalEarnings >= 1000) {
            // At 1000 and above, earnings are shown in thousands with one decimal, e.g. 12345
            // becomes "ETB 12.3K". Below 1000 they are rounded to whole units, e.g. 850.4 becomes
            // "ETB 850". String.format uses the default locale, so the decimal separator can
            // differ from device to device.
            tvTotalEarnings.setText(String.format("ETB %.1fK", stats.totalEarnings / 1000));
        } else {
            tvTotalEarnings.setText(String.format("ETB %.0f", stats.totalEarnings));
        }

        tvOnlineHours.setText(stats.onlineHours + "h");
        if (tvOnlineHoursVisual != null) {
            tvOnlineHoursVisual.setText(stats.onlineHours + "h");
        }

        // The rating text is the raw value. The thresholds below choose the badge and its tint:
        // 4.8 or more is gold, from 4.0 up to below 4.8 is silver (e.g. 4.5), and anything lower
        // is bronze (e.g. 3.9).
        rating.setText(String.valueOf(stats.averageRating));
        
        // Update partner status based on rating
        if (stats.averageRating >= 4.8) {
            tvPartnerStatus.setText("GOLD PARTNER");
            partnerBadgeContainer.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.premium_gold, null)));
        } else if (stats.averageRating >= 4.0) {
            tvPartnerStatus.setText("SILVER PARTNER");
            partnerBadgeContainer.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.premium_silver, null)));
        } else {
            tvPartnerStatus.setText("BRONZE PARTNER");
            partnerBadgeContainer.setBackgroundTintList(android.content.res.ColorStateList.valueOf(getResources().getColor(R.color.premium_bronze, null)));
        }

        Log.d(TAG, "Stats updated - Trips: " + stats.totalTrips +
                ", Earnings: " + stats.totalEarnings);
    }

    private void loadRatingFromAPI() {
    }

    /**
     * Used after any failed stats load. It resets the counters and rating text but leaves the
     * partner badge as the last successful load set it.
     */
    private void setDefaultStats() {
        tvTotalTrips.setText("0");
        tvTotalEarnings.setText("ETB 0");
        tvOnlineHours.setText("0h");
        if (tvOnlineHoursVisual != null) {
            tvOnlineHoursVisual.setText("0h");
        }
        rating.setText("4.9");
    }

    // ================== CLICK LISTENERS ==================

    private void setupClickListeners() {
        // The edit button is used without a null check, so it must exist in the layout. The other
        // rows are optional and get listeners only when present.
        editProfileButton.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.VIRTUAL_KEY);
            Intent intent = new Intent(requireContext(), EditProfileActivity.class);
            startActivity(intent);
        });

        if (walletLayout != null) {
            walletLayout.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                Intent intent = new Intent(requireContext(), MyAccounts.class);
                startActivity(intent);
            });
        }

        if (myDocumentsLayout != null) {
            myDocumentsLayout.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                Intent intent = new Intent(requireContext(), MyDocumentsActivity.class);
                startActivity(intent);
            });
        }

        if (vehicleSettingsLayout != null) {
            vehicleSettingsLayout.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                Intent intent = new Intent(requireContext(), VehicleSettingsActivity.class);
                startActivity(intent);
            });
        }

        if (supportLayout != null) {
            supportLayout.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
                showSupportDialog();
            });
        }

        if (logoutButton != null) {
            logoutButton.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                showLogoutConfirmation();
            });
        }
    }

    private void showSupportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.ModernDialogTheme);
        builder.setTitle("Help & Support");
        builder.setMessage("Need help? Contact us at:\n\nEmail: support@driver-help.example\nPhone: +251 XXX XXX XXX");
        // OK with a null listener only closes the dialog.
        builder.setPositiveButton("OK", null);
        builder.show();
    }

    // ================== LOGOUT ==================

    private void showLogoutConfirmation() {
        new AlertDialog.Builder(requireContext(), R.style.ModernDialogTheme)
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout", (dialog, which) -> {
                            // clear() removes every key in "auth", both the token and the cached
                            // user, while "driver_preferences" is kept.
                            requireActivity()
                                    .getSharedPreferences("auth", Context.MODE_PRIVATE)
                                    .edit()
                                    .clear()
                                    .apply();

                            Intent intent = new Intent(requireContext(), LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK finishes the activities of the
                            // current task, so Back from the login screen cannot return to this
                            // profile.
                            intent.setFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK
                                            | Intent.FLAG_ACTIVITY_CLEAR_TASK
                            );
                            startActivity(intent);
                        }
                )
                .setNegativeButton("Cancel", null)
                .show();
    }
}
