/*
 * Drives the driver's "on the way to pickup" sheet, from ride details passed in as arguments
 * through to arrival or cancellation. onCreateView runs fixed steps: bind views, read arguments
 * into fields and initial texts, ask the background service to track the ride, start the ETA
 * countdown, start a five-second location poll, then wire the buttons. Each location fix
 * recomputes straight-line distance and an estimated ETA, updates both the expanded and minimized
 * texts, and replaces the shared countDownTimer. The action buttons call the ride API with the
 * saved bearer token, and onDestroyView stops the timer and the poll.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.R;
import com.zenrira.ecabdriverapp.fragments.base.MinimizableBottomSheet;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Layout, minimize/expand state and the live-update hook come from MinimizableBottomSheet; this
 * class supplies the en-route content and actions.
 */
public class DriverEnRouteBottomSheet extends MinimizableBottomSheet {
    private static final String ARG_TEXT = "button_text";
    private static final String ARG_NAME = "passenger_name";
    private static final String ARG_PICKUP = "pickup_address";
    private static final String ARG_ETA = "eta";
    private static final String ARG_PASSENGER_PHONE = "passenger_phone";
    private static final String ARG_RIDE_ID = "ride_id";
    private static final String ARG_PICKUP_LAT = "pickup_lat";
    private static final String ARG_PICKUP_LNG = "pickup_lng";

    private TextView tvPassengerName, tvStatusTimer, tvETA, tvDistance;
    private Button btnMarkArrived, btnCancelRide, btnCallPassenger, btnSos;

    private TextView tvMinimizedStatus, tvMinimizedInfo;
    private ImageButton btnMinimize, btnExpand;

    /**
     * Empty when the sheet was built without a ride, which disables arrival, SOS and tracking and
     * makes cancel close the sheet locally.
     */
    private String rideId;
    private String passengerPhone;
    /**
     * Null when no usable pickup coordinates were given; distance and ETA then stay at their
     * "Calculating..." text.
     */
    private LatLng pickupLocation;
    private Location currentLocation;
    private FusedLocationProviderClient fusedLocationClient;

    /**
     * Replaced on every location update, so only the latest instance is live and onDestroyView can
     * cancel it.
     */
    private CountDownTimer countDownTimer;
    private long startTime;
    private int initialEtaMinutes;

    private Handler locationHandler;
    private Runnable locationRunnable;

    /**
     * The framework recreates fragments through this no-argument constructor, so state must travel
     * in the arguments Bundle.
     */
    public DriverEnRouteBottomSheet() {}

