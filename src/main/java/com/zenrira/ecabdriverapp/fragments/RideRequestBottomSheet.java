/*
 * Shows an incoming ride request as a bottom sheet that the driver must accept or reject within a
 * ten-second countdown, while a looping sound and vibration play. newInstance packs the ride
 * fields into the fragment arguments. onCreateView fills the sheet from those arguments, starts a
 * one-second countdown on a main-thread handler and begins polling ride details every five
 * seconds. Each poll refreshes the text, and the first good response asks MainMapFragment to draw
 * the route. Accepting posts to the API, switches the map to navigation mode and replaces this
 * sheet with DriverEnRouteBottomSheet; rejecting or timing out posts a reject, ends the map's
 * active ride and dismisses the sheet, and onDestroyView then stops the countdown, polling and
 * alerts.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.Manifest;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.Model.RideDetailsResponse;
import com.zenrira.ecabdriverapp.R;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RideRequestBottomSheet extends BottomSheetDialogFragment {

    /**
     * Main-thread handler that drives only the countdown. It is kept separate from pollingHandler
     * so the buttons and onDestroyView can cancel the timer without touching polling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Built in onCreateView because it updates the timer views found in that call.
     */
    private Runnable countdown;
    /**
     * Countdown length in ticks of 1000 ms each, so the request times out after about ten seconds;
     * it is also the ProgressBar maximum.
     */
    private final int MAX_TIME = 10; // seconds
    /**
     * Kept per instance and not reset in onCreateView, so a view rebuilt for the same fragment
     * continues from the remaining count rather than starting over.
     */
    private int timeLeft = MAX_TIME;
    /**
     * Argument keys shared by newInstance and every later read. ARG_RIDE_ID is read again by
     * polling, accept, reject and the fallback sheet, so those paths require the sheet to have
     * been built through newInstance.
     */
    private static final String ARG_RIDE_ID = "ride_id";
    private static final String ARG_PASSENGER_NAME = "passenger_name";
    private static final String ARG_PICKUP_ADDRESS = "pickup_address";
    private static final String ARG_DROP_ADDRESS = "drop_address";
    private static final String ARG_FARE = "fare";
    private static final String ARG_PASSENGER_PHONE = "passenger_phone";

    /**
     * Created in startRealTimeUpdates; onDestroyView null-checks it because polling only exists
     * once onCreateView has run.
     */
    private Handler pollingHandler;
    private Runnable pollingRunnable;
    /**
     * Set right after the first successful poll hands coordinates to drawRouteOnMap, so later
     * polls refresh the text only and never call it again.
     */
    private boolean isRouteDrawn = false;

    /**
     * Held between startAlerts and stopAlerts so the same ringtone and vibrator that were started
     * can be stopped from the buttons, from a restart in onStart, or from onDestroyView.
     */
    private Ringtone ringtone;
    private Vibrator vibrator;

    /**
     * Create new ride request bottom sheet with ride details
     */
    public static RideRequestBottomSheet newInstance(String rideId, String passengerName,
                                                     String pickupAddress, String dropAddress,
                                                     String fare, String passengerPhone) {
        Log.d("RideRequestBottomSheet", "newInstance called with rideId: " + rideId);
        RideRequestBottomSheet sheet = new RideRequestBottomSheet();
        // Values go in the arguments Bundle rather than fields because the fragment manager keeps
        // a fragment's arguments when it recreates it.
        Bundle args = new Bundle();
        args.putString(ARG_RIDE_ID, rideId);
        args.putString(ARG_PASSENGER_NAME, passengerName);
        args.putString(ARG_PICKUP_ADDRESS, pickupAddress);
        args.putString(ARG_DROP_ADDRESS, dropAddress);
        args.putString(ARG_FARE, fare);
        args.putString(ARG_PASSENGER_PHONE, passengerPhone);
        sheet.setArguments(args);
        Log.d("RideRequestBottomSheet", "newInstance created sheet with args: " + args.toString());
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        Log.d("RideRequestBottomSheet", "onCreateView called");
        View v = inflater.inflate(R.layout.bottom_sheet_layout_start_ride, container, false);
        Log.d("RideRequestBottomSheet", "View inflated successfully");

        ProgressBar circularTimer = v.findViewById(R.id.circularTimer);
        TextView tvTimerCountdown = v.findViewById(R.id.tvTimerCountdown);
        Button btnAccept = v.findViewById(R.id.btnAccept);
        Button btnReject = v.findViewById(R.id.btnReject);

        Log.d("RideRequestBottomSheet", "Views found: timer=" + (circularTimer != null) +
              ", countdown=" + (tvTimerCountdown != null) +
              ", accept=" + (btnAccept != null) +
              ", reject=" + (btnReject != null));

        // The bar starts full at 10 of 10 and shrinks one step per tick.
        circularTimer.setMax(MAX_TIME);
        circularTimer.setProgress(timeLeft);
        tvTimerCountdown.setText(String.valueOf(timeLeft));

        // Trace with MAX_TIME 10: the first run, one second after posting, drops timeLeft to 9 and
        // shows it; the ninth run shows 1; the tenth drops it to 0 and rejects instead of
        // reposting. The timeout path does not call stopAlerts itself; the alerts end when the
        // reject callback dismisses the sheet and onDestroyView runs.
        countdown = new Runnable() {
            @Override
            public void run() {
                timeLeft--;
                if (timeLeft <= 0) {
                    rejectRide();
                } else {
                    circularTimer.setProgress(timeLeft);
                    tvTimerCountdown.setText(String.valueOf(timeLeft));
                    handler.postDelayed(this, 1000);
                }
            }
        };

        // Posted with a delay rather than run at once, so the initial value stays on screen for a
        // full second.
        handler.postDelayed(countdown, 1000);

        // Both buttons remove the countdown and silence the alerts before their network call, so a
        // timeout cannot send a reject while an accept is in flight. Polling is not stopped here
        // and continues until the view is destroyed.
        btnAccept.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            handler.removeCallbacks(countdown);
            stopAlerts();
            acceptRide();
        });

        btnReject.setOnClickListener(view -> {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            handler.removeCallbacks(countdown);
            stopAlerts();
            rejectRide();
        });

        // Initialize views with arguments
        Bundle args = getArguments();
        // getArguments is null only when the fragment was created without newInstance; the sheet
        // then shows the layout's own text until the first poll.
        if (args != null) {
            String passengerName = args.getString(ARG_PASSENGER_NAME);
            String pickupAddress = args.getString(ARG_PICKUP_ADDRESS);
            String dropAddress = args.getString(ARG_DROP_ADDRESS);
            String fare = args.getString(ARG_FARE);
            String passengerPhone = args.getString(ARG_PASSENGER_PHONE);

            // The phone alone does not trigger a fill. If name, pickup, drop and fare are all
            // null, the views keep their layout text; otherwise the estimate shows a placeholder
            // until a poll computes distance and time.
            if (passengerName != null || pickupAddress != null || dropAddress != null || fare != null) {
                // The inflated view is passed explicitly because getView() still returns null
                // until onCreateView has returned.
                updateRideInfo(v, passengerName, pickupAddress, dropAddress, "Calculating...", fare, passengerPhone);
            }
        }

        // Start real-time ETA updates
        startRealTimeUpdates();

        return v;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // Disable swipe-to-dismiss and touch outside to dismiss
        BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Remove the dim and let touches outside the dialog reach the window behind
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            // Set touch listener on the window to intercept all touches
            View decorView = dialog.getWindow().getDecorView();
            // Child views such as the buttons still receive touches first; only events no child
            // takes reach this listener, which reports them handled.
            decorView.setOnTouchListener((v, event) -> {
                return true; // Consume all touches
            });
        }

        // Disable swipe-to-dismiss behavior
        BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) getDialog();
        // Looked up by the Material library's own sheet container ID; if it is absent the default
        // behaviour is kept.
        FrameLayout bottomSheet = bottomSheetDialog.findViewById(com.google.android.material.R.id.design_bottom_sheet);
        if (bottomSheet != null) {
            BottomSheetBehavior<?> behavior = BottomSheetBehavior.from(bottomSheet);
            // Opened fully expanded. With skipCollapsed on and hideable off, dragging the sheet
            // down cannot collapse or hide it.
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            // Skip collapsed and hidden states to prevent swipe-to-dismiss
            behavior.setSkipCollapsed(true);
            behavior.setHideable(false);
        }
        // Alerts start here rather than in onCreateView, so they restart whenever the sheet
        // becomes visible again, for example after returning from the dialer opened by the call
        // button.
        startAlerts();
    }

    /**
     * Draw route on map from the driver's location via pickup to destination
     */
    private void drawRouteOnMap(double pickupLat, double pickupLng, double destLat, double destLng,
                               String pickupAddress, String destAddress, String passengerName) {
        // All drawing is asynchronous: the last known location arrives in a listener, and the
        // route goes from driver to pickup to destination. If location permission is missing or no
        // location is cached, nothing is drawn, and because isRouteDrawn is already set by then,
        // no later poll calls this again.
        try {
            // Check if activity and context are still valid
            if (!isAdded() || getActivity() == null) {
                return;
            }

            // Get current driver location
            FusedLocationProviderClient fusedLocationClient =
                    LocationServices.getFusedLocationProviderClient(requireContext());

            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {

                // getLastLocation can deliver null when no fix is cached, in which case the
                // listener does nothing.
                fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    if (location != null) {
                        LatLng driverLocation = new LatLng(location.getLatitude(), location.getLongitude());
                        LatLng pickupLocation = new LatLng(pickupLat, pickupLng);
                        LatLng destinationLatLng = new LatLng(destLat, destLng);

                        // Find MainMapFragment and draw route on map
                        MainMapFragment mapFragment = (MainMapFragment)
                                requireActivity().getSupportFragmentManager().findFragmentById(R.id.fragment_container);

                        // The map is whatever fragment sits in the activity's fragment_container.
                        // The ride ID from the arguments goes along with the route so the map can
                        // tie it to this request.
                        if (mapFragment != null) {
                            // Pass addresses and passengerName to the map
                            mapFragment.drawRoute(driverLocation, pickupLocation, destinationLatLng, pickupAddress,
                                    destAddress,
                                    getArguments().getString(ARG_RIDE_ID), passengerName);
                        }
                    }
                });
            }
        } catch (Exception e) {
            // Only exceptions thrown while setting up the request are caught here; the success
            // listener runs later, outside this try.
            Log.e("RideRequestBottomSheet", "Error drawing route", e);
        }
    }

    /**
     * Make a phone call to the passenger
     */
    private void callPassenger(String phoneNumber) {
        // ACTION_DIAL opens the dialer with the number filled in and leaves the driver to place
        // the call, so no call permission is needed. updateRideInfo only wires this up for a
        // non-empty phone.
        Intent callIntent = new Intent(Intent.ACTION_DIAL);
        callIntent.setData(Uri.parse("tel:" + phoneNumber));
        try {
            startActivity(callIntent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(requireContext(), "No phone app found", Toast.LENGTH_SHORT).show();
        }
    }

    private void startAlerts() {
        // A sound still playing from an earlier onStart is stopped before the field takes a new one.
        stopAlerts();
        try {
            // Play sound
            Uri notification = Uri.parse("android.resource://"
                    + requireContext().getPackageName() + "/" + R.raw.p);
            // The sound is a raw resource in the app's own package, addressed by an
            // android.resource URI. A null ringtone skips playback, but the vibration below still
            // runs.
            ringtone = RingtoneManager.getRingtone(requireContext(), notification);

            if (ringtone != null && !ringtone.isPlaying()) {
                // Loop the sound (API 28+)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Below API 28 setLooping is unavailable, so the sound plays once while the
                    // vibration keeps repeating.
                    ringtone.setLooping(true);
                }
                ringtone.play();
            }

            // Vibrate
            vibrator = (Vibrator) requireContext().getSystemService(Context.VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Timings alternate off and on, starting with off: a 0 ms wait, 500 ms on, 500
                    // ms off, 500 ms on. Repeat index 0 restarts at the first entry, so the last
                    // 500 ms on runs straight into the next cycle's 500 ms on. The waveform loops
                    // until stopAlerts calls cancel().
                    long[] pattern = {0, 500, 500, 500};
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                }
            } else {
                if (vibrator != null && vibrator.hasVibrator()) {
                    // Deprecated version
                    long[] pattern = {0, 500, 500, 500};
                    // Pre-API-26 path using the long[] overload with the same pattern and repeat
                    // index.
                    vibrator.vibrate(pattern, 0);
                }
            }
            // Called after both start attempts, so the helper receives whatever the fields hold,
            // including a null ringtone.
            com.zenrira.ecabdriverapp.services.RideRequestNotificationHelper.setAlerts(ringtone, vibrator);

        } catch (Exception e) {
            // Any failure, such as requireContext on a detached fragment, is only printed, and the
            // sheet carries on without alerts.
            e.printStackTrace();
        }
    }

    private void stopAlerts() {
        // isPlaying guards stop(), while cancel() runs whenever a vibrator was fetched, even if it
        // never started. The fields are not cleared, so repeated calls just repeat these checks.
        if (ringtone != null && ringtone.isPlaying()) {
            ringtone.stop();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
    }

    /**
     * Start polling for ETA / status updates
     */
    private void startRealTimeUpdates() {
        // A fresh handler is made on each call. The rideId and token are captured once here, so
        // every poll uses the token that was stored when polling began.
        pollingHandler = new Handler(Looper.getMainLooper());
        String rideId = getArguments().getString(ARG_RIDE_ID);
        String token = getToken();

        // Continuously refresh ride details so driver sees latest ETA
        pollingRunnable = new Runnable() {
            @Override
            public void run() {
                // Each run enqueues a request and reschedules itself five seconds later without
                // waiting for the reply, so a slow response can overlap the next request. The
                // isAdded check drops replies that arrive after the sheet is gone.
                ApiClient.getApiService().getRideDetails(rideId, "Bearer " + token).enqueue(new Callback<RideDetailsResponse>() {
                    @Override
                    public void onResponse(Call<RideDetailsResponse> call, Response<RideDetailsResponse> response) {
                        if (!isAdded()) return;
                        if (response.isSuccessful() && response.body() != null) {
                            try {
                                RideDetailsResponse res = response.body();
                                int etaMin = res.getEtaMin();
                                double originLat = res.getOriginLat();
                                double originLng = res.getOriginLng();
                                double destLat = res.getDestinationLat();
                                double destLng = res.getDestinationLng();
                                
                                // Calculate distance (in km)
                                float[] results = new float[1];
                                // distanceBetween gives the straight-line distance in metres from
                                // the ride's origin to its destination, not from the driver.
                                // Example: 1234 m becomes 1.234 km and is shown as 1.2 km.
                                Location.distanceBetween(originLat, originLng, destLat, destLng, results);
                                float distKm = results[0] / 1000f;
                                
                                // Update UI: "X km • Y min"
                                String info = String.format("%.1f km \u2022 %d min", distKm, etaMin);
                                // String.format uses the default locale, so the decimal separator
                                // follows the device. The same name and address fallbacks are also
                                // passed to the map route.
                                String passengerName = res.getPassengerName() != null ? res.getPassengerName() : "Passenger";
                                String pickupAddress = res.getPickupAddress() != null ? res.getPickupAddress() : "Pickup Location";
                                String destAddress = res.getDestinationAddress() != null ? res.getDestinationAddress() : "Destination Location";
                                
                                // The null view makes updateRideInfo use getView(). The price
                                // becomes text through String.valueOf, and a null phone hides the
                                // call button.
                                updateRideInfo(null, passengerName, pickupAddress, destAddress, info, String.valueOf(res.getPrice()), res.getPassengerPhone());
                                
                                // Draw route to map only once
                                if (!isRouteDrawn) {
                                    // The flag is set as soon as the call is made, not from the
                                    // map's result.
                                    drawRouteOnMap(originLat, originLng, destLat, destLng, pickupAddress, destAddress, passengerName);
                                    isRouteDrawn = true;
                                }
                                
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Network failures are ignored; the next scheduled poll simply tries again.
                    @Override public void onFailure(Call<RideDetailsResponse> call, Throwable t) { }
                });
                // Run again after 5 seconds
                pollingHandler.postDelayed(this, 5000);
            }
        };

        // Uses post rather than postDelayed, so the first request goes out at once and the
        // placeholder estimate is replaced as soon as that reply arrives.
        pollingHandler.post(pollingRunnable);
    }

    /**
     * Writes every text field from the given values. The name, pickup, drop, estimate and fare
     * views must exist in the layout, while the phone label and call button are optional and
     * null-checked.
     */
    private void updateRideInfo(@Nullable View v, String name, String pickup, String drop, String estimate, String fare, String phone) {
        if (v == null) {
            // Used by polling, which holds no view reference. getView() returns null once the view
            // is destroyed, and the next line then makes the call a no-op.
            v = getView();
        }
        if (v == null) return; // Avoid crash if view not ready

        TextView tvName = v.findViewById(R.id.tvPassengerName);
        TextView tvPickup = v.findViewById(R.id.tvPickup);
        TextView tvDrop = v.findViewById(R.id.tvDrop);
        TextView tvEstimate = v.findViewById(R.id.tvEstimate);  // ETA placeholder
        TextView tvFare = v.findViewById(R.id.tv_etfare);
        TextView tvPhoneLabel = v.findViewById(R.id.tvPassengerPhone);
        View btnCall = v.findViewById(R.id.btnCallPassenger);

        tvName.setText(name);
        // Pickup and drop go through format strings, so the raw address is inserted into the
        // R.string text.
        tvPickup.setText(getString(R.string.pickup_format, pickup));
        tvDrop.setText(getString(R.string.drop_format, drop));
        tvEstimate.setText(estimate);
        tvFare.setText(fare);
        
        // Show phone and call button if available
        if (phone != null && !phone.isEmpty()) {
            if (tvPhoneLabel != null) {
                tvPhoneLabel.setText(phone);
                tvPhoneLabel.setVisibility(View.VISIBLE);
            }
            if (btnCall != null) {
                btnCall.setVisibility(View.VISIBLE);
                btnCall.setOnClickListener(u -> {
                    callPassenger(phone);
                });
            }
        } else {
            if (tvPhoneLabel != null) tvPhoneLabel.setVisibility(View.GONE);
            if (btnCall != null) btnCall.setVisibility(View.GONE);
        }
    }

    private void acceptRide() {
        // The click handler has already cancelled the countdown and stopped the alerts before this
        // runs.
        String rideId = getArguments().getString(ARG_RIDE_ID);
        String token = getToken();
        Log.d("RideRequestBottomSheet", "acceptRide called with rideId: " + rideId);

        ApiClient.getApiService().acceptRide(rideId, "Bearer " + token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("RideRequestBottomSheet", "acceptRide response: " + response.isSuccessful());

                // Check if fragment is still attached before accessing context
                if (!isAdded()) return;

                // On success the map switches to navigation mode and the en-route sheet is
                // requested. Both start asynchronous work, and the en-route flow does not wait for
                // the location.
                if (response.isSuccessful()) {
                    Toast.makeText(requireContext(), "Ride Accepted", Toast.LENGTH_SHORT).show();
                    Log.d("RideRequestBottomSheet", "Ride accepted successfully, activating navigation mode");

                    // Activate navigation mode in MainMapFragment
                    try {
                        MainMapFragment mapFragment = (MainMapFragment) requireActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.fragment_container);

                        if (mapFragment != null) {
                            // Get driver's current location and activate navigation
                            FusedLocationProviderClient fusedLocationClient =
                                    LocationServices.getFusedLocationProviderClient(requireContext());

                            // Without location permission, navigation mode is not activated, but
                            // the en-route sheet is still shown below.
                            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                                    == PackageManager.PERMISSION_GRANTED) {

                                fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                                    if (location != null) {
                                        // The last known position and bearing are passed; with no
                                        // cached location, null and 0f are passed instead.
                                        mapFragment.activateNavigationMode(
                                                new LatLng(location.getLatitude(), location.getLongitude()),
                                                location.getBearing()
                                        );
                                    } else {
                                        mapFragment.activateNavigationMode(null, 0f);
                                    }
                                });
                            }
                        }
                    } catch (Exception e) {
                        Log.e("RideRequestBottomSheet", "Error activating navigation mode", e);
                    }

                    // Called right after the location request is queued, not from inside its
                    // listener.
                    showDriverEnRouteBottomSheet(rideId);
                } else {
                    // On an unsuccessful reply the sheet stays open with no countdown running, and
                    // both buttons remain active.
                    Toast.makeText(requireContext(), "Accept Failed", Toast.LENGTH_SHORT).show();
                    Log.e("RideRequestBottomSheet", "Ride acceptance failed");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Transport failures are only logged, which leaves the sheet open in the same
                // state.
                Log.e("RideRequestBottomSheet", "acceptRide failed", t);
            }
        });
    }

    private void rejectRide() {
        // Shared by the reject button and the countdown timeout.
        String rideId = getArguments().getString(ARG_RIDE_ID);
        String token = getToken();

        ApiClient.getApiService().rejectRide(rideId, "Bearer " + token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;
                // Whatever the server answers, the map's active ride is ended and this sheet is
                // dismissed, which triggers onDestroyView to stop polling and alerts.
                Toast.makeText(requireContext(), response.isSuccessful() ? "Ride Rejected" : "Reject Failed", Toast.LENGTH_SHORT).show();
                androidx.fragment.app.Fragment map = requireActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                // The instanceof check skips endActiveRide when another kind of fragment occupies
                // the container.
                if (map instanceof MainMapFragment) ((MainMapFragment) map).endActiveRide();
                dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Unsent, the reject is told as failed and the request closes all the same, as above.
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Reject Failed", Toast.LENGTH_SHORT).show();
                androidx.fragment.app.Fragment map = requireActivity().getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_container);
                if (map instanceof MainMapFragment) ((MainMapFragment) map).endActiveRide();
                dismiss();
            }
        });
    }

    private String getToken() {
        // The token is read fresh from the app-private auth preferences on each call;
        // requireActivity throws if the fragment is detached.
        return requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("token", "");
    }

    /**
     * Show the DriverEnRouteBottomSheet with ride details
     */
    private void showDriverEnRouteBottomSheet(String rideId) {
        Log.d("RideRequestBottomSheet", "showDriverEnRouteBottomSheet called with rideId: " + rideId);

        // First get ride details to populate the bottom sheet
        String token = getToken();
        // A separate details request fills the en-route sheet; it runs independently of the
        // polling loop.
        ApiClient.getApiService().getRideDetails(rideId, "Bearer " + token).enqueue(new Callback<RideDetailsResponse>() {
            @Override
            public void onResponse(Call<RideDetailsResponse> call, Response<RideDetailsResponse> response) {
                Log.d("RideRequestBottomSheet", "getRideDetails response: " + response.isSuccessful());
                // If the sheet was removed before the reply arrives, nothing further is shown.
                if (!isAdded()) {
                    Log.d("RideRequestBottomSheet", "Fragment not added, returning");
                    return;
                }

                if (response.isSuccessful() && response.body() != null) {
                    try {
                        RideDetailsResponse rideData = response.body();

                        // Fallbacks keep nulls out of the en-route sheet. Here the phone falls
                        // back to an empty string, whereas the polling path passes a null phone
                        // through.
                        String passengerName = rideData.getPassengerName() != null ? rideData.getPassengerName() : "Passenger";
                        String pickupAddress = rideData.getPickupAddress() != null ? rideData.getPickupAddress() : "Pickup Location";
                        String etaMinutes = String.valueOf(rideData.getEtaMin());
                        String passengerPhone = rideData.getPassengerPhone() != null ? rideData.getPassengerPhone() : "";

                        Log.d("RideRequestBottomSheet", "Creating DriverEnRouteBottomSheet with: passengerName=" + passengerName + ", pickupAddress=" + pickupAddress + ", etaMinutes=" + etaMinutes);

                        // Create and show the DriverEnRoute bottom sheet
                        DriverEnRouteBottomSheet enRouteSheet = DriverEnRouteBottomSheet.newInstance(
                                "Mark Arrived",
                                passengerName,
                                pickupAddress,
                                etaMinutes,
                                passengerPhone,
                                rideId,
                                rideData.getOriginLat(),
                                rideData.getOriginLng()
                        );

                        Log.d("RideRequestBottomSheet", "Showing DriverEnRouteBottomSheet");
                        // The en-route sheet is shown before this one is removed.
                        enRouteSheet.show(requireActivity().getSupportFragmentManager(), "DriverEnRouteBottomSheet");

                        // Dismiss this bottom sheet after a short delay to ensure smooth transition
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            // Dismissal waits 100 ms and re-checks isAdded because the fragment
                            // may be gone by then. Dismissing triggers onDestroyView, which ends
                            // polling and alerts.
                            if (isAdded()) {
                                dismiss();
                            }
                        }, 100);

                    } catch (Exception e) {
                        // Any exception while reading the response or showing the sheet falls back
                        // to the default sheet, so the accepted ride still moves on to the
                        // en-route step.
                        Log.e("RideRequestBottomSheet", "Error processing ride details", e);
                        // Fallback - show DriverEnRoute with basic info
                        showDefaultEnRouteBottomSheet();
                    }
                } else {
                    Log.d("RideRequestBottomSheet", "API call failed, showing default bottom sheet");
                    // Fallback - show DriverEnRoute with basic info
                    showDefaultEnRouteBottomSheet();
                }
            }

            @Override
            public void onFailure(Call<RideDetailsResponse> call, Throwable t) {
                Log.e("RideRequestBottomSheet", "getRideDetails failed", t);
                // isAdded is checked after logging because the fallback sheet needs the arguments
                // and the activity.
                if (!isAdded()) return;
                // Fallback - show DriverEnRoute with basic info
                showDefaultEnRouteBottomSheet();
            }
        });
    }

    /**
     * Show the DriverEnRouteBottomSheet with default/fallback values
     */
    private void showDefaultEnRouteBottomSheet() {
        Log.d("RideRequestBottomSheet", "showDefaultEnRouteBottomSheet called");
        // These fixed values are used when ride details cannot be loaded. The ride keeps its own
        // ID; coordinates 0,0 mean the en-route sheet has no pickup to measure against.
        DriverEnRouteBottomSheet enRouteSheet = DriverEnRouteBottomSheet.newInstance(
                "Mark Arrived",
                "Passenger",
                "Pickup Location",
                "5", // Default ETA
                "", // No phone
                getArguments().getString(ARG_RIDE_ID), // The accepted ride's ID
                0, // No lat
                0  // No lng
        );
        Log.d("RideRequestBottomSheet", "Showing default DriverEnRouteBottomSheet");
        // Same hand-off as the detailed path: show the new sheet, then dismiss this one after 100
        // ms if it is still added.
        enRouteSheet.show(requireActivity().getSupportFragmentManager(), "DriverEnRouteBottomSheet");

        // Dismiss this bottom sheet after a short delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (isAdded()) {
                dismiss();
            }
        }, 100);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleans up what onCreateView and onStart started: the countdown, the polling loop and the
        // alerts. In-flight Retrofit calls are not cancelled, but each callback that touches the
        // UI checks isAdded first.
        handler.removeCallbacks(countdown);
        if (pollingHandler != null && pollingRunnable != null) {
            pollingHandler.removeCallbacks(pollingRunnable);
        }
        stopAlerts();
    }
}
