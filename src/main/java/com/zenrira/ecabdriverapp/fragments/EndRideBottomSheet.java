/*
 * Runs the live fare meter for an active ride and ends the ride. onViewCreated reads the ride id,
 * starts an async fetch of ride details (pricing, destination, start time), starts the tracking
 * service and schedules a main-thread tick every 3 seconds. Each tick merges the distance stored
 * in the per-ride preferences file "ride_data_" + rideId, recomputes the fare, draws or updates
 * the map route and refreshes the meter text. Sliding opens a payment dialog. A chosen method
 * posts the totals to the server, saves the returned earnings, stops tracking, ends the ride on
 * the map and opens a report built from those saved values.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.ncorti.slidetoact.SlideToActView;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.Model.RideDetailsResponse;
import com.zenrira.ecabdriverapp.R;
import com.zenrira.ecabdriverapp.fragments.base.MinimizableBottomSheet;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * A minimizable sheet. minimizedView and expandedView come from the base class and are assigned in
 * onCreateView, and this class overrides the updateLiveData, showMinimizedView and
 * showExpandedView hooks.
 */
public class EndRideBottomSheet extends MinimizableBottomSheet {

    /**
     * Bundle key shared by newInstance and onViewCreated.
     */
    private static final String ARG_RIDE_ID = "rideId";

    // UI Components
    private TextView tvTitle, tvSubtext;
    private TextView tvDestinationAddress, tvETA, tvDistance, tvFare;
    private TextView tvMinimizedInfo;
    private ImageButton btnMinimize, btnExpand;
    private Button btnCallPassenger;
    private Button btnSos;

    /**
     * Stays null when the sheet has no arguments. The fetch, ride completion and SOS then return
     * early, and the preferences file name ends in "null".
     */
    private String rideId;
    /**
     * Epoch milliseconds used for every duration and time-based fare figure. It starts at sheet
     * creation and is replaced by the server start time once ride details arrive.
     */
    private long startTime;
    /**
     * Lets the first tick with a known destination draw the full route, so later ticks only update
     * it.
     */
    private boolean isRouteDrawn = false;
    /**
     * Last fare computed by a tick. completeRide sends it unchanged, so it can be up to one tick
     * (3 s) old.
     */
    private double currentCalculatedFare = 0.0;
    
    // Meter & Location Variables
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Main-looper handler that owns the polling runnable. onDestroyView removes the runnable from
     * it.
     */
    private Handler locationHandler;
    private Runnable locationRunnable;
    private Location lastLocation;
    private Location currentLocation;
    private LatLng destinationLocation;
    /**
     * Kilometres, because the fare multiplies it by ratePerKm and the UI labels it "km". It is
     * restored from preferences and only raised, never lowered, by the tick sync.
     */
    private float totalDistanceTraveled = 0f;
    
    // Pricing Variables
    private double baseFare = 0;
    private double ratePerKm = 150;
    private double ratePerMin = 30;
    private double waitingFeePerMin = 5;

    private String passengerPhone;
    private String destinationAddress;
    private String pickupAddress;

    /**
     * Per-ride preferences opened in setupUI. updateLiveData reads it, so setupUI must run before
     * the first tick.
     */
    private SharedPreferences ridePrefs;

    public static EndRideBottomSheet newInstance(String rideId) {
        EndRideBottomSheet fragment = new EndRideBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_RIDE_ID, rideId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        // Views must be looked up before returning, because onViewCreated immediately configures
        // listeners on them.
        View view = inflater.inflate(R.layout.bottom_sheet_end_ride_enhanced, container, false);

        // Initialize base class views
        minimizedView = view.findViewById(R.id.minimizedView);
        expandedView = view.findViewById(R.id.expandedView);

        initializeViews(view);
        
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The calls below depend on their order. rideId must be set before setupUI builds the
        // preferences file name. The fetch is async, so the local startTime and default rates
        // apply until it answers. The first tick is posted, not run, so it starts only after
        // setupUI has opened ridePrefs.
        super.onViewCreated(view, savedInstanceState);

        // Get ride ID from arguments
        if (getArguments() != null) {
            rideId = getArguments().getString(ARG_RIDE_ID);
        }

        // Fetch ride details
        fetchRideDetails();

        // Initialize UI
        setupUI();

        // Start Foreground Service for background tracking
        notifyServiceStartTracking();
        
        // Start real-time updates
        startRealTimeUpdates();

        // Setup Slider
        SlideToActView sliderEndRide = view.findViewById(R.id.slider_report);
        // Sliding opens payment selection first. The ride is completed only after a method is
        // chosen, and cancelling leaves the ride running with the slider reset.
        sliderEndRide.setOnSlideCompleteListener(slide -> {
            // Opens the payment dialog on every completed slide. Completion or cancellation from
            // that dialog is what resets the slider.
            showPaymentMethodDialog();
        });

        // Setup listeners
        setupListeners();
    }

