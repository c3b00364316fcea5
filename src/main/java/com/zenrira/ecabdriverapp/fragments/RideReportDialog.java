/*
 * Shows a ride summary as a dialog and lets the driver rate the passenger. A factory packs the
 * ride fields into string arguments. onViewCreated reads them back, fills the text views with "-"
 * for any missing value and wires the submit button to submitReport. submitReport checks the ride
 * ID, the rating and the stored auth token in that order, then asynchronously posts the rounded
 * score and an optional comment through the API service. The callback reports the outcome in a
 * toast and dismisses the dialog, while onStart widens the window to most of the screen.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.ChipGroup;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.R;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RideReportDialog extends DialogFragment {

    /**
     * Bundle keys shared by newInstance and onViewCreated, so each argument is written and read
     * under the same name.
     */
    private static final String ARG_RIDE_ID = "ride_id";
    private static final String ARG_PICKUP = "pickup";
    private static final String ARG_DROP = "drop";
    private static final String ARG_DISTANCE = "distance";
    private static final String ARG_DURATION = "duration";
    private static final String ARG_DATETIME = "datetime";
    private static final String ARG_FARE = "fare";
    private static final String ARG_DRIVER_EARNINGS = "driver_earnings";
    private static final String ARG_PLATFORM_COMMISSION = "platform_commission";
    private static final String ARG_COMMISSION_RATE = "commission_rate";
    private static final String ARG_PAYMENT_METHOD = "payment_method";

    /**
     * Filled from the arguments in onViewCreated; they stay null if the dialog was created without
     * arguments.
     */
    private String rideId;
    private String pickup;
    private String drop;
    private String distance;
    private String duration;
    private String dateTime;
    private String fare;
    private String driverEarnings;
    private String platformCommission;
    private String commissionRate;
    private String paymentMethod;

    // Views
    private TextView tvPickup;
    private TextView tvDrop;
    private TextView tvDistance;
    private TextView tvDuration;
    private TextView tvDateTime;
    private TextView tvFare;
    private TextView tvDriverEarnings;
    private TextView tvPlatformCommission;
    private TextView tvCommissionRate;
    private TextView tvPaymentMethod;
    private RatingBar ratingBar;
    private EditText etFeedback;
    private MaterialButton btnSubmit;
    private ChipGroup chipGroup;

    /**
     * Factory method for the full UI with driver earnings
     */
    public static RideReportDialog newInstance(String rideId, String pickup, String drop,
                                               String distance, String duration, String dateTime,
                                               String fare, String driverEarnings,
                                               String platformCommission, String commissionRate,
                                               String paymentMethod) {
        // The ride fields travel in the arguments Bundle rather than a constructor, so the
        // fragment framework can restore them when it recreates the dialog.
        RideReportDialog fragment = new RideReportDialog();
        Bundle args = new Bundle();
        args.putString(ARG_RIDE_ID, rideId);
        args.putString(ARG_PICKUP, pickup);
        args.putString(ARG_DROP, drop);
        args.putString(ARG_DISTANCE, distance);
        args.putString(ARG_DURATION, duration);
        args.putString(ARG_DATETIME, dateTime);
        args.putString(ARG_FARE, fare);
        args.putString(ARG_DRIVER_EARNINGS, driverEarnings);
        args.putString(ARG_PLATFORM_COMMISSION, platformCommission);
        args.putString(ARG_COMMISSION_RATE, commissionRate);
        args.putString(ARG_PAYMENT_METHOD, paymentMethod);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Factory method without ride ID, using default distance, earnings and payment values
     */
    public static RideReportDialog newInstance(String pickup, String drop, String duration, String dateTime, String fare) {
        // Passes an empty ride ID, so a dialog built here shows the report, but submitReport stops
        // at its ride ID check, shows the "Ride ID missing" toast and dismisses.
        return newInstance("", pickup, drop, "0 km", duration, dateTime, fare, "0.00 ETB", "0.00 ETB", "0%", "cash");
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_ride_report, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getArguments() != null) {
            rideId = getArguments().getString(ARG_RIDE_ID);
            pickup = getArguments().getString(ARG_PICKUP);
            drop = getArguments().getString(ARG_DROP);
            distance = getArguments().getString(ARG_DISTANCE);
            duration = getArguments().getString(ARG_DURATION);
            dateTime = getArguments().getString(ARG_DATETIME);
            fare = getArguments().getString(ARG_FARE);
            driverEarnings = getArguments().getString(ARG_DRIVER_EARNINGS);
            platformCommission = getArguments().getString(ARG_PLATFORM_COMMISSION);
            commissionRate = getArguments().getString(ARG_COMMISSION_RATE);
            paymentMethod = getArguments().getString(ARG_PAYMENT_METHOD);
        }

        // Initialize views
        tvPickup = view.findViewById(R.id.tvPickup);
        tvDrop = view.findViewById(R.id.tvDrop);
        tvDistance = view.findViewById(R.id.tvDistance);
        tvDuration = view.findViewById(R.id.tvDuration);
        tvDateTime = view.findViewById(R.id.tvDateTime);
        tvFare = view.findViewById(R.id.tvFare);
        tvDriverEarnings = view.findViewById(R.id.tvDriverEarnings);
        tvPlatformCommission = view.findViewById(R.id.tvPlatformCommission);
        tvCommissionRate = view.findViewById(R.id.tvCommissionRate);
        tvPaymentMethod = view.findViewById(R.id.tvPaymentMethod);
        ratingBar = view.findViewById(R.id.ratingBar);
        etFeedback = view.findViewById(R.id.etFeedback);
        btnSubmit = view.findViewById(R.id.btnSubmit);

        // Set data
        if (tvPickup != null) tvPickup.setText(safeString(pickup));
        // These null checks let a layout that lacks one of the ids still show the rest; safeString
        // turns a missing argument into "-".
        if (tvDrop != null) tvDrop.setText(safeString(drop));
        if (tvDistance != null) tvDistance.setText(safeString(distance));
        if (tvDuration != null) tvDuration.setText(safeString(duration));
        if (tvDateTime != null) tvDateTime.setText(safeString(dateTime));
        if (tvFare != null) tvFare.setText(safeString(fare));
        if (tvDriverEarnings != null) tvDriverEarnings.setText(safeString(driverEarnings));
        if (tvPlatformCommission != null) tvPlatformCommission.setText(safeString(platformCommission));
        if (tvCommissionRate != null) tvCommissionRate.setText(safeString(commissionRate));
        if (tvPaymentMethod != null) tvPaymentMethod.setText(safeString(paymentMethod));


       // if submit clicked

        btnSubmit.setOnClickListener(v -> {

            // btnSubmit is used without a null check, unlike the text views, so the layout must
            // define R.id.btnSubmit or view setup throws.
            submitReport();

        });



    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog and its window can be null, for example when the fragment is shown embedded
        // rather than as a dialog.
        if (getDialog() != null && getDialog().getWindow() != null) {
            // The width is 95% of the screen width in pixels, truncated, e.g. 1080 becomes 1026.
            // The height wraps the content.
            int width = (int) (requireContext().getResources().getDisplayMetrics().widthPixels * 0.95);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setLayout(width, height);
            // Replacing the default window background with transparent leaves only the inflated
            // layout's own drawing visible.
            getDialog().getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }


    //SECTION : SUBMIT THE RATING TO BE SAVE IN THE BACKEND SYSTEM

    private void submitReport() {
        // Validate ride ID
        if (TextUtils.isEmpty(rideId)) {
            // A null or empty ride ID ends the flow before any rating is read or any request is
            // sent.
            Toast.makeText(requireContext(), "Unable to submit rating. Ride ID missing.", Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        float rating = ratingBar.getRating();
        String feedback = etFeedback.getText() != null ? etFeedback.getText().toString().trim() : "";

        // A rating below one star (0, or 0.5 on a half-step bar) keeps the dialog open so the
        // driver can choose again. Unlike the other checks, this one does not dismiss.
        if (rating < 1) {
            Toast.makeText(requireContext(), "Please rate the passenger (minimum 1 star).", Toast.LENGTH_SHORT).show();
            return;
        }

        // Get authentication token
        String token = requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("token", "");

        // The token comes from the "auth" preferences under "token", and a missing entry yields
        // "". Both cases close the dialog without a request.
        if (token.isEmpty()) {
            Toast.makeText(requireContext(), "Authentication error. Please login again.", Toast.LENGTH_SHORT).show();
            dismiss();
            return;
        }

        // Prepare rating data for backend
        Map<String, Object> ratingData = new HashMap<>();
        // Math.round on a float returns an int and rounds halves up, e.g. 3.5 becomes 4 and 4.4
        // becomes 4. The "comment" key is left out entirely when the trimmed feedback is empty.
        ratingData.put("score", Math.round(rating)); // store as integer
        if (!TextUtils.isEmpty(feedback)) {
            ratingData.put("comment", feedback);
        }

        Log.d("RideReportDialog", "Submitting rating for ride: " + rideId + ", score: " + Math.round(rating));

        // Send to backend
        ApiClient.getApiService().ratePassenger(rideId, "Bearer " + token, ratingData)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        // The callback runs after the request completes, possibly after the dialog
                        // has closed. Returning when it is not added avoids requireContext
                        // throwing once the fragment is detached.
                        if (!isAdded()) return;

                        if (response.isSuccessful()) {
                            Toast.makeText(requireContext(),
                                    "✅ Rating submitted successfully! Thank you for your feedback.",
                                    Toast.LENGTH_LONG).show();
                            Log.d("RideReportDialog", "Rating submitted successfully");
                        } else {
                            String errorMsg = "Failed to submit rating";
                            try {
                                if (response.errorBody() != null) {
                                    // string() consumes the error body, so it is read once into a
                                    // local and reused for both the log and the extraction.
                                    String errorBody = response.errorBody().string();
                                    Log.e("RideReportDialog", "Rating submission failed: " + response.code() + " - " + errorBody);
                                    // Try to extract error message from JSON
                                    if (errorBody.contains("message")) {
                                        // Simple extraction
                                        int start = errorBody.indexOf("\"message\":\"") + 11;
                                        int end = errorBody.indexOf("\"", start);
                                        // The "message":" marker is 11 characters long, so start
                                        // lands just past it. When the marker is absent, indexOf
                                        // gives -1 and start becomes 10, which this check rejects.
                                        // For {"message":"Ride not found"} the marker is at index
                                        // 1, start is 12 and end finds the closing quote, giving
                                        // "Ride not found".
                                        if (start > 10 && end > start) {
                                            errorMsg = errorBody.substring(start, end);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A failure while reading or parsing the body leaves the default
                                // "Failed to submit rating" text for the toast.
                                Log.e("RideReportDialog", "Error parsing error response", e);
                            }
                            Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                        // Both a successful and a rejected response close the dialog, so this
                        // instance cannot be used to resubmit.
                        dismiss();
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        // Covers cases where no HTTP response was received, such as a network
                        // failure. It uses the same detached-fragment guard as onResponse.
                        if (!isAdded()) return;
                        Log.e("RideReportDialog", "Rating submission failed", t);
                        Toast.makeText(requireContext(),
                                "Network error. Please check your connection and try again.",
                                Toast.LENGTH_LONG).show();
                        dismiss();
                    }
                });
    }

    /**
     * Maps only null to "-", so the views never show "null"; empty strings are shown as empty.
     */
    private String safeString(String s) {
        return s == null ? "-" : s;
    }
}
