/*
 * Shows a driver's account-review status and polls a backend for it until the account is approved
 * or rejected, then moves on to the next screen. onStart runs one check at once and schedules a
 * self-repeating runnable on the main looper, and onStop cancels it, so automatic polling runs
 * only between those two callbacks. Every check, whether from the timer, swipe-to-refresh or the
 * refresh button, reads the bearer token from the "auth" preferences, enqueues a Retrofit call and
 * parses the JSON reply. The reply's approval_state goes to handleStatusUpdate, which either
 * paints a pending, rejected or not-submitted view or routes to another screen. setRefreshing
 * brackets each check so the spinner and refresh button show whether a request is in flight.
 */
package com.zenrira.ecabdriverapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class WaitingForApprovalActivity extends AppCompatActivity {

    /**
     * The same 20 s value is the delay before the first timed tick and the gap between ticks, so a
     * visible screen checks at 0 s, 20 s, 40 s and so on.
     */
    private final long AUTO_REFRESH_INTERVAL_MS = 20000; // 20 seconds
    /**
     * 12-hour clock with an AM/PM marker; a check at 14:05 shows as "02:05 PM" in an English
     * locale.
     */
    private final SimpleDateFormat timeFormatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());

    private TextView statusMessage;
    private TextView statusTitle;
    private TextView statusBadge;
    private TextView lastCheckedText;
    private TextView rejectionReason;
    private ImageView statusIcon;
    private CircularProgressIndicator approvalProgress;
    private MaterialButton logoutButton;
    private MaterialButton refreshButton;
    private MaterialButton supportButton;
    private SwipeRefreshLayout swipeRefreshLayout;

    private Handler approvalHandler;
    /**
     * Reschedules itself after every check, so the loop keeps going until removeCallbacks in
     * onStop takes it out of the queue. It does not wait for the previous reply, so a slow request
     * can overlap the next tick.
     */
    private final Runnable autoRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            checkApprovalStatus(false);
            approvalHandler.postDelayed(this, AUTO_REFRESH_INTERVAL_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waiting_for_approval);
        EdgeToEdge.enable(this);
        // These flags hide the status and navigation bars; with immersive sticky, an edge swipe
        // shows them only briefly.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        );


        // Bound to the main looper, so the polling runnable and the UI updates it triggers run on
        // the UI thread.
        approvalHandler = new Handler(Looper.getMainLooper());

        statusMessage = findViewById(R.id.status_message);
        statusTitle = findViewById(R.id.status_title);
        statusBadge = findViewById(R.id.status_badge);
        lastCheckedText = findViewById(R.id.last_checked_text);
        rejectionReason = findViewById(R.id.rejection_reason);
        statusIcon = findViewById(R.id.status_icon);
        approvalProgress = findViewById(R.id.approval_progress);
        logoutButton = findViewById(R.id.logout_button);
        refreshButton = findViewById(R.id.refresh_button);
        supportButton = findViewById(R.id.contact_support_button);
        swipeRefreshLayout = findViewById(R.id.approval_refresh_layout);

        // Swipe and button share the same check; setRefreshing disables the button while a call is
        // pending.
        swipeRefreshLayout.setOnRefreshListener(() -> checkApprovalStatus(true));
        refreshButton.setOnClickListener(v -> checkApprovalStatus(true));
        supportButton.setOnClickListener(v -> contactSupport());

        // Logout clears the stored "auth" session (token and user) and opens the login screen.
        logoutButton.setOnClickListener(v -> {
            getSharedPreferences("auth", MODE_PRIVATE).edit().clear().apply();
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        });

        // An enabled callback consumes every back press, so the user leaves only through logout,
        // approval, rejection or the support chooser.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                Toast.makeText(WaitingForApprovalActivity.this,
                        "Please stay on this screen while we verify your account.",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Placeholder shown until the first reply; the state painters replace it.
        statusMessage.setText("Your profile is under review. You will be notified once approved.");
    }

    @Override
    protected void onStart() {
        super.onStart();
        checkApprovalStatus(false);
        // Because onStop removes this runnable, coming back to the screen restarts a single loop
        // rather than stacking a second one.
        approvalHandler.postDelayed(autoRefreshRunnable, AUTO_REFRESH_INTERVAL_MS);
    }

    @Override
    protected void onStop() {
        super.onStop();
        approvalHandler.removeCallbacks(autoRefreshRunnable);
    }

    /**
     * Shared by timer, swipe and button. It turns the spinner on first, and every branch below
     * (success, unreadable reply, HTTP error, network failure, missing token) ends by turning it
     * off again.
     */
    private void checkApprovalStatus(boolean isManualRefresh) {
        setRefreshing(true);
        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        // A missing key yields the "" default, which fails the emptiness test and takes the
        // no-token branch without a request.
        String token = prefs.getString("token", "");
        if (token != null && !token.isEmpty()) {
            // Sent as an Authorization-style value of the form "Bearer <token>".
            token = "Bearer " + token;
            ApiService apiService = ApiClient.getApiService();
            Call<ResponseBody> call = apiService.getDriverApprovalStatus(token);
            // Enqueued asynchronously. Retrofit on Android delivers these callbacks on the main
            // thread, so the views can be touched directly.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A reply after the screen finished, e.g. a poll overlapping a manual refresh
                    // that already routed on, is dropped so the next screen is not opened twice.
                    if (isFinishing()) return;
                    if (response.isSuccessful() && response.body() != null) {
                        try {
                            // Reads and consumes the whole body at once; it cannot be read a
                            // second time.
                            String res = response.body().string();
                            JSONObject json = new JSONObject(res);
                            // getString throws if "approval_state" is absent, which ends in the
                            // toast below. "driver" is optional and becomes null when it is
                            // missing or not an object.
                            String state = json.getString("approval_state");
                            // A reply such as
                            // {"approval_state":"rejected","driver":{"reject_message":"Blurry
                            // licence"}} yields state "rejected" and a driver object carrying that
                            // message.
                            JSONObject driver = json.has("driver") ? json.optJSONObject("driver") : null;
                            handleStatusUpdate(state, driver);
                        } catch (IOException | JSONException e) {
                            Log.e("Error", e.toString());
                            Toast.makeText(WaitingForApprovalActivity.this,
                                    "Unable to read status", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // For a non-2xx reply, e.g. 401, the toast reads "Unable to fetch status
                        // (401)", and the timer keeps polling.
                        Toast.makeText(WaitingForApprovalActivity.this,
                                "Unable to fetch status (" + response.code() + ")",
                                Toast.LENGTH_LONG).show();
                    }
                    // Runs after the success, the unreadable-reply and the error path so the
                    // spinner and button are reset.
                    setRefreshing(false);
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    // Reached on transport errors such as no connection or a timeout, where no
                    // HTTP status exists.
                    Toast.makeText(WaitingForApprovalActivity.this,
                            "Error: " + t.getMessage(),
                            Toast.LENGTH_LONG).show();
                    Log.e("Error", t.toString());
                    setRefreshing(false);
                }
            });

        } else {
            // No request is made here, so the spinner is reset straight away.
            Toast.makeText(this, "Missing auth token. Please login again.", Toast.LENGTH_LONG).show();
            setRefreshing(false);
        }

    }

    /**
     * Stamps the check time first, so every parsed reply updates "Last checked" even when the
     * screen is about to close. Any unrecognised state string falls through to the pending view.
     */
    private void handleStatusUpdate(String state, JSONObject driver) {
        updateLastChecked();
        switch (state) {
            case "approved":
                // Paints the approved look briefly, then opens the main screen; finish() keeps
                // this screen off the back stack.
                applyApprovedState();
                Toast.makeText(this, "Request Approved! Taking you to your dashboard.", Toast.LENGTH_LONG).show();
                startActivity(new Intent(this, MainActivity.class));
                finish();
                break;

            case "rejected":
                // The driver object carries the optional reject message shown before routing to
                // the rejection screen.
                applyRejectedState(driver);
                startActivity(new Intent(this, RejectedActivity.class));
                finish();
                break;

            // Only the title, message and badge change here; the icon, timeline and
            // rejection-reason views keep whatever an earlier state set.
            case "not_submitted":
                statusTitle.setText("You have not submitted your documents yet");
                statusMessage.setText("Complete the onboarding form to start driving with ECAB.");
                statusBadge.setText("Action needed");
                statusBadge.setBackground(ContextCompat.getDrawable(this, R.drawable.status_pending_bg));
                break;

            case "pending":
            default:
                applyPendingState(driver);
                break;
        }
    }

    /**
     * Resets the rejection reason to hidden so a previous rejection message does not linger.
     */
    private void applyPendingState(JSONObject driver) {
        statusIcon.setImageResource(R.drawable.ic_hourglass);
        statusIcon.setColorFilter(ContextCompat.getColor(this, R.color.primary_orange));
        statusBadge.setText("Pending review");
        statusBadge.setBackground(ContextCompat.getDrawable(this, R.drawable.status_pending_bg));
        statusTitle.setText("We are validating your profile");
        statusMessage.setText("Expect an update soon. Keep this screen open and we will automatically refresh.");
        rejectionReason.setVisibility(View.GONE);
        highlightTimeline(false, false);
    }

    private void applyApprovedState() {
        statusIcon.setImageResource(R.drawable.ic_check_circle);
        statusIcon.setColorFilter(ContextCompat.getColor(this, R.color.success_green));
        statusBadge.setText("Approved");
        statusBadge.setBackground(ContextCompat.getDrawable(this, R.drawable.status_verified_bg));
        statusTitle.setText("You're good to go!");
        statusMessage.setText("Driver mode is unlocking. Redirecting you to the live map.");
        rejectionReason.setVisibility(View.GONE);
        highlightTimeline(true, true);
    }

    private void applyRejectedState(JSONObject driver) {
        statusIcon.setImageResource(R.drawable.ic_error);
        statusIcon.setColorFilter(ContextCompat.getColor(this, R.color.error_red));
        statusBadge.setText("Action required");
        statusBadge.setBackground(ContextCompat.getDrawable(this, R.drawable.status_pending_bg));
        statusTitle.setText("We need updated documents");
        // A null driver or a missing "reject_message" gives "", which selects the generic resubmit
        // text below; a message like "Blurry licence" is shown as is.
        String reason = driver != null ? driver.optString("reject_message", "") : "";
        rejectionReason.setVisibility(View.VISIBLE);
        rejectionReason.setText(reason.isEmpty() ? "Please resubmit your details to continue." : reason);
        statusMessage.setText("Tap the notification in your inbox or restart onboarding to fix the highlighted fields.");
        highlightTimeline(true, false);
    }

    /**
     * The two flags give three combinations in use: pending (false, false), rejected (true, false)
     * and approved (true, true). The step views are looked up on every call rather than cached in
     * fields.
     */
    private void highlightTimeline(boolean reviewCompleted, boolean activationReady) {
        ImageView reviewIcon = findViewById(R.id.step_review_icon);
        ImageView activationIcon = findViewById(R.id.step_activation_icon);
        TextView reviewText = findViewById(R.id.step_review_text);
        TextView activationText = findViewById(R.id.step_activation_text);

        reviewIcon.setImageResource(reviewCompleted ? R.drawable.ic_check_circle : R.drawable.ic_hourglass);
        reviewIcon.setColorFilter(ContextCompat.getColor(this,
                reviewCompleted ? R.color.success_green : R.color.warning_amber));
        reviewText.setTextColor(ContextCompat.getColor(this,
                reviewCompleted ? R.color.success_green : R.color.secodary_black));

        // Activation turns green with the go icon only when approved; otherwise it stays grey with
        // a clock.
        activationIcon.setImageResource(activationReady ? R.drawable.ic_go : R.drawable.ic_clock);
        activationIcon.setColorFilter(ContextCompat.getColor(this,
                activationReady ? R.color.success_green : R.color.gray));
        activationText.setTextColor(ContextCompat.getColor(this,
                activationReady ? R.color.success_green : R.color.secodary_black));
    }

    private void updateLastChecked() {
        String timestamp = timeFormatter.format(new Date());
        lastCheckedText.setText("Last checked: " + timestamp);
    }

    /**
     * Drives both indicators together and disables the refresh button while a request runs, so
     * button presses cannot pile up calls.
     */
    private void setRefreshing(boolean refreshing) {
        approvalProgress.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        if (!refreshing) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (!swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(true);
        }
        refreshButton.setEnabled(!refreshing);
    }

    private void contactSupport() {
        // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:support@company.example"));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Driver approval help");
        try {
            startActivity(Intent.createChooser(emailIntent, "Contact ECAB support"));
        } catch (Exception e) {
            Toast.makeText(this, "No email client installed.", Toast.LENGTH_SHORT).show();
        }
    }
}