    private void initializeViews(View view) {
        // Dynamic Texts
        tvTitle = view.findViewById(R.id.tv_ride_report_title);
        tvSubtext = view.findViewById(R.id.tv_ride_report_subtext);

        tvDestinationAddress = view.findViewById(R.id.tvDestinationAddress);
        tvETA = view.findViewById(R.id.tvETA);
        tvDistance = view.findViewById(R.id.tvDistance);
        tvFare = view.findViewById(R.id.tvFare);
        tvMinimizedInfo = view.findViewById(R.id.tvMinimizedInfo);

        btnMinimize = view.findViewById(R.id.btnMinimize);
        btnExpand = view.findViewById(R.id.btnExpand);

        // Action Buttons
        btnCallPassenger = view.findViewById(R.id.btnCallPassenger);
        btnSos = view.findViewById(R.id.btnSos);
    }

    private void setupUI() {
        // Blocks dismissal by back press or outside tap, so the sheet can leave only through ride
        // completion.
        setPeekHeight(80);
        setDismissible(false);
        setAllowOutsideClick(false);
        
        // Setup Shared Preferences for background data
        ridePrefs = requireActivity().getSharedPreferences("ride_data_" + rideId, android.content.Context.MODE_PRIVATE);
        startTime = System.currentTimeMillis(); // Default, will sync with server time
        // Resumes the persisted distance so a recreated sheet does not restart the meter at 0 km.
        totalDistanceTraveled = ridePrefs.getFloat("distance_traveled", 0f);
        Log.d("EndRideBottomSheet", "Restored distance: " + totalDistanceTraveled);
    }

    private void setupListeners() {
        // Minimize/Expand Listeners
        if (btnMinimize != null) {
            // The null checks let layouts without the minimize controls still work.
            // btnCallPassenger has no null check, so the layout must contain it.
            btnMinimize.setOnClickListener(v -> minimize());
        }
        if (btnExpand != null) {
            btnExpand.setOnClickListener(v -> expand());
        }
        if (minimizedView != null) {
            // Tapping anywhere on the collapsed strip expands the sheet.
            minimizedView.setOnClickListener(v -> expand());
        }

        // Passenger
        btnCallPassenger.setOnClickListener(v -> {
            v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            callPassenger();
        });

        // SOS Button
        if (btnSos != null) {
            btnSos.setOnClickListener(v -> {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                triggerSos();
            });
        }
    }

    private void startRealTimeUpdates() {
        // Runs on the main looper so each tick can write to views directly.
        locationHandler = new Handler(Looper.getMainLooper());
        locationRunnable = new Runnable() {
            @Override
            public void run() {
                updateLiveData();
                // Reposts itself after each run, so only one tick is ever pending and one
                // removeCallbacks call stops the chain.
                locationHandler.postDelayed(this, 3000); // Update every 3s
            }
        };
        locationHandler.post(locationRunnable);
    }