    public static DriverEnRouteBottomSheet newInstance(String buttonText, String passengerName,
                                                       String pickupAddress, String etaMinutes,
                                                       String passengerPhone, String rideId,
                                                       double pickupLat, double pickupLng) {
        // Values go into the arguments Bundle rather than fields so they are restored if the
        // fragment is recreated.
        DriverEnRouteBottomSheet sheet = new DriverEnRouteBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_TEXT, buttonText);
        args.putString(ARG_NAME, passengerName);
        args.putString(ARG_PICKUP, pickupAddress);
        args.putString(ARG_ETA, etaMinutes);
        args.putString(ARG_PASSENGER_PHONE, passengerPhone);
        args.putString(ARG_RIDE_ID, rideId);
        args.putDouble(ARG_PICKUP_LAT, pickupLat);
        args.putDouble(ARG_PICKUP_LNG, pickupLng);
        sheet.setArguments(args);
        return sheet;
    }


    // Overload without ride id or pickup coordinates
    public static DriverEnRouteBottomSheet newInstance(String buttonText, String passengerName,
                                                       String pickupAddress, String etaMinutes,
                                                       String passengerPhone) {
        // Passes an empty ride id and 0.0 coordinates, which initializeData treats as "no ride"
        // and "no pickup location".
        return newInstance(buttonText, passengerName, pickupAddress, etaMinutes, passengerPhone, "", 0.0, 0.0);
    }

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Binding the base class's minimizedView and expandedView before anything else lets later
        // steps such as listener setup and minimize/expand find them.
        View view = inflater.inflate(R.layout.bottom_sheet_en_route_enhanced, container, false);

        // Get minimizable views
        minimizedView = view.findViewById(R.id.minimizedView);
        expandedView = view.findViewById(R.id.expandedView);

        // Must run before initializeData, which writes into these views, and initializeData must
        // run before the tracking and timer steps, which read rideId and initialEtaMinutes.
        initializeViews(view);
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        initializeData();
        notifyServiceStartTracking();
        setupUI();
        startRealTimeUpdates();
        setupButtonListeners();

        return view;
    }

    private void initializeViews(View view) {
        tvPassengerName = view.findViewById(R.id.tvPassengerName);
        tvStatusTimer = view.findViewById(R.id.tvStatusTimer);
        tvETA = view.findViewById(R.id.tvETA);
        tvDistance = view.findViewById(R.id.tvDistance);
        btnMarkArrived = view.findViewById(R.id.btnMarkArrived);
        btnCancelRide = view.findViewById(R.id.btnCancelRide);
        btnCallPassenger = view.findViewById(R.id.btnCallPassenger);
        btnSos = view.findViewById(R.id.btnSos);
        // Minimized views
        btnMinimize = view.findViewById(R.id.btnMinimize);
        tvMinimizedStatus = view.findViewById(R.id.tvMinimizedStatus);
        tvMinimizedInfo = view.findViewById(R.id.tvMinimizedInfo);
        btnExpand = view.findViewById(R.id.btnExpand);
    }

    private void initializeData() {
        // With no arguments none of the fields or initial texts are set, and initialEtaMinutes
        // stays 0 for the timer.
        if (getArguments() != null) {
            String passengerName = getArguments().getString(ARG_NAME, "Passenger");
            String eta = getArguments().getString(ARG_ETA, "5");
            passengerPhone = getArguments().getString(ARG_PASSENGER_PHONE, "");
            String buttonText = getArguments().getString(ARG_TEXT, "Mark Arrived");
            rideId = getArguments().getString(ARG_RIDE_ID, "");

            double pickupLat = getArguments().getDouble(ARG_PICKUP_LAT, 0.0);
            double pickupLng = getArguments().getDouble(ARG_PICKUP_LNG, 0.0);

            // A coordinate of exactly 0.0 in either component is read as missing, matching the
            // short newInstance overload.
            if (pickupLat != 0.0 && pickupLng != 0.0) {
                pickupLocation = new LatLng(pickupLat, pickupLng);
            } else {
                pickupLocation = null;
            }

            try {
                // Non-digits are stripped before parsing, so "12 min" gives 12; text with no
                // digits gives an empty string, which throws and falls back to 5.
                initialEtaMinutes = Integer.parseInt(eta.replaceAll("\\D+", ""));
            } catch (NumberFormatException e) {
                initialEtaMinutes = 5; // fallback
            }

            startTime = System.currentTimeMillis();

            // Set initial text
            tvPassengerName.setText(passengerName);
            tvETA.setText("ETA: " + initialEtaMinutes + " min");
            btnMarkArrived.setText(buttonText);
            tvDistance.setText("Distance: Calculating...");

            // Set minimized view initial text
            tvMinimizedInfo.setText(initialEtaMinutes + " min • Calculating...");
        }
    }

    private void setupUI() {
        // Update timer in real-time
        startTimer(initialEtaMinutes, tvStatusTimer);

        // Bottom sheet settings
        setPeekHeight(80);
        // The sheet is kept on screen while the driver is en route; it is closed from code after
        // arriving or cancelling.
        setDismissible(false);
        setAllowOutsideClick(false);
    }

    private void startRealTimeUpdates() {
        // Real-time location and distance updates
        locationHandler = new Handler(Looper.getMainLooper());
        locationRunnable = new Runnable() {
            @Override
            public void run() {
                updateLiveData();
                // The runnable reschedules itself, so the loop keeps going until onDestroyView
                // removes it.
                locationHandler.postDelayed(this, 5000L); // Update every 5 seconds
            }
        };
        locationHandler.post(locationRunnable);
    }

    @Override
    protected void updateLiveData() {
        // Get current location for distance calculation
        try {
            // requireContext-style calls and view writes are not valid once the fragment is
            // detached, so polling ticks after detach do nothing.
            if (!isAdded()) {
                return; // Exit early if fragment is detached
            }

            // Uses the last cached fix instead of requesting a new one; a null result (no cached
            // fix yet) is skipped and retried on the next tick.
            fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                // A fix arriving after onDestroyView would start a countdown that nothing cancels.
                if (location != null && getView() != null) {
                    currentLocation = location;
                    updateDistanceAndProgress();
                }
            });
        } catch (SecurityException e) {
            // Thrown when location permission is missing; the tick is logged and the next tick
            // tries again.
            Log.e("DriverEnRoute", "Location permission not granted", e);
        }
    }

    private void updateDistanceAndProgress() {
        // Without both points nothing is updated and the texts set in initializeData remain.
        if (currentLocation != null && pickupLocation != null) {
            float[] results = new float[1];
            // Straight-line (great-circle) distance in metres written into results[0], not a road
            // distance.
            Location.distanceBetween(
                    currentLocation.getLatitude(), currentLocation.getLongitude(),
                    pickupLocation.latitude, pickupLocation.longitude,
                    results
            );

            float distanceKm = results[0] / 1000; // Convert to km
            // Shows at most one decimal and drops a trailing zero: 1234 m becomes "1.2 km", 2000 m
            // becomes "2 km".
            DecimalFormat df = new DecimalFormat("#.#");
            String distance = df.format(distanceKm) + " km";

            // Calculate ETA from the current distance
            int realTimeEta = calculateRealTimeETA(distanceKm);

            // Update UI elements
            tvDistance.setText("Distance: " + distance);
            // The ETA shown here comes from distance alone and replaces the one passed in at
            // creation.
            tvETA.setText("ETA: " + realTimeEta + " min");

            // Update countdown timer with new ETA
            updateCountdownTimer(realTimeEta);

            // Update minimized view
            tvMinimizedInfo.setText(realTimeEta + " min • " + distance);

            // Auto-expand when close
            if (distanceKm < 0.1 && isMinimized) {
                // Under 100 m from pickup a minimized sheet opens itself so the arrive button is
                // visible.
                expand();
            }
        }
    }

    /**
     * Estimates minutes from distance using a speed band, then clamps to 1–45. Example: 1.2 km
     * uses 25 km/h, about 0.417 km/min, giving 2.88 and rounding to 3. 0.05 km uses 15 km/h,
     * giving 0.2, which rounds to 0 and is raised to 1. 40 km uses 45 km/h, giving about 53, which
     * is capped at 45.
     */
    private int calculateRealTimeETA(float distanceKm) {
        // Assumed average speed depends on how far away the pickup is
        float averageSpeedKmPerHour;

        if (distanceKm < 0.5) {
            averageSpeedKmPerHour = 15;
        } else if (distanceKm < 2.0) {
            averageSpeedKmPerHour = 25;
        } else if (distanceKm < 5.0) {
            averageSpeedKmPerHour = 35;
        } else {
            averageSpeedKmPerHour = 45;
        }

        // Convert speed to km/min
        float speedKmPerMin = averageSpeedKmPerHour / 60;

        // Calculate ETA in minutes
        int eta = Math.round(distanceKm / speedKmPerMin);

        // Ensure minimum and maximum bounds
        eta = Math.max(1, Math.min(eta, 45)); // Between 1 and 45 minutes

        return eta;
    }




    /**
     * Haptic feedback is fired before each action so the tap is felt even when the action shows a
     * dialog or waits on the network.
     */
    private void setupButtonListeners() {
        // Mark Arrived Button
        btnMarkArrived.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK);
            markArrived();
        });

        // Cancel Ride Button
        btnCancelRide.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            cancelRide();
        });

        // Call Passenger Button
        btnCallPassenger.setOnClickListener(v -> {
            v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            callPassenger();
        });

        // Minimize/Expand Controls
        if (btnMinimize != null) btnMinimize.setOnClickListener(v -> minimize());
        if (btnExpand != null) btnExpand.setOnClickListener(v -> expand());
        // Tapping anywhere on the minimized bar also expands the sheet.
        if (minimizedView != null) minimizedView.setOnClickListener(v -> expand());

        if (btnSos != null) {
            btnSos.setOnClickListener(v -> {
                v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                triggerSos();
            });
        }
    }

    @Override
    protected void showMinimizedView() {
        // Only the minimized bar's visibility is switched here; the expanded content is left to
        // the base class.
        if (minimizedView != null) {
            minimizedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showExpandedView() {
        if (minimizedView != null) {
            minimizedView.setVisibility(View.GONE);
        }
    }


    private void markArrived() {
        // Returns without feedback when there is no ride id, since the server call needs it.
        if (!isAdded() || rideId.isEmpty()) return;


        // A missing token reads as "", so the request is still sent with just "Bearer " as the
        // header value.
        SharedPreferences prefs = requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");


        Map<String, String> body = new HashMap<>();
        body.put("status", "arrived");


        // Disabling the button blocks repeat taps while the request is in flight; both failure
        // paths restore it.
        btnMarkArrived.setEnabled(false);
        btnMarkArrived.setText("Updating...");


        ApiClient.getApiService().markDriverArrived(rideId, "Bearer " + token, body)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // The response may arrive after the sheet is gone, and requireContext
                        // would throw, so late callbacks are ignored.
                        if (!isAdded()) return;

                        if (response.isSuccessful()) {
                            Toast.makeText(requireContext(), "Arrived at pickup", Toast.LENGTH_SHORT).show();

                            // The next-step sheet is shown on the activity's fragment manager
                            // before this one is dismissed, so the flow continues even though this
                            // fragment goes away.
                            StartRideBottomSheet startRideBottomSheet = StartRideBottomSheet.newInstance(rideId);
                            startRideBottomSheet.show(requireActivity().getSupportFragmentManager(), "StartRideBottomSheet");
                            dismiss();
                        } else {
                            btnMarkArrived.setEnabled(true);
                            btnMarkArrived.setText("Mark Arrived");
                            Toast.makeText(requireContext(), "Failed to update status", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        if (!isAdded()) return;

                        btnMarkArrived.setEnabled(true);
                        btnMarkArrived.setText("Mark Arrived");
                        Toast.makeText(requireContext(), "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * The confirmation dialog keeps an accidental tap from cancelling; only the positive button
     * reaches the server call.
     */
    private void cancelRide() {
        // Show confirmation dialog
        new AlertDialog.Builder(requireContext())
                .setTitle("Cancel Ride")
                .setMessage("Are you sure you want to cancel this ride?")
                .setPositiveButton("Yes, Cancel", (dialog, which) -> {
                    performCancelRide();
                })
                .setNegativeButton("No", null)
                .show();
    }

    private void performCancelRide() {
        // With no ride id there is nothing to cancel remotely, so the sheet just closes.
        if (rideId.isEmpty()) {
            dismiss();
            return;
        }

        SharedPreferences prefs = requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE);
        String token = prefs.getString("token", "");

        // Cancel the ride on the server
        ApiClient.getApiService().cancelRide(rideId, "Bearer " + token)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(@NonNull Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                        if (!isAdded()) return;

                        if (response.isSuccessful()) {
                            Toast.makeText(requireContext(), "Ride cancelled successfully",
                                    Toast.LENGTH_SHORT).show();
                            dismiss();
                        } else {
                            // On a rejected cancel the sheet stays open so the driver can keep
                            // going or try again.
                            Toast.makeText(requireContext(), "Failed to cancel ride",
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(@NonNull Call<ResponseBody> call, @NonNull Throwable t) {
                        if (!isAdded()) return;

                        Toast.makeText(requireContext(), "Network error",
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private void callPassenger() {
        // ACTION_DIAL only opens the dialer with the number filled in; the driver places the call,
        // so no call permission is needed.
        if (!passengerPhone.isEmpty()) {
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + passengerPhone));
            startActivity(callIntent);
        } else {
            Toast.makeText(requireContext(), "Passenger phone number not available",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Prefers Google Maps turn-by-turn navigation to the pickup coordinates, and falls back to any
     * app that handles the same URI.
     */
    private void openNavigation() {
        if (pickupLocation != null) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" +
                    pickupLocation.latitude + "," + pickupLocation.longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            // Restricting the intent to the Maps package makes resolveActivity return null when
            // Maps is not installed, which selects the fallback.
            mapIntent.setPackage("com.google.android.apps.maps");

            if (mapIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                // Fallback to any app that handles the navigation URI
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(fallbackIntent);
            }
        } else {
            Toast.makeText(requireContext(), "Pickup location not available",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Counts down from the given minutes and shows mm:ss with an urgency mark. Example: 12 minutes
     * gives 720000 ms; a tick with 125000 ms left shows 2 min 5 s as "⚡ 02:05", and at 1 minute or
     * less the mark changes again.
     */
    private void startTimer(int etaMinutes, TextView tvStatusTimer) {
        // The 60L and 1000L literals make the product a long, so large minute values do not
        // overflow int arithmetic.
        long millis = etaMinutes * 60L * 1000L;
        countDownTimer = new CountDownTimer(millis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int mins = (int) (millisUntilFinished / 1000 / 60);
                int secs = (int) ((millisUntilFinished / 1000) % 60);

                // Add urgency indicators
                String emoji = "";
                if (mins <= 1) emoji = "🚨";
                else if (mins <= 3) emoji = "⚡";
                else emoji = "🕐";

                String timeText = String.format("%s %02d:%02d", emoji, mins, secs);
                tvStatusTimer.setText(timeText);
            }

            @Override
            public void onFinish() {
                tvStatusTimer.setText("🎯 You should be arriving now!");
            }
        }.start();
    }

    /**
     * Called on every location update, so the countdown restarts from the freshly estimated ETA
     * each time rather than running continuously.
     */
    private void updateCountdownTimer(int newEtaMinutes) {
        if (countDownTimer != null) {
            // Cancelling first keeps a single timer writing to tvStatusTimer; otherwise old and
            // new timers would overwrite each other's text.
            countDownTimer.cancel();
        }
        startTimer(newEtaMinutes, tvStatusTimer);
    }

    private void notifyServiceStartTracking() {
        // Tracking is only requested for a real ride, since the ride id is the only data sent to
        // the service.
        if (rideId == null || rideId.isEmpty()) return;

        Intent serviceIntent = new Intent(requireContext(), ECABBackgroundService.class);
        serviceIntent.setAction("START_RIDE_TRACKING");
        serviceIntent.putExtra("ride_id", rideId);

        // From Android O a service started from the app must be started as a foreground service,
        // and it must then call startForeground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(serviceIntent);
        } else {
            requireContext().startService(serviceIntent);
        }
    }

    private void triggerSos() {
        // The SOS endpoint is per ride, so without an id the driver is told immediately instead of
        // getting a failed request.
        if (rideId == null || rideId.isEmpty()) {
            Toast.makeText(requireContext(), "Error: Ride ID missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        // Confirm first so accidental taps can be cancelled
        new androidx.appcompat.app.AlertDialog.Builder(requireContext())
                .setTitle("Emergency SOS")
                .setMessage("Are you sure you want to trigger an SOS alert? This will immediately notify the admin and capture your current location.")
                .setPositiveButton("Trigger SOS", (dialog, which) -> {

                    // Immediate feedback, because the server result arrives asynchronously and may
                    // take a while.
                    Toast.makeText(requireContext(), "Sending SOS...", Toast.LENGTH_SHORT).show();

                    SharedPreferences prefs = requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE);
                    String token = prefs.getString("token", "");

                    ApiClient.getApiService().triggerSos(rideId, "Bearer " + token).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            // Results that arrive after the sheet is gone are dropped, as in the
                            // other API callbacks.
                            if (!isAdded()) return;
                            if (response.isSuccessful()) {
                                Toast.makeText(requireContext(), "SOS activated! Admin has been notified.", Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(requireContext(), "Failed to activate SOS.", Toast.LENGTH_LONG).show();
                            }
                        }
                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            if (!isAdded()) return;
                            Toast.makeText(requireContext(), "Network error while activating SOS.", Toast.LENGTH_LONG).show();
                        }
                    });
                })
                .setNegativeButton("Cancel", null)
                .show();
    }



    @Override
    public void onDestroyView() {
        // Stopping the timer and the poll here keeps them from writing to views that no longer
        // exist after this point.
        super.onDestroyView();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (locationHandler != null && locationRunnable != null) {
            // Removing the pending callback breaks the self-rescheduling loop started in
            // startRealTimeUpdates.
            locationHandler.removeCallbacks(locationRunnable);
        }
    }
}