    @Override
    protected void updateLiveData() {
        try {
            // Ticks can still fire while the fragment is detaching, and requireContext would then
            // throw.
            if (!isAdded()) return;
            
            // Without fine location permission the tick does nothing, and the meter freezes with
            // no message.
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                
                // getLastLocation may return a cached or null fix. Here the fix only triggers the
                // refresh, because distance comes from preferences, not from this location.
                fusedLocationClient.getLastLocation().addOnSuccessListener(location -> {
                    // The fix can arrive after the sheet has closed, when requireActivity() throws.
                    if (location != null && isAdded()) {
                        // SYNC DISTANCE FROM BACKGROUND SERVICE
                        float bgDistance = ridePrefs.getFloat("distance_traveled", 0f);
                        // Keeps the larger value so distance never goes backwards. With 2.4 km in
                        // memory and 2.1 km stored, 2.4 km is kept.
                        if (bgDistance > totalDistanceTraveled) {
                            totalDistanceTraveled = bgDistance;
                        }

                        lastLocation = location;
                        currentLocation = location;

                        // The fare is computed before the route and the meter text, so the
                        // displayed fare and distance come from the same tick.
                        updateRealTimeFare();

                        // destinationLocation is set only by a successful fetch with non-zero
                        // coordinates. Until then, no route is drawn.
                        if (!isRouteDrawn && destinationLocation != null) {
                            drawRouteOnMap();
                            isRouteDrawn = true;
                        } else if (destinationLocation != null) {
                            updateRouteOnMap();
                        }

                        updateMeterUI();
                    }
                });
            }
        } catch (Exception e) {
            Log.e("EndRideBottomSheet", "Error updating live data", e);
        }
    }

    /**
     * The fare is base + km × ratePerKm + elapsed minutes × ratePerMin, plus waiting fees.
     * Example: 500 + 3.2 × 150 + 12 × 30 = 500 + 480 + 360 = 1340. With 8 waiting minutes, (8 − 5)
     * × 5 = 15 is added, giving 1355.00 ETB.
     */
    private void updateRealTimeFare() {
        // Use passed accumulated distance
        long durationMillis = System.currentTimeMillis() - startTime;
        // Fractional minutes, so the time component grows on every tick instead of once a minute.
        double durationMinutes = durationMillis / (1000.0 * 60.0);

        // Basic Fare Calculation
        double currentFare = baseFare + (totalDistanceTraveled * ratePerKm) + (durationMinutes * ratePerMin);

        // Waiting Fee Logic
        int waitingMinutes = requireActivity().getSharedPreferences("ride_data_" + rideId, android.content.Context.MODE_PRIVATE).getInt("waiting_minutes", 0);
        // The first five waiting minutes are free. Exactly 5 adds nothing, and 6 adds one minute's
        // fee.
        if (waitingMinutes > 5) { 
            double waitingFee = (waitingMinutes - 5) * waitingFeePerMin;
            currentFare += waitingFee;
        }

        // Kept for completeRide, which submits this value instead of recomputing it.
        currentCalculatedFare = currentFare;
        if (tvFare != null) {
            tvFare.setText(String.format("%.2f ETB", currentCalculatedFare));
        }
    }

    private void updateMeterUI() {
        // Integer division truncates, so 125 seconds shows as "2 min".
        long minutes = (System.currentTimeMillis() - startTime) / 1000 / 60;
        // "#.##" drops trailing zeros and rounds to two places: 3.5 shows as "3.5" and 3.456 as
        // "3.46".
        DecimalFormat df = new DecimalFormat("#.##");
        String distStr = df.format(totalDistanceTraveled) + " km";
        
        if (tvDistance != null) tvDistance.setText("Driven: " + distStr);
        if (tvETA != null) tvETA.setText("Time: " + minutes + " min");
        
        // Stats
        if (tvMinimizedInfo != null) {
            tvMinimizedInfo.setText(minutes + " min • " + distStr);
        }
    }
    
    private void drawRouteOnMap() {
        try {
            // The cast throws if the container holds a different fragment. The catch below logs
            // that, and the route is skipped.
            MainMapFragment mapFragment = (MainMapFragment) requireActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (mapFragment != null && currentLocation != null && destinationLocation != null) {
                LatLng driverLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                // Driver position stands in for the pickup point
                mapFragment.drawRoute(driverLatLng, driverLatLng, destinationLocation, "Current Location", 
                        tvDestinationAddress.getText().toString(), rideId, "Passenger");
            }
        } catch (Exception e) {
            Log.e("EndRideBottomSheet", "Error drawing route", e);
        }
    }
    
    private void updateRouteOnMap() {
        try {
            MainMapFragment mapFragment = (MainMapFragment) requireActivity().getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
            if (mapFragment != null && currentLocation != null && destinationLocation != null) {
                 // Only updates the existing route from the driver's current position to the fixed
                 // destination.
                 LatLng driverLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                 mapFragment.updateRoute(driverLatLng, destinationLocation);
            }
        } catch (Exception e) {
            Log.e("EndRideBottomSheet", "Error updating route", e);
        }
    }

    private void fetchRideDetails() {
        // Without an id nothing is fetched, and the default pricing and local start time stay in
        // effect.
        if (rideId == null || rideId.isEmpty()) return;
        
        // A missing token yields the header "Bearer " followed by nothing.
        String token = requireActivity().getSharedPreferences("auth", android.content.Context.MODE_PRIVATE).getString("token", "");
        ApiClient.getApiService().getRideDetails(rideId, "Bearer " + token).enqueue(new Callback<RideDetailsResponse>() {
            @Override
            public void onResponse(Call<RideDetailsResponse> call, Response<RideDetailsResponse> response) {
                // The response can arrive after the sheet is gone, when view and activity access
                // would fail.
                if (!isAdded()) return;
                if (response.isSuccessful() && response.body() != null) {
                    updateUIWithRideData(response.body());
                }
            }

            @Override
            public void onFailure(Call<RideDetailsResponse> call, Throwable t) {
                // Ignore failure
            }
        });
    }

    /**
     * Copies the server ride into fields and views. The outer catch means one bad field stops the
     * remaining updates but does not crash the sheet.
     */
    private void updateUIWithRideData(RideDetailsResponse rideData) {
        try {
            // Extract passenger info
            String passengerName = rideData.getPassengerName() != null ? rideData.getPassengerName() : "Passenger";
            destinationAddress = rideData.getDestinationAddress() != null ? rideData.getDestinationAddress() : "Destination Location";
            pickupAddress = rideData.getPickupAddress() != null ? rideData.getPickupAddress() : "Pickup Location";
            
            double destLat = rideData.getDestinationLat();
            double destLng = rideData.getDestinationLng();
            
            // An empty phone number makes callPassenger show a toast instead of dialing.
            passengerPhone = rideData.getPassengerPhone() != null ? rideData.getPassengerPhone() : "";

            // Zero in either coordinate counts as missing. Such a destination is never set, and no
            // route is drawn.
            if (destLat != 0 && destLng != 0) {
                destinationLocation = new LatLng(destLat, destLng);
            }

            // Update text
            tvSubtext.setText("Complete the ride for " + passengerName);
            tvDestinationAddress.setText(destinationAddress);
            
            // Pricing Config
            baseFare = rideData.getBaseFare() != 0 ? rideData.getBaseFare() : 500; // Default
            ratePerKm = rideData.getPricePerKm() != 0 ? rideData.getPricePerKm() : 150;
            ratePerMin = rideData.getPricePerMin() != 0 ? rideData.getPricePerMin() : 30;
            waitingFeePerMin = rideData.getWaitingFeePerMin() != 0 ? rideData.getWaitingFeePerMin() : 5;
            
            Log.d("EndRideBottomSheet", "Pricing sync: Base=" + baseFare + ", PerKM=" + ratePerKm + ", PerMin=" + ratePerMin + ", WaitMin=" + waitingFeePerMin);

            // SYNC START TIME FROM API
            if (rideData.getStartedAt() != null && !rideData.getStartedAt().isEmpty()) {
                try {
                    String dateStr = rideData.getStartedAt();
                    // Strip fractional seconds from the ISO 8601 string
                    if (dateStr.contains(".")) {
                        // Everything from the last dot onward is replaced by "Z", so ".123Z"
                        // becomes "Z". A value without a dot is used unchanged.
                        dateStr = dateStr.substring(0, dateStr.lastIndexOf(".")) + "Z";
                    }
                    
                    // Expects UTC timestamps in yyyy-MM-ddTHH:mm:ssZ form
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault());
                    // The Z suffix denotes UTC, so parsing in UTC gives the correct epoch time
                    // regardless of the device zone.
                    sdf.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                    Date date = sdf.parse(dateStr);
                    if (date != null) {
                        startTime = date.getTime();
                        Log.d("EndRideBottomSheet", "Synced start time: " + startTime);
                    }
                } catch (Exception e) {
                    Log.e("EndRideBottomSheet", "Error parsing started_at: " + rideData.getStartedAt(), e);
                }
            }

        } catch (Exception e) {
            Log.e("EndRideBottomSheet", "Error updating UI", e);
        }
    }

    @Override
    protected void showMinimizedView() {
        if (minimizedView != null) {
            minimizedView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void showExpandedView() {
        // Only hides the collapsed strip and leaves expandedView's visibility unchanged.
        if (minimizedView != null) {
            minimizedView.setVisibility(View.GONE);
        }
    }

    // --- Service & Ride Completion Logic ---

    private void notifyServiceStartTracking() {
        // Starts tracking for this ride id. On Android O and later, startForegroundService
        // requires the service to enter the foreground promptly.
        Intent intent = new Intent(requireContext(), ECABBackgroundService.class);
        intent.setAction("START_RIDE_TRACKING");
        intent.putExtra("ride_id", rideId);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent);
        } else {
            requireContext().startService(intent);
        }
    }

    /**
     * Carries no ride id, so the service must stop whatever ride it is tracking.
     */
    private void notifyServiceStopTracking() {
        Intent intent = new Intent(requireContext(), ECABBackgroundService.class);
        intent.setAction("STOP_RIDE_TRACKING");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            requireContext().startForegroundService(intent);
        } else {
            requireContext().startService(intent);
        }
    }

    /**
     * Sends the payment method, distance in km, duration truncated to whole minutes, the last
     * meter fare and the waiting minutes. The slider is reset on any non-success so the driver can
     * retry.
     */
    private void completeRide(String paymentMethod) {
        if (rideId == null || rideId.isEmpty()) return;
        String token = requireActivity().getSharedPreferences("auth", android.content.Context.MODE_PRIVATE).getString("token", "");

        Map<String, Object> paymentData = new HashMap<>();
        paymentData.put("payment_method", paymentMethod);
        paymentData.put("actual_distance", totalDistanceTraveled);
        long durationMillis = System.currentTimeMillis() - startTime;
        double durationMinutes = durationMillis / (1000.0 * 60.0);
        // The cast truncates the duration: 12.9 minutes is sent as 12.
        paymentData.put("actual_duration", (int) durationMinutes);
        paymentData.put("fare", currentCalculatedFare);
        
        int waitingMinutes = requireActivity().getSharedPreferences("ride_data_" + rideId, android.content.Context.MODE_PRIVATE).getInt("waiting_minutes", 0);
        paymentData.put("waiting_minutes", waitingMinutes);

        ApiClient.getApiService().endRide(rideId, paymentData, "Bearer " + token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) return;
                if (response.isSuccessful()) {
                    try {
                        // A non-JSON body throws into the catch below. The ride stays open on
                        // screen without a slider reset.
                        JSONObject responseJson = new JSONObject(response.body().string());
                        double fareAmount = responseJson.optDouble("fare_amount", 0);
                        double driverEarnings = responseJson.optDouble("driver_earnings", 0);
                        double platformCommission = responseJson.optDouble("platform_commission", 0);
                        double commissionRate = responseJson.optDouble("commission_rate", 0);

                        // Must run before openRideReportBottomSheet, which reads these values
                        // back. apply updates the in-memory preferences at once, so the read sees
                        // them.
                        storeEarningsInfo(fareAmount, driverEarnings, platformCommission, commissionRate, paymentMethod);
                        notifyServiceStopTracking();
                        androidx.fragment.app.Fragment map = requireActivity().getSupportFragmentManager()
                                .findFragmentById(R.id.fragment_container);
                        // Lets the map clear its active ride state before this sheet goes away.
                        if (map instanceof MainMapFragment) ((MainMapFragment) map).endActiveRide();
                        // dismiss() commits later, so the sheet is still added when the report
                        // opens just after.
                        dismiss();
                        openRideReportBottomSheet();
                    } catch (Exception e) {
                        Log.e("EndRideBottomSheet", "Error parsing response", e);
                    }
                } else {
                    Toast.makeText(requireContext(), "Failed to complete ride", Toast.LENGTH_SHORT).show();
                    resetEndSlider();
                }
            }
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(requireContext(), "Network error", Toast.LENGTH_SHORT).show();
                resetEndSlider();
            }
        });
    }

    /** The ride can end only through the slider, so it must be ready to slide again. */
    private void resetEndSlider() {
        // getView is null after the view is destroyed, and then there is no slider to reset.
        if (getView() != null) ((SlideToActView) getView().findViewById(R.id.slider_report)).resetSlider();
    }

    /**
     * Completing the ride or resetting the slider happens only through the dialog listener.
     */
    private void showPaymentMethodDialog() {
        if (!isAdded()) return;
        PaymentSelectionDialog dialog = PaymentSelectionDialog.newInstance();
        dialog.setPaymentSelectionListener(new PaymentSelectionDialog.PaymentSelectionListener() {
            @Override public void onPaymentMethodSelected(String method) { completeRide(method); }
            @Override public void onPaymentCancelled() { resetEndSlider(); }
        });
        dialog.show(requireActivity().getSupportFragmentManager(), "PaymentSelectionDialog");
    }

    /**
     * The single shared "ride_earnings" file is overwritten on each completed ride. Values are
     * stored as float, so they lose precision beyond about seven significant digits.
     */
    private void storeEarningsInfo(double fareAmount, double driverEarnings, double platformCommission, double commissionRate, String paymentMethod) {
        SharedPreferences prefs = requireActivity().getSharedPreferences("ride_earnings", android.content.Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("fare_amount", (float) fareAmount);
        editor.putFloat("driver_earnings", (float) driverEarnings);
        editor.putFloat("platform_commission", (float) platformCommission);
        editor.putFloat("commission_rate", (float) commissionRate);
        editor.putString("payment_method", paymentMethod);
        editor.apply();
    }

    /**
     * Builds the report from the stored earnings and this sheet's fields. Duration is measured
     * from startTime to now, so it can differ slightly from the minutes sent to the server.
     */
    private void openRideReportBottomSheet() {
        if (!isAdded()) return;
        SharedPreferences prefs = requireActivity().getSharedPreferences("ride_earnings", android.content.Context.MODE_PRIVATE);
        float fareAmount = prefs.getFloat("fare_amount", 0);
        float driverEarnings = prefs.getFloat("driver_earnings", 0);
        float platformCommission = prefs.getFloat("platform_commission", 0);
        float commissionRate = prefs.getFloat("commission_rate", 0);
        String paymentMethod = prefs.getString("payment_method", "cash");
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM yyyy, HH:mm", Locale.getDefault());
        String currentDateTime = dateFormat.format(new Date());
        long durationMillis = System.currentTimeMillis() - startTime;
        // 754 seconds becomes "12 min 34 sec".
        long minutes = (durationMillis / 1000) / 60;
        long seconds = (durationMillis / 1000) % 60;
        String durationStr = String.format(Locale.getDefault(), "%d min %d sec", minutes, seconds);

        RideReportDialog dialog = RideReportDialog.newInstance(
                rideId,
                pickupAddress != null ? pickupAddress : "Pickup Location",
                destinationAddress != null ? destinationAddress : "Destination Location",
                String.format("%.2f km", totalDistanceTraveled),
                durationStr,
                currentDateTime,
                String.format("%.2f ETB", fareAmount),
                String.format("%.2f ETB", driverEarnings),
                String.format("%.2f ETB", platformCommission),
                String.format("%.0f%%", commissionRate * 100),
                paymentMethod.equals("cash") ? "Cash" : "Wallet"
        );
        dialog.show(requireActivity().getSupportFragmentManager(), "RideReportDialog");
    }

    private void callPassenger() {
        if (passengerPhone != null && !passengerPhone.isEmpty()) {
            // ACTION_DIAL only opens the dialer with the number filled in, so no call permission
            // is needed.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            callIntent.setData(Uri.parse("tel:" + passengerPhone));
            startActivity(callIntent);
        } else {
            Toast.makeText(requireContext(), "Passenger phone number not available", Toast.LENGTH_SHORT).show();
        }
    }

    private void openNavigation() {
        if (destinationLocation != null) {
            Uri gmmIntentUri = Uri.parse("google.navigation:q=" + destinationLocation.latitude + "," + destinationLocation.longitude);
            Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
            mapIntent.setPackage("com.google.android.apps.maps");
            if (mapIntent.resolveActivity(requireActivity().getPackageManager()) != null) {
                startActivity(mapIntent);
            } else {
                // Fallback
                Intent fallbackIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                startActivity(fallbackIntent);
            }
        } else {
            Toast.makeText(requireContext(), "Destination location not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for confirmation, then posts the SOS for this ride and reports the outcome in a toast.
     * Toasts are skipped if the sheet has been removed by then.
     */
    private void triggerSos() {
        if (rideId == null || rideId.isEmpty()) {
            Toast.makeText(requireContext(), "Error: Ride ID missing.", Toast.LENGTH_SHORT).show();
            return;
        }

        new AlertDialog.Builder(requireContext())
                .setTitle("Emergency SOS")
                .setMessage("Are you sure you want to trigger an SOS alert? This will immediately notify the admin and capture your current location.")
                .setPositiveButton("Trigger SOS", (dialog, which) -> {
                    Toast.makeText(requireContext(), "Sending SOS...", Toast.LENGTH_SHORT).show();
                    
                    String token = requireActivity().getSharedPreferences("auth", android.content.Context.MODE_PRIVATE).getString("token", "");
                    
                    ApiClient.getApiService().triggerSos(rideId, "Bearer " + token).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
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
        // Removing the pending tick stops polling. Location callbacks already requested are
        // covered by their isAdded checks.
        super.onDestroyView();
        if (locationHandler != null && locationRunnable != null) {
            locationHandler.removeCallbacks(locationRunnable);
        }
    }
}
