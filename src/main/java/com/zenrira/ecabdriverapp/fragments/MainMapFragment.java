package com.zenrira.ecabdriverapp.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.textfield.TextInputEditText;
import com.google.maps.android.PolyUtil;
import com.ncorti.slidetoact.SlideToActView;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.ApiService;
import com.zenrira.ecabdriverapp.Model.RideDetailsResponse;
import com.zenrira.ecabdriverapp.R;
import com.zenrira.ecabdriverapp.RIdeRequest.PusherManager;
import com.zenrira.ecabdriverapp.Test.CompanyAgreement;
import com.zenrira.ecabdriverapp.services.ECABBackgroundService;
import com.zenrira.ecabdriverapp.services.NotificationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainMapFragment extends Fragment implements
        OnMapReadyCallback {
    /**
     * Backend client for the active-ride lookup and both straight-hail calls; updateBackendStatus
     * fetches its own instance from ApiClient rather than using this field.
     */
    private ApiService apiService;
    /**
     * Read once in onCreateView from the "auth" preferences; checkForActiveRide skips its call
     * when this is empty, while the straight-hail calls send it with the Bearer prefix as it is.
     */
    private String authToken;
    private FusedLocationProviderClient fusedLocationClient;
    private GoogleMap mMap;
    private LocationCallback locationCallback;
    /**
     * Last request sheet shown, kept so a newer request, a route redraw or the cancellation
     * receiver can dismiss it before showing or instead of looking it up by tag.
     */
    private RideRequestBottomSheet rideRequestBottomSheet;
    /* Broadcast receiver to detect location state changes */
    private BroadcastReceiver locationProviderReceiver;

    /* Location state */
    private Location myLocation;
    /**
     * Arrow that follows the driver; updateDriverMarker creates it on the first location update
     * and only moves and rotates it afterwards, and the cancellation receiver sets it to null
     * after mMap.clear() so the next update creates it again.
     */
    private Marker driverMarker;
    private Polyline locationTrail;
    /**
     * Main-looper handler whose pending callbacks and messages are all dropped in onDestroyView.
     */
    private Handler locationBroadcastHandler;
    private Runnable locationBroadcastRunnable;
    private static final int LOCATION_BROADCAST_INTERVAL = 5000;
    /**
     * Request code sent with the fine-location permission request in enableLocation.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1001;
    /**
     * Request code for the system location-settings resolution dialog started in
     * promptEnableLocationSettings; its result goes to the hosting activity.
     */
    private static final int REQUEST_CHECK_SETTINGS = 1002;
    /**
     * In milliseconds: updates are asked for every 2 s but accepted as often as every 1 s; the
     * same pair is used by startLocationUpdates and by the settings check in
     * promptEnableLocationSettings.
     */
    private static final int LOCATION_UPDATE_INTERVAL = 2000;
    private static final int LOCATION_FASTEST_INTERVAL = 1000;

    /**
     * Status texts and card written by updateOnlineUI; statusSubLabel is also rewritten by
     * pusherStateListener whenever the connection state changes while online.
     */
    private TextView statusLabel;
    private TextView statusSubLabel;
    private MaterialCardView statusIndicatorCard;

    /**
     * Card used both by showStatusBanner, which shows it for 3 s after a toggle, and by
     * updateCorporateModeUI, which shows or hides it on every resume depending on the corporate
     * flag.
     */
    private MaterialCardView statusBanner;
    private MaterialSwitch onlineToggle;
    private View statusIndicator;
    private View btnRecenter;
    private View btnStraighthail,btnCorporate;

    // UI Elements for accuracy and location info
    private TextView accuracyTextView;
    /**
     * Tinted green, orange or red by updateLocationUI from each update's accuracy radius.
     */
    private View accuracyIndicator;
    private TextView distanceTextView;
    private TextView speedTextView;

    // Enable Location UI Components
    private BottomSheetDialog enableLocationDialog;
    /**
     * Used only by promptEnableLocationSettings to ask the platform whether the high-accuracy
     * request can be met.
     */
    private SettingsClient settingsClient;



    /**
     * Raw JSON of a ride request set through setPendingRideRequest; onViewCreated passes it to
     * handleRideRequest and clears it, and onMapReady skips the active-ride lookup while it is
     * still set.
     */
    private String pendingRideRequest;

    // Straight Hail Feature Variables
    private boolean isDestinationSelectionMode = false;
    /**
     * Number typed in the straight-hail sheet; it fills the destination prompt and is sent as
     * passenger_wid by both straight-hail calls.
     */
    private String straightHailPhoneNumber;
    /**
     * Point tapped on the map while isDestinationSelectionMode is true; null until a tap, reset
     * each time the destination dialog opens, and required by startStraightHailProcess.
     */
    private LatLng straightHailDestination;
    /**
     * At most one exists at a time: each new tap and each new destination dialog removes the
     * previous one.
     */
    private Marker straightHailDestinationMarker;
    /**
     * Most recent first, no duplicates, at most two entries; filled by the Start Hail button and
     * held only in memory for this fragment instance.
     */
    private List<String> recentContacts = new ArrayList<>();

    // Corporate Mode Features
    private boolean isCorporateModeActive = false;

    // Advanced Map Features
    private List<LatLng> locationHistory = new ArrayList<>();
    /**
     * Meters summed over consecutive updates by updateLocationData; updateLocationUI shows it in
     * kilometres.
     */
    private float totalDistanceTraveled = 0f;
    /**
     * Last update seen, so the next one can add the distance between the two.
     */
    private Location previousLocation;
    /**
     * Orange line of the route still ahead; replaced on each active-ride update, on reroute and on
     * every route draw, and its points are what getRemainingRouteDistance sums.
     */
    private Polyline routePolyline;
    // Drawn with routePolyline: the driver-to-pickup leg and the pickup and drop-off pins
    private Polyline firstLegPolyline;
    private Marker pickupMarker;
    private Marker dropOffMarker;
    /**
     * Mirrors the toggle and the saved service_state preference; it gates the follow camera, the
     * Pusher sub-label updates and the reconnect in onResume.
     */
    private boolean isOnline = false;
    /**
     * Set by updateLocationData to the wall-clock time of the latest update.
     */
    private long lastLocationUpdateTime = 0L;
    /**
     * Markers drawn by addHeatmapLayer, kept so the next redraw can remove them before drawing new
     * ones.
     */
    private List<Marker> heatmapMarkers = new ArrayList<>();
    
    // Active Ride State
    private boolean isRideActive = false;
    private boolean isNavigationActive = false; // Whether auto-follow camera is engaged
    private String activeRideId = null;
    /**
     * Pickup and drop-off of the current ride; set by drawRouteCore and restoreActiveRide and
     * cleared by endActiveRide.
     */
    private LatLng activePickupLocation = null;
    private LatLng activeDestinationLocation = null;
    /**
     * The route threads replace the whole list instead of editing it, and endActiveRide clears it;
     * updateActiveRideRoute trims the drawn line against it and returns early while it is empty.
     */
    private List<LatLng> activeRoutePoints = new ArrayList<>(); // Full route points
    /**
     * Set to true within 50 m of the pickup or when a restored ride is already started; it picks
     * the target for rerouting and which encoded leg drawRouteCore forwards, and only a new
     * request resets it.
     */
    private boolean hasReachedPickup = false; // Track if driver has reached pickup

    // Store current encoded polyline to forward to passenger side
    private String currentEncodedPolyline = null;

    // Pusher connection state listener — updates status sub-label in real time
    private final PusherManager.ConnectionStateListener pusherStateListener = state -> {
        // Returns early once the fragment has no activity or is detached, and posts the view
        // changes to the UI thread so the listener can be called from any thread.
        Activity act = getActivity();
        if (act == null || !isAdded()) return;
        act.runOnUiThread(() -> {
            if (!isOnline) return; // Only update sub-label when online
            if (statusSubLabel != null) {
                // The literal comes first, so a null state is handled: CONNECTED and CONNECTING
                // get their own texts, and any other value, null included, shows the
                // lost-connection text in red.
                if ("CONNECTED".equals(state)) {
                    statusSubLabel.setText("You're visible to riders");
                    statusSubLabel.setTextColor(ContextCompat.getColor(requireContext(),
                            R.color.text_tertiary_modern));
                } else if ("CONNECTING".equals(state)) {
                    statusSubLabel.setText("Connecting to network...");
                    statusSubLabel.setTextColor(ContextCompat.getColor(requireContext(),
                            R.color.primary_orange));
                } else {
                    statusSubLabel.setText("Connection lost. Reconnecting...");
                    statusSubLabel.setTextColor(ContextCompat.getColor(requireContext(),
                            R.color.error_red));
                }
            }
        });
    };

    // Broadcast receiver to detect ride cancellations from passengers
    private BroadcastReceiver rideCancelledReceiver;

    // Stores the active ride fetched from API on map ready
    private RideDetailsResponse restoredRide = null;

    // Cooldown timestamp for server-side re-routing to avoid hammering the API
    private long lastRerouteTimeMs = 0L;
    private static final long REROUTE_COOLDOWN_MS = 15_000L; // 15 seconds minimum between re-routes

    /**
     * Binds the views and click handlers, starts the async map load, builds the location callback
     * and restores the saved online state. The toggle listener is attached only after
     * setChecked(savedState), so restoring the state posts no backend update, and updateOnlineUI
     * is called directly to start updates and set the labels.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_map,
                container, false);

        // UI Components
        onlineToggle = view.findViewById(R.id.onlineToggle);
        statusLabel = view.findViewById(R.id.statusLabel);
        statusSubLabel = view.findViewById(R.id.statusSubLabel);
        statusIndicatorCard = view.findViewById(R.id.statusIndicatorCard);
        btnRecenter = view.findViewById(R.id.btnRecenter);
        statusBanner = view.findViewById(R.id.statusBanner);
        statusIndicator = view.findViewById(R.id.statusIndicator);
        btnStraighthail = view.findViewById(R.id.btn_straighthail);
        btnCorporate = view.findViewById(R.id.btnCorporate);

        // Location UI Components
        accuracyTextView = view.findViewById(R.id.accuracyTextView);
        accuracyIndicator = view.findViewById(R.id.accuracyIndicator);

        // Bound to the main looper so anything posted to it runs on the UI thread.
        locationBroadcastHandler = new Handler(Looper.getMainLooper());

        // Corporate Button Click
        btnCorporate.setOnClickListener(v -> {
            Intent intent = new Intent(getContext(), CompanyAgreement.class);
            startActivity(intent);

            // HapticFeedbackConstants.CONFIRM exists only from API 30, hence the version check
            // before using it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
            }
        });

        // Straight Hail Button Click
        btnStraighthail.setOnClickListener(v -> {
            // A new sheet and view are built on every tap, so the recent-contacts buttons always
            // reflect the list at that moment.
            BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(),
                    com.google.android.material.R.style.Theme_Design_BottomSheetDialog);
            View bottomSheetView = getLayoutInflater().inflate(
                    R.layout.bottom_sheet_straight_hail_enhanced, null);
            bottomSheetDialog.setContentView(bottomSheetView);

            // Initialize UI elements
            TextInputEditText phoneInput = bottomSheetView.findViewById(R.id.edtPhoneNumber);
            MaterialButton btnCancel = bottomSheetView.findViewById(R.id.btnCancel);
            MaterialButton btnStartHail = bottomSheetView.findViewById(R.id.btnStartHail);
            MaterialButton recentContact1 = bottomSheetView.findViewById(R.id.recentContact1);
            MaterialButton recentContact2 = bottomSheetView.findViewById(R.id.recentContact2);
            ImageView closeButton = bottomSheetView.findViewById(R.id.closeButton);
            LinearLayout recentContactsSection = bottomSheetView.findViewById(R.id.recentContactsSection);

            // Setup recent contacts
            if (recentContacts.size() >= 2) {
                // The two quick-pick buttons get their numbers only once two contacts are stored;
                // with fewer the section's visibility is left as the layout sets it.
                recentContactsSection.setVisibility(View.VISIBLE);
                recentContact1.setText(recentContacts.get(0));
                recentContact2.setText(recentContacts.get(1));
            }
            // These handlers read the list at click time, not when the sheet was built.
            recentContact1.setOnClickListener(vw -> phoneInput.setText(recentContacts.get(0)));
            recentContact2.setOnClickListener(vw -> phoneInput.setText(recentContacts.get(1)));

            // Event listeners
            closeButton.setOnClickListener(vw -> bottomSheetDialog.dismiss());
            btnCancel.setOnClickListener(vw -> {
                Toast.makeText(getContext(), "Request canceled", Toast.LENGTH_SHORT).show();
                bottomSheetDialog.dismiss();
            });
            btnStartHail.setOnClickListener(vw -> {
                // Trimming first means a field of only spaces counts as empty and gets the prompt
                // toast.
                String phoneNumber = phoneInput.getText().toString().trim();
                if (!phoneNumber.isEmpty()) {
                    // Example: with [A, B] stored, entering C gives [C, A, B], then the last entry
                    // is dropped to leave [C, A]; entering A again matches contains and leaves the
                    // order unchanged.
                    if (!recentContacts.contains(phoneNumber)) {
                        recentContacts.add(0, phoneNumber);
                        if (recentContacts.size() > 2) {
                            recentContacts.remove(recentContacts.size() - 1);
                        }
                    }
                    // Stored before the destination dialog opens because that dialog's prompt and
                    // the later API call both read the number from this field.
                    straightHailPhoneNumber = phoneNumber;
                    showDestinationSelectionDialog();
                    bottomSheetDialog.dismiss();
                } else {
                    Toast.makeText(getContext(), "Please enter a phone number", Toast.LENGTH_SHORT).show();
                }
            });

            bottomSheetDialog.show();
        });

        // Initialize Map Fragment
        SupportMapFragment mapFragment =
                (SupportMapFragment)
                        getChildFragmentManager().findFragmentById(R.id.mapView);
        // Without the child map fragment, onMapReady never runs, so mMap stays null and the
        // active-ride lookup never happens.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        // Initialize location services
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireContext());
        // Used later by promptEnableLocationSettings to check whether high-accuracy settings are
        // met.
        settingsClient = LocationServices.getSettingsClient(requireContext());

        // Initialize API
        authToken = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("token", "");
        apiService = ApiClient.getApiService();

        // Only built here; onResume registers it and onPause unregisters it.
        initializeLocationProviderReceiver();

        /* Location callback */
        locationCallback = new LocationCallback() {
            // Every location update goes through here: counters first, then map drawing, then the
            // active-ride route and finally the camera, which relies on the map work being done
            // before it animates.
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                // One result can batch several updates; each is handled in order, so the distance
                // total and the history see every one.
                for (Location location : locationResult.getLocations()) {
                    updateLocationData(location);
                    
                    // Updates arriving before onMapReady still refresh myLocation and the distance
                    // total but draw nothing.
                    if (mMap != null) {
                        LatLng currentLatLng = new LatLng(location.getLatitude(),
                                location.getLongitude());
                        updateDriverMarker(currentLatLng, location);
                        // History grows by one point per update with a map; addHeatmapLayer
                        // clusters it, and updateAdvancedVisualizations uses its size to decide
                        // when to redraw.
                        locationHistory.add(currentLatLng);
                        removeLocationTrail();

                        // Update advanced visualizations
                        updateAdvancedVisualizations();

                        // Update location UI
                        updateLocationUI(location);

                        // Update Navigation (Active Ride)
                        if (isRideActive) {
                            // Always allow navigation while on an active ride
                            isNavigationActive = true;
                            
                            // Always sync and update route during an active ride
                            if (routePolyline == null && restoredRide != null) {
                                // Polyline not ready yet — force a draw so we can track mid-cycle,
                                // without showing the request sheet again.
                                drawRouteCore(currentLatLng, activePickupLocation, activeDestinationLocation,
                                        restoredRide.getPickupAddress(), restoredRide.getDestinationAddress(),
                                        activeRideId, false);
                            } else {
                            // With a route already drawn, the line is trimmed to the driver's
                            // position and pickup arrival and route deviation are checked.
                            updateActiveRideRoute(currentLatLng);
                            }
                        }

                        // Update camera to follow driver if online OR if a ride is active
                        if (isOnline || isRideActive) {
                            // Chooses between the tilted, bearing-rotated navigation view and a
                            // plain zoom-16 follow; during an active ride each update sets
                            // isNavigationActive back to true, so a map gesture pauses following
                            // only until the next update.
                            if (isNavigationActive) {
                                // Professional navigation camera view
                                float bearing = location.hasBearing() ? location.getBearing() : 0;
                                // The bearing falls back to 0, north up, when the update has none.
                                CameraPosition cameraPosition = new CameraPosition.Builder()
                                        .target(currentLatLng)
                                        .zoom(17.0f)       // Zoom closer for navigation
                                        .bearing(bearing)  // Rotate map to match movement
                                        .tilt(25f)         // Tilt towards the horizon
                                        .build();
                                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                            } else {
                                // Simple follow when not in active ride
                                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                                        currentLatLng, 16f));
                            }
                        }
                    }
                }
            }
        };

        // Load saved online/offline state
        boolean savedState = requireContext()
                .getSharedPreferences("ecab_notification_prefs", Context.MODE_PRIVATE)
                .getBoolean("service_state", false);
        // isOnline is set before updateOnlineUI so the camera and the Pusher listener see the
        // restored state as soon as updates start.
        isOnline = savedState;

        // Runs before the listener below is attached, so restoring the switch does not run the
        // listener's service, preference and backend calls.
        onlineToggle.setChecked(savedState);
        // Starts location updates when the saved state is online, otherwise stops them, and sets
        // the labels to match.
        updateOnlineUI(savedState);

        /* Toggle Listener */
        onlineToggle.setOnCheckedChangeListener((buttonView,
                                                 isChecked) -> {
            // Ensure we have a location before going online
            if (isChecked && myLocation == null) {
                // Going online needs a known position; before any updates, myLocation comes only
                // from the last-known lookup in centerOnMyLocation.
                Toast.makeText(getContext(), "Waiting for location...", Toast.LENGTH_SHORT).show();
                // Unchecking fires this listener again with false, which runs the offline path
                // below: offline UI, service told offline, preference saved false and an offline
                // status posted.
                onlineToggle.setChecked(false);
                return;
            }

            // Updated before updateOnlineUI so the follow camera and Pusher sub-label use the new
            // value from the first update onward.
            isOnline = isChecked;
            updateOnlineUI(isChecked);
            // The background service is told the new state, while the preference below keeps it
            // for the next launch.
            ECABBackgroundService.setDriverOnlineStatus(requireContext(), isChecked);

            // Save state to SharedPreferences
            requireContext()
                    .getSharedPreferences("ecab_notification_prefs", Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("service_state", isChecked)
                    .apply();

            // Posts "available" or "offline" to the backend asynchronously; a failure is only
            // logged, so the switch stays where the driver put it.
            updateBackendStatus(isChecked);
        });

        /* Recenter Button */
        btnRecenter.setOnClickListener(v -> {
            // When recenter is clicked in ride mode, re-engage navigation auto-follow
            if (isRideActive) {
                // A recenter tap during a ride re-engages auto-follow, which a map gesture had
                // paused.
                isNavigationActive = true;
            }
            // Recenters on the last known position, which may be older than the latest update.
            centerOnMyLocation();
        });

        // Initialize Ride Cancelled Receiver
        initializeRideCancelledReceiver();

        return view;
    }

    /**
     * Runs after onCreateView has built the views and the location callback.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        /* Handle pending ride request if it exists */
        if (pendingRideRequest != null) {
            Log.d("MainMapFragment", "Handling pending ride request");
            // Runs once: the field is cleared right after the JSON is handed over.
            handleRideRequest(pendingRideRequest);
            pendingRideRequest = null;
        }
    }

    /**
     * Check whether the driver already has an active ride
     */
    private void checkForActiveRide() {
        // Without a token there is no lookup, so no ride is restored.
        if (authToken == null || authToken.isEmpty()) {
            return;
        }

        Log.d("MainMapFragment", "Checking for active ride...");

        // Asynchronous; Retrofit delivers the callbacks on the Android main thread, so
        // restoreActiveRide can touch the map and sheets directly.
        apiService.getActiveRide("Bearer " + authToken).enqueue(new Callback<RideDetailsResponse>() {
            @Override
            public void onResponse(Call<RideDetailsResponse> call, Response<RideDetailsResponse> response) {
                // A response that arrives after the fragment is detached is dropped.
                if (!isAdded()) return;

                // Any non-2xx status or empty body is treated as no active ride, with no retry.
                if (response.isSuccessful() && response.body() != null) {
                    RideDetailsResponse ride = response.body();
                    restoreActiveRide(ride);
                } else {
                    Log.d("MainMapFragment", "No active ride found");
                }
            }

            @Override
            public void onFailure(Call<RideDetailsResponse> call, Throwable t) {
                Log.e("MainMapFragment", "Error checking for active ride", t);
            }
        });
    }

    /**
     * Restore active ride state and show directions
     */
    public void restoreActiveRide(RideDetailsResponse ride) {
        // Store the SOURCE OF TRUTH from the API
        this.restoredRide = ride;

        // restoredRide is stored even when status or id turn out missing; while a ride is active,
        // the location callback uses it to draw the route if none is shown yet.
        String status = ride.getStatus();
        String rideId = ride.getRideId();
        
        // With no status or id nothing else changes, so isRideActive keeps its earlier value.
        if (status == null || rideId == null) return;

        Log.d("MainMapFragment", "Restoring active ride: " + rideId + " with status: " + status);
        
        // Update State
        isRideActive = true;
        // Setting isRideActive and the id before any route exists lets the location callback take
        // over drawing when the map or position is not ready yet.
        activeRideId = rideId;
        
        // Restore locations
        if (ride.getOriginLat() != 0 && ride.getOriginLng() != 0) {
            // A coordinate of exactly 0 on either axis counts as missing, so the earlier pickup is
            // kept; for example an origin of (9.0, 0.0) is ignored.
            activePickupLocation = new LatLng(ride.getOriginLat(), ride.getOriginLng());
        }
        if (ride.getDestinationLat() != 0 && ride.getDestinationLng() != 0) {
            activeDestinationLocation = new LatLng(ride.getDestinationLat(), ride.getDestinationLng());
        }

        // Update Map Visuals (Route)
        if (myLocation != null && mMap != null && activePickupLocation != null && activeDestinationLocation != null) {
            // The route is drawn here only when a position and the map already exist; otherwise
            // the location callback draws it from restoredRide on a later update.
            LatLng driverLoc = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
            // Determine target based on status
            LatLng targetDest = activePickupLocation;
            // For a started or in_progress ride the drop-off is passed as drawRouteCore's pickup
            // argument, so its first leg runs from the driver straight to the drop-off.
            if (status.equals("started") || status.equals("in_progress")) {
                targetDest = activeDestinationLocation;
                hasReachedPickup = true; // If started, we implicitly reached pickup
            }

            // Fetch and draw the route without showing the request sheet
            drawRouteCore(driverLoc, targetDest, activeDestinationLocation, 
                     ride.getPickupAddress(), ride.getDestinationAddress(), rideId, false);
        }

        // Show Correct Bottom Sheet based on status
        if (status.equals("accepted")) {
            // Status picks the sheet: accepted shows the en-route sheet, arrived the start-ride
            // sheet, started or in_progress the end-ride sheet, and any other status shows none.
            DriverEnRouteBottomSheet sheet = DriverEnRouteBottomSheet.newInstance(
                    "Mark Arrived",
                    ride.getPassengerName(),
                    ride.getPickupAddress(),
                    String.valueOf(ride.getEtaMin()),
                    ride.getPassengerPhone(),
                    rideId,
                    ride.getOriginLat(),
                    ride.getOriginLng()
            );
            sheet.show(getParentFragmentManager(), "DriverEnRouteBottomSheet");
        } else if (status.equals("arrived")) {
            StartRideBottomSheet sheet = StartRideBottomSheet.newInstance(rideId);
            sheet.show(getParentFragmentManager(), "StartRideBottomSheet");
        } else if (status.equals("started") || status.equals("in_progress")) {
            EndRideBottomSheet sheet = EndRideBottomSheet.newInstance(rideId);
            sheet.show(getParentFragmentManager(), "EndRideBottomSheet");
        }
    }

    /**
     * Handle incoming ride request notification
     */
    public void handleRideRequest(String rideRequestData) {
        Log.d("MainMapFragment", "Handling ride request: " + rideRequestData);
        Toast.makeText(getContext(), "Ride request received",
                Toast.LENGTH_SHORT).show();

        try {
            // ride_id and the four coordinates use get methods, so a missing or non-numeric one
            // throws JSONException, which is only logged and shows no sheet; the text fields fall
            // back to defaults through optString.
            JSONObject json = new JSONObject(rideRequestData);

            String pickupAddress = json.optString("pickup_address",
                    "Pickup Location");
            String dropAddress = json.optString("destination_address",
                    "Destination Location");
            String rideId = json.getString("ride_id");
            String passengerName = json.optString("passenger_name",
                    "Passenger Name");

            double pickupLat = json.getDouble("pickup_lat");
            double pickupLng = json.getDouble("pickup_lng");
            double dropLat = json.getDouble("destination_lat");
            double dropLng = json.getDouble("destination_lng");

            // Get additional data
            String fare = json.optString("fare", "0");
            String passengerPhone = json.optString("passenger_phone", "");

            Log.d("MainMapFragment", "Ride ID: " + rideId +
                    ", Pickup: " + pickupAddress +
                    ", Drop: " + dropAddress);

            // Check if location is available
            if (myLocation == null) {
                // Without a position no route can be requested, so the sheet is shown at once and
                // the map and ride state are left unchanged.
                Log.w("MainMapFragment", "My location is null, cannot draw route");
                // Still show the sheet even if location is not available
                if (rideRequestBottomSheet != null && rideRequestBottomSheet.isAdded()) {
                    // A sheet still showing from an earlier request is dismissed first so only one
                    // request sheet is on screen.
                    rideRequestBottomSheet.dismiss();
                }
                rideRequestBottomSheet = RideRequestBottomSheet.newInstance(
                        rideId,
                        passengerName,
                        pickupAddress,
                        dropAddress,
                        fare,
                        passengerPhone
                );
                rideRequestBottomSheet.show(getParentFragmentManager(), "RideRequestBottomSheet");
                return;
            }

            // The route's first leg starts from the latest known position, not from a fresh
            // reading.
            LatLng origin = new LatLng(myLocation.getLatitude(),
                    myLocation.getLongitude());
            LatLng pickupLatLng = new LatLng(pickupLat, pickupLng);
            LatLng dropLatLng = new LatLng(dropLat, dropLng);

            // The nine-argument overload resets pickup state and shows the request sheet only
            // after both route legs are fetched; if either call fails or returns no routes, no
            // sheet appears for this request.
            drawRoute(origin, pickupLatLng, dropLatLng,
                    pickupAddress, dropAddress,
                    rideId, passengerName,
                    fare, passengerPhone);

        } catch (JSONException e) {
            Log.e("MainMapFragment", "JSON error: " + e.getMessage(), e);
        }
    }

    /**
     * Lets the host store a request before this fragment's views exist; onViewCreated consumes it.
     */
    public void setPendingRideRequest(String data) {
        pendingRideRequest = data;
    }

    /**
     * Runs once the child map fragment has its map; mMap is null until then, and most drawing code
     * checks it.
     */
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        mMap = googleMap;
        // Enables the map layers and the tap listener for destination selection.
        enableAdvancedMapFeatures();
        // Enables the blue-dot layer and recenters when permission is held, otherwise requests the
        // permission.
        enableLocation();

        // Bottom padding keeps the map's own controls and camera centre above the bottom
        // navigation, using the bottom_nav_padding dimension.
        int bottomNavPadding = getResources().getDimensionPixelSize(R.dimen.bottom_nav_padding);
        mMap.setPadding(0, 0, 0, bottomNavPadding);
        
        // Disable auto-follow when user gestures on the map to manually navigate
        mMap.setOnCameraMoveStartedListener(reason -> {
            // Only user gestures pause auto-follow; camera moves from animateCamera report other
            // reasons and leave it on.
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE && isNavigationActive) {
                Log.d("MainMapFragment", "Manual map gesture — pausing navigation camera");
                isNavigationActive = false;
            }
        });
        
        // Check for active ride AFTER map is ready
        if (pendingRideRequest == null) {
            // When a pending request is still stored, no active ride is looked up for this map.
            checkForActiveRide();
        }
    }

    /* Enable advanced map features */
    private void enableAdvancedMapFeatures() {
        // Called from onMapReady, so mMap is normally set; the check covers any other caller.
        if (mMap == null) return;

        // All settings share one try, so an exception from any call skips the rest, including the
        // tap listener set near the end.
        try {
            // Enable traffic layer for real-time traffic information
            mMap.setTrafficEnabled(true);

            // Enable indoor maps for building navigation
            mMap.setIndoorEnabled(true);

            // Enable building outlines for better visualization
            mMap.setBuildingsEnabled(true);

            // Set map type to normal
            mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

            // Enable location layer to show user's location
            if (ActivityCompat.checkSelfPermission(requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                // setMyLocationEnabled requires the fine-location permission, so both the layer
                // and its button are enabled only when it is granted.
                mMap.setMyLocationEnabled(true);
                mMap.getUiSettings().setMyLocationButtonEnabled(true);
            }

            // Enable zoom controls
            mMap.getUiSettings().setZoomControlsEnabled(true);

            // Enable compass for orientation
            mMap.getUiSettings().setCompassEnabled(true);

            // Enable map toolbar for additional options
            mMap.getUiSettings().setMapToolbarEnabled(true);

            // Enable rotate gestures for better navigation
            mMap.getUiSettings().setRotateGesturesEnabled(true);

            // Enable tilt gestures for 3D view
            mMap.getUiSettings().setTiltGesturesEnabled(true);

            // Add traffic incidents layer
            addTrafficIncidents();

            // Add map click listener for destination selection
            mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(@NonNull LatLng latLng) {
                    // Taps are ignored outside selection mode, which
                    // showDestinationSelectionDialog turns on and its dismiss listener turns off.
                    if (isDestinationSelectionMode) {
                        straightHailDestination = latLng;

                        // Add destination marker
                        if (mMap != null) {
                            // Remove previous destination marker if exists
                            if (straightHailDestinationMarker != null) {
                                // The previous destination pin is removed so only the latest tap
                                // is marked.
                                straightHailDestinationMarker.remove();
                            }

                            // Add new destination marker
                            straightHailDestinationMarker = mMap.addMarker(
                                            new MarkerOptions()
                                                    .position(latLng)
                                                    .title("Destination")
                                                    .snippet("Tap to confirm this destination")
                                                    .icon(BitmapDescriptorFactory
                                                            .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                                    );

                            Toast.makeText(getContext(),
                                    "Destination selected! Tap 'Confirm Destination' to proceed.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // Logged only when every setting above succeeded.
            Log.d("MainMapFragment", "Advanced map features enabled");

        } catch (Exception e) {
            Log.e("MainMapFragment", "Error enabling advanced map features", e);
        }
    }

    /**
     * Applies the JSON style from the raw map_style resource; setMapStyle returns false when the
     * style cannot be parsed, and loading errors are caught and logged.
     */
    private void setCustomMapStyle() {
        try {
            // mMap is used directly, so this must run after onMapReady.
            boolean success = mMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(
                            requireContext(), R.raw.map_style));

            if (!success) {
                Log.e("MainMapFragment", "Style parsing failed");
            } else {
                Log.d("MainMapFragment", "Custom map style applied");
            }
        } catch (Exception e) {
            Log.e("MainMapFragment", "Error applying custom map style", e);
        }
    }

    /**
     * Called from onMapReady, so mMap is set when the granted branch uses it.
     */
    private void enableLocation() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            // Shows the platform blue dot next to the custom arrow drawn by updateDriverMarker.
            mMap.setMyLocationEnabled(true);
            centerOnMyLocation();
        } else {
            // The fragment's own requestPermissions sends the result to this fragment's
            // onRequestPermissionsResult with LOCATION_PERMISSION_REQUEST.
            requestPermissions(
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    LOCATION_PERMISSION_REQUEST);
        }
    }

    /**
     * Reads the fused provider's cached last position; this is also what seeds myLocation before
     * any updates, which the toggle needs to go online.
     */
    private void centerOnMyLocation() {
        // getLastLocation can give null, for example when location was off since boot; then
        // nothing changes.
        fusedLocationClient.getLastLocation()
                .addOnSuccessListener(location -> {
                    if (location != null) {
                        myLocation = location;
                        LatLng current = new LatLng(location.getLatitude(),
                                location.getLongitude());
                        // Recenter can be tapped before onMapReady; the fix is kept all the same.
                        if (mMap != null) mMap.animateCamera(
                                CameraUpdateFactory.newLatLngZoom(current, 15));
                    }
                });
    }

    /**
     * Called from updateOnlineUI(true), including the restored state at startup; without
     * fine-location permission it returns silently, so the driver can be online with no updates.
     */
    private void startLocationUpdates() {
        Context context = getContext();
        // Can run after detach through the toggle path, so a missing context ends it.
        if (context == null || !isAdded()) return;

        if (ActivityCompat.checkSelfPermission(context,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // High accuracy, every 2 s, no faster than every 1 s, and only after moving at least 5 m,
        // so a stationary driver gets no new updates.
        LocationRequest request = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(LOCATION_UPDATE_INTERVAL)
                .setFastestInterval(LOCATION_FASTEST_INTERVAL)
                .setSmallestDisplacement(5f);

        // Delivered on the main looper, which is why the callback can touch the map and views
        // directly.
        fusedLocationClient.requestLocationUpdates(
                request, locationCallback, Looper.getMainLooper());
        Log.d("MainMapFragment", "Location updates started with high accuracy");
    }

    /**
     * Used by the offline path and onDestroyView; removing a callback that was never registered
     * does nothing.
     */
    private void stopLocationUpdates() {
        if (locationCallback != null && fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
    }

    /**
     * Shows the banner card with a message and colour resource, then hides it 3000 ms later with
     * postDelayed on the banner itself.
     */
    private void showStatusBanner(String message, int colorRes) {
        Context context = getContext();
        if (context == null || !isAdded()) return;

        TextView statusText = statusBanner.findViewById(R.id.statusText);
        statusText.setText(message);

        statusBanner.setCardBackgroundColor(
                ContextCompat.getColor(context, colorRes));

        statusBanner.setVisibility(View.VISIBLE);
        // Each call schedules its own hide, independent of any earlier call.
        statusBanner.postDelayed(() ->
                statusBanner.setVisibility(View.GONE), 3000);
    }

    /**
     * Entry for the ride sheets when a ride is already on screen; it puts the fragment in
     * active-ride state, turns on navigation follow and keeps hasReachedPickup as it is.
     */
    public void drawRoute(LatLng origin,
                          LatLng pickup,
                          LatLng dest,
                          String pickupAddress,
                          String dropAddress,
                          String rideId,
                          String passengerName) {
        // Used by the ride sheets for a ride already on screen: draws the route without showing
        // a new request sheet.
        drawRouteCore(origin, pickup, dest, pickupAddress, dropAddress, rideId, false);
    }

    /**
     * Entry for new requests: drawRouteCore resets hasReachedPickup, and once both legs are
     * fetched it shows the request sheet with these details and fits the camera to all three
     * points.
     */
    public void drawRoute(LatLng origin,
                          LatLng pickup,
                          LatLng dest,
                          String pickupAddress,
                          String dropAddress,
                          String rideId,
                          String passengerName,
                          String fare,
                          String passengerPhone) {
        // showRequestSheet is true here, which selects the bounds camera and the request sheet in
        // drawRouteCore.
        drawRouteCore(origin, pickup, dest, pickupAddress, dropAddress, rideId, true, passengerName, fare, passengerPhone);
    }

    /**
     * Core route-drawing logic used for new ride requests *and* for refetching the
     * route mid-ride (e.g. after restoring an active ride). When {@code showRequestSheet}
     * is false the method skips showing the RideRequestBottomSheet.
     */
    private void drawRouteCore(LatLng origin,
                               LatLng pickup,
                               LatLng dest,
                               String pickupAddress,
                               String dropAddress,
                               String rideId,
                               boolean showRequestSheet) {
        // The placeholder name, fare and phone reach only the request sheet, which this overload
        // never shows.
        drawRouteCore(origin, pickup, dest, pickupAddress, dropAddress, rideId, showRequestSheet,
                "Passenger", "0", "");
    }

    /**
     * Sets ride state at once, then fetches the driver-to-pickup and pickup-to-drop-off legs on a
     * new thread, stores the points and forwards the current encoded leg, and on the UI thread
     * replaces the old line and pins with the new legs, optionally shows the request sheet and
     * moves the camera.
     */
    void drawRouteCore(LatLng origin,
                               LatLng pickup,
                               LatLng dest,
                               String pickupAddress,
                               String dropAddress,
                               String rideId,
                               boolean showRequestSheet,
                               String passengerName,
                               String fare,
                               String passengerPhone) {

        // Set active ride state
        isRideActive = true;
        // State is set before any network work, so updates arriving while the route loads already
        // treat the ride as active; updateActiveRideRoute returns early until activeRoutePoints is
        // filled.
        activeRideId = rideId;
        activePickupLocation = pickup;
        activeDestinationLocation = dest;
        
        // Only reset pickup state for a genuinely new ride (showRequestSheet=true)
        // For mid-cycle re-route, keep existing state
        if (showRequestSheet) {
            // A mid-ride redraw keeps hasReachedPickup, so a driver past the pickup stays on the
            // drop-off leg.
            hasReachedPickup = false;
        }
        
        // Activate navigation mode for better camera view
        if (!showRequestSheet) {
            // A new request keeps the current camera mode so the bounds view below can show the
            // whole trip.
            isNavigationActive = true;
        }

        // Blocking OkHttp calls run on a plain new thread; nothing cancels it, so the UI part
        // checks attachment and isRideActive before drawing.
        new Thread(() -> {
            try {
                String apiKey = "YOUR_GOOGLE_MAPS_API_KEY";

                // Route 1: Origin to Pickup
                HttpUrl.Builder pickupBuilder = HttpUrl
                        .parse(System.getProperty("ecab.directions.url", "https://maps.googleapis.com/maps/api/directions/json"))
                        .newBuilder()
                        .addQueryParameter("origin",
                                origin.latitude + "," + origin.longitude)
                        .addQueryParameter("destination",
                                pickup.latitude + "," + pickup.longitude)
                        .addQueryParameter("key", apiKey);

                // The base URL can be overridden with the ecab.directions.url system property,
                // otherwise the public Directions JSON endpoint is used; both legs build their
                // URLs the same way.
                Request pickupRequest = new Request.Builder()
                        .url(pickupBuilder.build())
                        .build();

                // The two legs are fetched one after the other on this thread, each with a new
                // OkHttpClient.
                okhttp3.Response pickupResponse = new OkHttpClient().newCall(pickupRequest).execute();

                // Route 2: Pickup to Drop-off
                HttpUrl.Builder destBuilder = HttpUrl
                        .parse(System.getProperty("ecab.directions.url", "https://maps.googleapis.com/maps/api/directions/json"))
                        .newBuilder()
                        .addQueryParameter("origin",
                                pickup.latitude + "," + pickup.longitude)
                        .addQueryParameter("destination",
                                dest.latitude + "," + dest.longitude)
                        .addQueryParameter("key", apiKey);

                Request destRequest = new Request.Builder()
                        .url(destBuilder.build())
                        .build();

                // The second leg starts at the pickup, not at the driver, so the two legs meet at
                // the pickup.
                okhttp3.Response destResponse = new OkHttpClient().newCall(destRequest).execute();

                // If either leg fails, the thread ends with nothing drawn, while the ride id,
                // pickup and destination set above stay in place.
                if (!pickupResponse.isSuccessful() || pickupResponse.body() == null ||
                        !destResponse.isSuccessful() || destResponse.body() == null) {
                    return;
                }

                // Parse pickup route
                String pickupJson = pickupResponse.body().string();
                JSONObject pickupObj = new JSONObject(pickupJson);
                JSONArray pickupRoutes = pickupObj.getJSONArray("routes");
                // A reply with an empty routes array ends the thread quietly, leaving any earlier
                // route on the map.
                if (pickupRoutes.length() == 0) return;
                JSONObject pickupRoute = pickupRoutes.getJSONObject(0);
                // overview_polyline.points is the Directions API's encoded polyline, which
                // PolyUtil.decode turns into LatLng points.
                String pickupEncoded = pickupRoute
                        .getJSONObject("overview_polyline")
                        .getString("points");
                List<LatLng> pickupPoints = PolyUtil.decode(pickupEncoded);

                // Parse destination route
                String destJson = destResponse.body().string();
                JSONObject destObj = new JSONObject(destJson);
                JSONArray destRoutes = destObj.getJSONArray("routes");
                // Both legs must have a route; a missing second leg drops the first one too.
                if (destRoutes.length() == 0) return;
                JSONObject destRoute = destRoutes.getJSONObject(0);
                String destEncoded = destRoute
                        .getJSONObject("overview_polyline")
                        .getString("points");
                List<LatLng> destPoints = PolyUtil.decode(destEncoded);

                // Combine all route points, whole before the main thread's fixes can read them
                List<LatLng> routePoints = new ArrayList<>(pickupPoints);
                routePoints.addAll(destPoints);
                // The list is leg one followed by leg two; updateActiveRideRoute trims against the
                // whole sequence, so before the pickup the closest point can fall on either leg.
                activeRoutePoints = routePoints;

                // The approach leg is forwarded until the pickup is reached, the
                // pickup-to-drop-off leg after; a reroute later replaces it.
                if (!hasReachedPickup) {
                    currentEncodedPolyline = pickupEncoded;
                } else {
                    currentEncodedPolyline = destEncoded;
                }
                // Notify the background service of the current encoded polyline
                ECABBackgroundService.updateEncodedPolyline(currentEncodedPolyline);

                // A thread finishing after the user left draws nothing, though activeRoutePoints
                // and the forwarded polyline have already changed.
                Activity act = getActivity();
                if (act == null || !isAdded()) return;

                // All map and sheet work must run on the UI thread, hence the hand-off.
                act.runOnUiThread(() -> {
                    // A ride refused, completed or cancelled while its route was fetched stays off the map.
                    if (mMap == null || !isRideActive) return;

                    // Clear existing polyline if we have one
                    if (routePolyline != null) {
                        // The old orange line is removed before drawing so redraws never stack
                        // lines.
                        routePolyline.remove();
                    }
                    // Removes the old blue leg and both pins, so the pins of one ride never pile
                    // up on redraws.
                    removeRouteExtras(true);

                    // Slightly offset the second leg so it does not overlap the first
                    List<LatLng> offsetDestPoints = offsetPoints(destPoints, 0.00005);

                    // Driver to pickup
                    firstLegPolyline = mMap.addPolyline(new PolylineOptions()
                            .addAll(pickupPoints)
                            .color(Color.parseColor("#2196F3")) // Blue
                            .width(20)
                            .zIndex(1));

                    // Pickup to drop-off
                    routePolyline = mMap.addPolyline(new PolylineOptions()
                            .addAll(offsetDestPoints)
                            .color(Color.parseColor("#FF9800")) // Orange
                            .width(18)
                            .zIndex(2));

                    // Add markers
                    pickupMarker = mMap.addMarker(new MarkerOptions()
                            .position(pickup)
                            .title("Pickup")
                            .snippet(pickupAddress)
                            .icon(BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_GREEN)));

                    // The red pin marks the destination given to this call, which for a started
                    // restored ride is the drop-off.
                    dropOffMarker = mMap.addMarker(new MarkerOptions()
                            .position(dest)
                            .title("Drop-off")
                            .snippet(dropAddress)
                            .icon(BitmapDescriptorFactory.defaultMarker(
                                    BitmapDescriptorFactory.HUE_RED)));

                    /* =======================
                       SHOW RIDE REQUEST BOTTOM SHEET
                       ======================= */
                    if (showRequestSheet) {
                        Log.d("MainMapFragment", "About to show RideRequestBottomSheet for rideId: " + rideId);
                        // An earlier request sheet is dismissed so the new one replaces it.
                        if (rideRequestBottomSheet != null && rideRequestBottomSheet.isAdded()) {
                            rideRequestBottomSheet.dismiss();
                        }

                        rideRequestBottomSheet = RideRequestBottomSheet.newInstance(
                                rideId,
                                passengerName,
                                pickupAddress,
                                dropAddress,
                                fare,
                                passengerPhone
                        );

                        // Shown by tag RideRequestBottomSheet, the same tag the cancellation
                        // receiver looks up.
                        rideRequestBottomSheet.show(getParentFragmentManager(), "RideRequestBottomSheet");
                        Log.d("MainMapFragment", "RideRequestBottomSheet.show() called");
                    }

                    // Fit bounds (only for initial ride request, not for active ride start)
                    if (showRequestSheet) {
                        // The bounds cover driver, pickup and drop-off, animated with 150 px of
                        // padding around them.
                        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
                        bounds.include(origin);
                        bounds.include(pickup);
                        bounds.include(dest);
                        mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 150));
                    } else {
                        // Starting active ride - immediately show zoomed-in navigation view
                        // Use myLocation if available for best accuracy during transition
                        if (myLocation != null) {
                            // The target is the origin passed in, not myLocation; only the bearing
                            // comes from the last update.
                            CameraPosition cameraPosition = new CameraPosition.Builder()
                                    .target(origin)
                                    .zoom(17.0f)       // Closer zoom for start
                                    .bearing(myLocation.getBearing()) // Use actual device bearing
                                    .tilt(25f)         // Slight tilt
                                    .build();
                            // A 1000 ms animation into the zoom-17, tilt-25 navigation view.
                            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null);
                        } else {
                            // Without a known position the view falls back to a plain zoom-16 on
                            // the origin.
                            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(origin, 16f));
                        }
                    }
                });

            } catch (Exception e) {
                // Network, JSON and decode errors all end here with only a log, leaving the
                // previous line on the map.
                Log.e("drawRoute", "Exception: " + e.getMessage(), e);
            }
        }).start();
    }

    /**
     * Manually activate navigation mode (called immediately after ride starts)
     * to ensure smooth transition even if location updates are delayed.
     */
    public void activateNavigationMode(LatLng position, float bearing) {
        // Without a map there is nothing to animate, and auto-follow is not turned on.
        if (mMap == null) {
            Log.w("MainMapFragment", "Cannot activate navigation mode: map not available");
            return;
        }

        // Auto-follow is engaged before the position is resolved, so it stays on even when the
        // method returns below for lack of a position.
        isNavigationActive = true;
        
        // Use provided position or fall back to last known location
        LatLng targetPosition = position;
        float targetBearing = bearing;
        
        // A null position falls back to the last update, using its bearing or 0 when it has none;
        // the bearing argument is used only with a given position.
        if (targetPosition == null) {
            if (myLocation != null) {
                targetPosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                targetBearing = myLocation.hasBearing() ? myLocation.getBearing() : 0;
            } else {
                Log.w("MainMapFragment", "Cannot activate navigation mode: position is null");
                return;
            }
        }
        
        // Use the resolved position for camera animation
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(targetPosition)
                .zoom(17.0f)       // Zoomed in for navigation
                .bearing(targetBearing)
                .tilt(25f)         // Tilted for 3D effect
                .build();
        
        // runOnUiThread lets callers on any thread use this; without an attached activity the
        // camera is not moved.
        Activity act = getActivity();
        if (act != null && isAdded()) {
            act.runOnUiThread(() -> 
                mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), 1000, null)
            );
        }
        
        Log.d("MainMapFragment", "Navigation mode activated with zoom 17, tilt 25");
    }

    /**
     * Update route display during active ride (following driver movement):
     * trims the polyline to start at the driver's current location
     */
    public void updateRoute(LatLng currentLocation, LatLng destination) {
        // Nothing to trim until a route has been loaded and drawn.
        if (mMap == null || activeRoutePoints == null || activeRoutePoints.isEmpty() || routePolyline == null) {
            return;
        }
        
        // The scan runs on a new thread and the result is posted back; the list is read from this
        // thread while other threads may replace it.
        new Thread(() -> {
            try {
                // Find the closest point on the route to current location
                int closestPointIndex = -1;
                double minDistance = Double.MAX_VALUE;
                
                // Linear scan over every route point by great-circle distance from
                // Location.distanceBetween.
                for (int i = 0; i < activeRoutePoints.size(); i++) {
                    float[] results = new float[1];
                    Location.distanceBetween(
                            currentLocation.latitude, currentLocation.longitude,
                            activeRoutePoints.get(i).latitude, activeRoutePoints.get(i).longitude,
                            results);
                    
                    if (results[0] < minDistance) {
                        minDistance = results[0];
                        closestPointIndex = i;
                    }
                }
                
                // A closest point on the last index means the route is done, so a route of a
                // single point is never trimmed.
                if (closestPointIndex == -1 || closestPointIndex >= activeRoutePoints.size() - 1) {
                    // No usable closest point, or already at the end of the route
                    return;
                }
                
                // Too far from the route (500m or more): leave the polyline unchanged
                if (minDistance >= 500) {
                    // Example: a driver 620 m from every point leaves the line as it is; 480 m
                    // would trim it.
                    return;
                }
                
                // Build new route: current location -> remaining route points
                List<LatLng> remainingRoute = new ArrayList<>();
                // The driver's position is put first so the line starts at the car, followed by
                // the closest point and everything after it.
                remainingRoute.add(currentLocation);
                
                // Add all points from closest point onwards
                for (int i = closestPointIndex; i < activeRoutePoints.size(); i++) {
                    remainingRoute.add(activeRoutePoints.get(i));
                }
                
                // Update polyline on main thread
                Activity act = getActivity();
                if (act != null && isAdded()) {
                    // routePolyline is checked again on the UI thread because another path may
                    // have removed it since the scan.
                    act.runOnUiThread(() -> {
                        if (routePolyline != null) {
                            routePolyline.setPoints(remainingRoute);
                        }
                    });
                }
                
            } catch (Exception e) {
                Log.e("MainMapFragment", "Error updating route", e);
            }
        }).start();
    }

    /**
     * Get remaining distance to destination in kilometers
     * @return remaining distance in km, or -1 if route not available
     */
    public float getRemainingRouteDistance() {
        // -1 tells callers there is no route line; an empty line also gives -1.
        if (routePolyline == null || routePolyline.getPoints().isEmpty()) {
            return -1f;
        }
        
        // Measures whatever routePolyline shows: after trimming that is the route left from the
        // driver, before trimming it is only the pickup-to-drop-off leg drawn by drawRouteCore.
        List<LatLng> points = routePolyline.getPoints();
        float totalDistance = 0f;
        
        // Sum up distances between consecutive points
        for (int i = 0; i < points.size() - 1; i++) {
            float[] results = new float[1];
            Location.distanceBetween(
                    points.get(i).latitude, points.get(i).longitude,
                    points.get(i + 1).latitude, points.get(i + 1).longitude,
                    results);
            // Example: points 400 m and then 600 m apart sum to 1000 m, returned as 1.0.
            totalDistance += results[0];
        }
        
        // Convert meters to kilometers
        return totalDistance / 1000f;
    }

    /**
     * Builds a start-ride sheet with fixed sample texts; sliding to the end only shows a toast and
     * an in-app notification and closes it, with no ride state or API change.
     */
    private void showStartRideDialog() {
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(),
                com.google.android.material.R.style.Theme_Design_BottomSheetDialog);
        View bottomSheetView = getLayoutInflater().inflate(
                R.layout.bottom_sheet_start_ride_enhanced, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // Initialize UI elements
        TextView passengerName = bottomSheetView.findViewById(R.id.passenger_name);
        TextView pickupAddress = bottomSheetView.findViewById(R.id.pickup_address);
        TextView dropoffAddress = bottomSheetView.findViewById(R.id.dropoff_address);
        TextView estimatedDuration = bottomSheetView.findViewById(R.id.estimated_duration);
        SlideToActView sliderStartRide = bottomSheetView.findViewById(R.id.slider_start_ride);
        MaterialButton btnCancelRide = bottomSheetView.findViewById(R.id.btnCancelRide);
        ImageView closeButton = bottomSheetView.findViewById(R.id.closeButton);

        // Placeholder data
        passengerName.setText("John Doe");
        pickupAddress.setText("Current Location");
        dropoffAddress.setText("Destination Address");
        estimatedDuration.setText("15 min");

        // Event listeners
        closeButton.setOnClickListener(v -> bottomSheetDialog.dismiss());
        btnCancelRide.setOnClickListener(v -> {
            Toast.makeText(getContext(), "Ride canceled", Toast.LENGTH_SHORT).show();
            bottomSheetDialog.dismiss();
        });

        // Slide completion fires once per completed slide; no other action listens to it here.
        sliderStartRide.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(@NonNull SlideToActView slideToActView) {
                // Start ride logic
                Toast.makeText(getContext(), "Ride started!", Toast.LENGTH_SHORT).show();

                // Send notification
                NotificationManager.getInstance(getContext()).showInAppNotification(
                        "Ride Started",
                        "You have started the ride. Drive safely!",
                        "ride_update"
                );

                bottomSheetDialog.dismiss();
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Show dialog for destination selection
     */
    private void showDestinationSelectionDialog() {
        // Opens a sheet that turns on map-tap selection; the confirm, keep-ride, cancel and close
        // buttons each turn selection off, and the dismiss listener turns it off for any other
        // exit.
        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(),
                com.google.android.material.R.style.Theme_Design_BottomSheetDialog);
        View bottomSheetView = getLayoutInflater().inflate(
                R.layout.bottom_sheet_destination_selection, null);
        bottomSheetDialog.setContentView(bottomSheetView);
        // Back dismisses the sheet, while touches outside it do not.
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.setCanceledOnTouchOutside(false);

        if (bottomSheetDialog.getWindow() != null) {
            // Zero dim keeps the map under the sheet fully visible while choosing.
            bottomSheetDialog.getWindow().setDimAmount(0f);
        }

        // Initialize UI elements
        TextView instructionText = bottomSheetView.findViewById(R.id.instructionText);
        MaterialButton btnConfirmDestination = bottomSheetView.findViewById(R.id.btnConfirmDestination);
        MaterialButton btnCancel = bottomSheetView.findViewById(R.id.btnCancel);
        MaterialButton btnKeepRide = bottomSheetView.findViewById(R.id.btnKeepRide);
        ImageView closeButton = bottomSheetView.findViewById(R.id.closeButton);

        // Set instruction text with phone number
        instructionText.setText("Tap on the map to select destination for " + straightHailPhoneNumber);

        // Enable destination selection mode
        isDestinationSelectionMode = true;
        // Each opening clears the earlier choice, so an old tap is never sent.
        straightHailDestination = null;

        // Remove previous destination marker
        if (straightHailDestinationMarker != null) {
            straightHailDestinationMarker.remove();
            straightHailDestinationMarker = null;
        }

        // Event listeners
        closeButton.setOnClickListener(v -> {
            isDestinationSelectionMode = false;
            bottomSheetDialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> {
            Toast.makeText(getContext(), "Straight hail canceled", Toast.LENGTH_SHORT).show();
            isDestinationSelectionMode = false;
            bottomSheetDialog.dismiss();
        });

        btnConfirmDestination.setOnClickListener(v -> {
            // Confirm needs a tap first; without one it only shows a hint and the sheet stays
            // open.
            if (straightHailDestination != null) {
                isDestinationSelectionMode = false;
                // Called before dismiss; the hail call is asynchronous, so the sheet closes
                // without waiting for its result.
                startStraightHailProcess();
                bottomSheetDialog.dismiss();
            } else {
                Toast.makeText(getContext(), "Please tap on the map to select destination",
                        Toast.LENGTH_SHORT).show();
            }
        });

        // Keep Ride button - starts ride without destination
        btnKeepRide.setOnClickListener(v -> {
            isDestinationSelectionMode = false;
            // Starts the hail with the driver's position as both origin and destination.
            startStraightHailWithoutDestination();
            bottomSheetDialog.dismiss();
        });

        // Catches every way out, back key included, so selection mode never outlives the sheet.
        bottomSheetDialog.setOnDismissListener(dialog -> {
            isDestinationSelectionMode = false;
        });

        bottomSheetDialog.show();
    }

    /**
     * Save ride for later tracking in the app storage
     */
    private void saveRideForLaterTracking() {
        // Both a known position and a chosen destination are required; either missing shows a
        // toast and saves nothing.
        if (myLocation == null) {
            Toast.makeText(getContext(), "Unable to get current location", Toast.LENGTH_SHORT).show();
            return;
        }

        if (straightHailDestination == null) {
            Toast.makeText(getContext(), "Please select a destination", Toast.LENGTH_SHORT).show();
            return;
        }

        // Save to SharedPreferences for tracking
        SharedPreferences prefs = requireContext().getSharedPreferences("pending_rides", Context.MODE_PRIVATE);
        // The "pending_rides" file holds at most one saved ride; a new save overwrites every key.
        SharedPreferences.Editor editor = prefs.edit();

        // Store ride details
        editor.putString("pending_phone", straightHailPhoneNumber);
        // Coordinates are stored as float, which keeps them to well under a metre for values under
        // 100 degrees but drops later decimals of the double.
        editor.putFloat("pending_pickup_lat", (float) myLocation.getLatitude());
        editor.putFloat("pending_pickup_lng", (float) myLocation.getLongitude());
        editor.putFloat("pending_dest_lat", (float) straightHailDestination.latitude);
        editor.putFloat("pending_dest_lng", (float) straightHailDestination.longitude);
        editor.putString("pending_pickup_address", "Current Location");
        editor.putString("pending_dest_address", "Selected Destination");
        editor.putLong("pending_created_at", System.currentTimeMillis());
        // has_pending_ride is the flag hasPendingRide and startPendingRide check.
        editor.putBoolean("has_pending_ride", true);
        // apply writes in the background; the values are already readable from this preferences
        // object.
        editor.apply();

        // Clear destination marker
        if (straightHailDestinationMarker != null) {
            straightHailDestinationMarker.remove();
            straightHailDestinationMarker = null;
        }

        // Reset state
        straightHailPhoneNumber = null;
        straightHailDestination = null;

        Toast.makeText(getContext(),
                "✅ Ride saved! You can start it later from the menu.",
                Toast.LENGTH_LONG).show();

        Log.d("MainMapFragment", "Ride saved for later tracking: " + straightHailPhoneNumber);
    }

    /**
     * Start straight hail ride without destination
     */
    private void startStraightHailWithoutDestination() {
        // Only a known position is needed, because the destination is set equal to it.
        if (myLocation == null) {
            Toast.makeText(getContext(), "Unable to get current location", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show loading toast
        Toast.makeText(getContext(), "Starting ride without destination...", Toast.LENGTH_SHORT).show();

        // Prepare the straight hail request data
        Map<String, Object> straightHailData = new HashMap<>();
        // Origin and destination are the same point, sent with fixed address texts.
        straightHailData.put("originLat", myLocation.getLatitude());
        straightHailData.put("originLng", myLocation.getLongitude());
        straightHailData.put("destLat", myLocation.getLatitude()); // Use current location as placeholder
        straightHailData.put("destLng", myLocation.getLongitude());
        straightHailData.put("pickupAddress", "Current Location");
        straightHailData.put("destinationAddress", "Destination to be set"); // Clear placeholder
        // The typed phone number goes as passenger_wid, and payment is always cash.
        straightHailData.put("passenger_wid", straightHailPhoneNumber);
        straightHailData.put("cash_payment", true);

        Log.d("MainMapFragment", "Starting straight hail without destination for phone: " + straightHailPhoneNumber);

        // Call the API to start straight hail
        apiService.startStraightHail("Bearer " + authToken, straightHailData)
                .enqueue(new Callback<okhttp3.ResponseBody>() {
                    @Override
                    public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                        // Retrofit callbacks run on the main thread, so toasts and sheets can be
                        // shown here directly.
                        if (response.isSuccessful()) {
                            try {
                                // Parse the response
                                String responseBody = response.body().string();
                                // A 2xx body without ride.id throws JSONException and shows the
                                // processing-error toast instead of the end-ride sheet.
                                JSONObject responseJson = new JSONObject(responseBody);

                                Log.d("MainMapFragment", "Straight hail response: " + responseBody);

                                // Get ride ID from response
                                String rideId = responseJson.getJSONObject("ride").getString("id");

                                // Show success message
                                Toast.makeText(getContext(),
                                        "✅ Ride started!",
                                        Toast.LENGTH_SHORT).show();

                                // Show EndRideBottomSheet for tracking
                                EndRideBottomSheet endRideSheet = EndRideBottomSheet.newInstance(rideId);
                                // The end-ride sheet opens at once; no route is drawn and no
                                // active-ride state is set here.
                                endRideSheet.show(getParentFragmentManager(), "EndRideBottomSheet");

                            } catch (JSONException | IOException e) {
                                Log.e("MainMapFragment", "Error parsing straight hail response", e);
                                Toast.makeText(getContext(), "Error processing response", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Handle error - show detailed error message from server
                            String errorMsg = "Failed to start straight hail";
                            // A failure body is read once and only to pull a message out of it;
                            // reading errors keep the default text.
                            try {
                                if (response.errorBody() != null) {
                                    String errorBody = response.errorBody().string();
                                    Log.e("MainMapFragment", "Straight hail failed: " + response.code() + " - " + errorBody);
                                    // Try to extract meaningful error message
                                    if (errorBody.contains("message")) {
                                        // Try to parse JSON error response
                                        int messageStart = errorBody.indexOf("\"message\":\"") + 11;
                                        int messageEnd = errorBody.indexOf("\"", messageStart);
                                        // indexOf gives -1 when the key is missing, which makes
                                        // messageStart 10, and the > 10 test rejects that.
                                        // Example: for {"message":"Bad"} the key starts at 1, so
                                        // messageStart is 12, messageEnd 15 and the toast shows
                                        // Bad.
                                        if (messageStart > 10 && messageEnd > messageStart) {
                                            errorMsg = errorBody.substring(messageStart, messageEnd);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("MainMapFragment", "Error parsing error response", e);
                            }
                            // Shows the server's message when one was found, otherwise the default
                            // text.
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                        Log.e("MainMapFragment", "Straight hail request failed", t);
                        // Any transport error, timeout included, gets the same network toast.
                        Toast.makeText(getContext(),
                                "Network error. Please check your connection.",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Start a pending ride from previous app session
     */
    public void startPendingRide() {
        // Restores a ride saved by saveRideForLaterTracking and starts it as a straight hail,
        // unless it is more than 24 whole hours old.
        SharedPreferences prefs = requireContext().getSharedPreferences("pending_rides", Context.MODE_PRIVATE);

        // Without the flag nothing is read and nothing is cleared.
        if (!prefs.getBoolean("has_pending_ride", false)) {
            Toast.makeText(getContext(), "No pending rides found", Toast.LENGTH_SHORT).show();
            return;
        }

        // Retrieve pending ride details
        String phone = prefs.getString("pending_phone", "");
        // Missing values read as 0, and a missing created_at of 0 makes the ride count as expired
        // below.
        float pickupLat = prefs.getFloat("pending_pickup_lat", 0);
        float pickupLng = prefs.getFloat("pending_pickup_lng", 0);
        float destLat = prefs.getFloat("pending_dest_lat", 0);
        float destLng = prefs.getFloat("pending_dest_lng", 0);
        String pickupAddress = prefs.getString("pending_pickup_address", "");
        String destAddress = prefs.getString("pending_dest_address", "");
        long createdAt = prefs.getLong("pending_created_at", 0);

        // Check if ride is older than 24 hours
        long currentTime = System.currentTimeMillis();
        // Integer division truncates: a ride saved 25.5 h ago gives 25 and is dropped, while one
        // saved 24.9 h ago gives 24 and still starts.
        long hoursSinceCreation = (currentTime - createdAt) / (1000 * 60 * 60);

        // An expired ride is removed so the next call reports none.
        if (hoursSinceCreation > 24) {
            Toast.makeText(getContext(),
                    "Pending ride is too old (24+ hours). Please create a new one.",
                    Toast.LENGTH_LONG).show();
            clearPendingRide();
            return;
        }

        // Set up the straight hail with saved values
        straightHailPhoneNumber = phone;
        // Only the phone and destination are restored; the saved pickup and addresses are unused,
        // and the origin sent is the current position.
        straightHailDestination = new LatLng(destLat, destLng);

        // Clear the pending ride
        clearPendingRide();

        // Start the straight hail process
        startStraightHailProcess();

        // Shown right after the asynchronous call is queued, before any reply.
        Toast.makeText(getContext(),
                "Starting saved ride for " + phone,
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Clear pending ride data
     */
    private void clearPendingRide() {
        SharedPreferences prefs = requireContext().getSharedPreferences("pending_rides", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Clears every key in the file, not only the ride fields.
        editor.clear();
        editor.apply();
    }

    /**
     * Check if there are any pending rides
     */
    public boolean hasPendingRide() {
        SharedPreferences prefs = requireContext().getSharedPreferences("pending_rides", Context.MODE_PRIVATE);
        // Reads only the flag, so it is true even for an expired ride until startPendingRide
        // clears it.
        return prefs.getBoolean("has_pending_ride", false);
    }

    /**
     * Start the complete straight hail process with API integration
     */
    private void startStraightHailProcess() {
        // Needs both a known position and a tapped or restored destination; either missing stops
        // with a toast and no call.
        if (myLocation == null) {
            Toast.makeText(getContext(), "Unable to get current location", Toast.LENGTH_SHORT).show();
            return;
        }

        if (straightHailDestination == null) {
            Toast.makeText(getContext(), "Please select a destination", Toast.LENGTH_SHORT).show();
            return;
        }

        // Show loading toast
        Toast.makeText(getContext(), "Starting straight hail...", Toast.LENGTH_SHORT).show();

        // Prepare the straight hail request data
        // Phone number is sent as passenger_wid
        Map<String, Object> straightHailData = new HashMap<>();
        straightHailData.put("originLat", myLocation.getLatitude());
        straightHailData.put("originLng", myLocation.getLongitude());
        // The tapped point goes as destination, with fixed address texts.
        straightHailData.put("destLat", straightHailDestination.latitude);
        straightHailData.put("destLng", straightHailDestination.longitude);
        straightHailData.put("pickupAddress", "Current Location");
        straightHailData.put("destinationAddress", "Selected Destination");
        straightHailData.put("passenger_wid", straightHailPhoneNumber); // Send phone as WID
        straightHailData.put("cash_payment", true);

        Log.d("MainMapFragment", "Starting straight hail with phone: " + straightHailPhoneNumber);

        // Call the API to start straight hail
        apiService.startStraightHail("Bearer " + authToken, straightHailData)
                .enqueue(new Callback<okhttp3.ResponseBody>() {
                    @Override
                    public void onResponse(Call<okhttp3.ResponseBody> call, Response<okhttp3.ResponseBody> response) {
                        // Same handling as in startStraightHailWithoutDestination, except for the
                        // success toast text.
                        if (response.isSuccessful()) {
                            try {
                                // Parse the response
                                String responseBody = response.body().string();
                                JSONObject responseJson = new JSONObject(responseBody);

                                Log.d("MainMapFragment", "Straight hail response: " + responseBody);

                                // Get ride ID from response
                                String rideId = responseJson.getJSONObject("ride").getString("id");

                                // Show success message
                                Toast.makeText(getContext(),
                                        "✅ Straight hail started!",
                                        Toast.LENGTH_SHORT).show();

                                // Show EndRideBottomSheet for tracking
                                EndRideBottomSheet endRideSheet = EndRideBottomSheet.newInstance(rideId);
                                // The ride is tracked from the end-ride sheet; no route is drawn
                                // and no active-ride state is set here.
                                endRideSheet.show(getParentFragmentManager(), "EndRideBottomSheet");

                            } catch (JSONException | IOException e) {
                                Log.e("MainMapFragment", "Error parsing straight hail response", e);
                                Toast.makeText(getContext(), "Error processing response", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Handle error - show detailed error message from server
                            String errorMsg = "Failed to start straight hail";
                            try {
                                if (response.errorBody() != null) {
                                    String errorBody = response.errorBody().string();
                                    Log.e("MainMapFragment", "Straight hail failed: " + response.code() + " - " + errorBody);
                                    // Try to extract meaningful error message
                                    if (errorBody.contains("message")) {
                                        // Try to parse JSON error response
                                        int messageStart = errorBody.indexOf("\"message\":\"") + 11;
                                        int messageEnd = errorBody.indexOf("\"", messageStart);
                                        // Same message extraction as the earlier straight-hail
                                        // call: -1 from indexOf is rejected through the > 10 test.
                                        if (messageStart > 10 && messageEnd > messageStart) {
                                            errorMsg = errorBody.substring(messageStart, messageEnd);
                                        }
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("MainMapFragment", "Error parsing error response", e);
                            }
                            Toast.makeText(getContext(), errorMsg, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                        Log.e("MainMapFragment", "Straight hail request failed", t);
                        Toast.makeText(getContext(),
                                "Network error. Please check your connection.",
                                Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Fills the start-ride sheet with the passenger and both addresses, with the duration fixed at
     * 15 min; sliding to the end closes it and opens the end-ride sheet for rideId with no API
     * call here.
     */
    private void showStartRideDialogWithData(String rideId,
                                             String passengerName,
                                             String pickupAddress,
                                             String destinationAddress,
                                             String fareAmount,
                                             String driverEarnings,
                                             String platformCommission,
                                             String commissionRate,
                                             String paymentMethod) {

        BottomSheetDialog bottomSheetDialog = new BottomSheetDialog(requireContext(),
                com.google.android.material.R.style.Theme_Design_BottomSheetDialog);
        View bottomSheetView = getLayoutInflater().inflate(
                R.layout.bottom_sheet_start_ride_enhanced, null);
        bottomSheetDialog.setContentView(bottomSheetView);

        // Initialize UI elements
        TextView passengerNameView = bottomSheetView.findViewById(R.id.passenger_name);
        TextView pickupAddressView = bottomSheetView.findViewById(R.id.pickup_address);
        TextView dropoffAddressView = bottomSheetView.findViewById(R.id.dropoff_address);
        TextView estimatedDuration = bottomSheetView.findViewById(R.id.estimated_duration);
        SlideToActView sliderStartRide = bottomSheetView.findViewById(R.id.slider_start_ride);
        MaterialButton btnCancelRide = bottomSheetView.findViewById(R.id.btnCancelRide);
        ImageView closeButton = bottomSheetView.findViewById(R.id.closeButton);

        // Populate with actual data
        passengerNameView.setText(passengerName);
        pickupAddressView.setText(pickupAddress);
        dropoffAddressView.setText(destinationAddress);
        estimatedDuration.setText("15 min");

        // Event listeners
        closeButton.setOnClickListener(v -> bottomSheetDialog.dismiss());
        btnCancelRide.setOnClickListener(v -> {
            Toast.makeText(getContext(), "Straight hail canceled", Toast.LENGTH_SHORT).show();
            bottomSheetDialog.dismiss();
        });

        // The sheet is dismissed before the next one is shown, so only one is on screen.
        sliderStartRide.setOnSlideCompleteListener(new SlideToActView.OnSlideCompleteListener() {
            @Override
            public void onSlideComplete(@NonNull SlideToActView slideToActView) {
                Toast.makeText(getContext(), "Straight hail ride started!", Toast.LENGTH_SHORT).show();
                bottomSheetDialog.dismiss();

                // Show EndRideBottomSheet after starting the ride
                EndRideBottomSheet endRideSheet = EndRideBottomSheet.newInstance(rideId);
                endRideSheet.show(getParentFragmentManager(), "EndRideBottomSheet");
            }
        });

        bottomSheetDialog.show();
    }

    /**
     * Check corporate mode status and update UI accordingly
     */
    private void checkCorporateModeStatus() {
        // Check if corporate mode is active from SharedPreferences
        SharedPreferences prefs = requireContext().getSharedPreferences("corporate", Context.MODE_PRIVATE);
        // Read on every resume, with false when the key is absent.
        isCorporateModeActive = prefs.getBoolean("is_corporate_mode_active", false);

        // Update UI based on corporate mode status
        updateCorporateModeUI();
    }

    /**
     * Update UI elements based on corporate mode status
     */
    private void updateCorporateModeUI() {
        // The banner card is shared with showStatusBanner, so this call can hide a banner that a
        // toggle just showed.
        if (isCorporateModeActive) {
            // Show corporate mode banner
            if (statusBanner != null) {
                statusBanner.setVisibility(View.VISIBLE);
            }
            
            // Start listening for corporate ride requests
            startCorporateRideListener();
        } else {
            // Hide corporate mode banner
            if (statusBanner != null) {
                statusBanner.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Start listening for corporate ride requests (currently only logs)
     */
    private void startCorporateRideListener() {
        // Only writes a log line; no listener is registered.
        Log.d("Corporate", "Starting corporate ride listener...");
    }

    /**
     * Handle incoming corporate ride request
     */
    private void handleCorporateRideRequest(JSONObject rideData) {
        try {
            // Every field uses a get method, so any missing key throws, is logged, and no dialog
            // is shown.
            String rideId = rideData.getString("ride_id");
            String companyName = rideData.getString("company_name");
            String passengerName = rideData.getString("passenger_name");
            String employeeId = rideData.getString("employee_id");
            String pickupAddress = rideData.getString("pickup_address");
            String dropoffAddress = rideData.getString("dropoff_address");
            double fare = rideData.getDouble("fare");
            
            // Show corporate ride notification
            showCorporateRideNotification(rideId, companyName, passengerName, employeeId, 
                                       pickupAddress, dropoffAddress, fare);
            
        } catch (JSONException e) {
            Log.e("Corporate", "Error parsing corporate ride data: " + e.getMessage());
        }
    }

    /**
     * Show corporate ride notification
     */
    private void showCorporateRideNotification(String rideId, String companyName, String passengerName, 
                                            String employeeId, String pickupAddress, String dropoffAddress, double fare) {
        
        // Show accept/decline dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle("🏢 Corporate Ride Request");
        
        // Example: fare 150.5 prints as "Fare: ETB 150.50" under the two-decimal format.
        String message = String.format(
            "Company: %s\nEmployee: %s (%s)\nPickup: %s\nDrop-off: %s\nFare: ETB %.2f",
            companyName, passengerName, employeeId, pickupAddress, dropoffAddress, fare
        );
        
        builder.setMessage(message);
        builder.setPositiveButton("Accept", (dialog, which) -> {
            // Accept corporate ride
            acceptCorporateRide(rideId);
        });
        builder.setNegativeButton("Decline", (dialog, which) -> {
            // Decline corporate ride
            declineCorporateRide(rideId);
        });
        // Not cancelable, so the driver must press Accept or Decline.
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Accept corporate ride
     */
    private void acceptCorporateRide(String rideId) {
        // Only logs and shows a toast; nothing is sent to the backend.
        Log.d("Corporate", "Accepting corporate ride: " + rideId);
        Toast.makeText(getContext(), "Corporate ride accepted!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Decline corporate ride
     */
    private void declineCorporateRide(String rideId) {
        // Only logs and shows a toast; nothing is sent to the backend.
        Log.d("Corporate", "Declining corporate ride: " + rideId);
        Toast.makeText(getContext(), "Corporate ride declined", Toast.LENGTH_SHORT).show();
    }


    /**
     * Runs for every update, even before the map is ready.
     */
    private void updateLocationData(Location location) {
        myLocation = location;
        lastLocationUpdateTime = System.currentTimeMillis();

        // Calculate distance traveled
        if (previousLocation != null) {
            // Example: two updates 12 m apart add 12 to the total; the first update after launch
            // adds nothing because there is no previous one.
            float distance = previousLocation.distanceTo(location);
            totalDistanceTraveled += distance;
        }
        // The new update becomes the base for the next distance.
        previousLocation = location;
    }

    private void updateDriverMarker(LatLng position, Location location) {
        // Updates without a bearing point the arrow north, which can make it snap back when the
        // car stops.
        float bearing = location.hasBearing() ? location.getBearing() : 0f;
        
        // Once created the marker is moved and rotated in place rather than replaced, so the icon
        // is built only once.
        if (driverMarker != null) {
            // Update existing marker position and rotation smoothly
            driverMarker.setPosition(position);
            driverMarker.setRotation(bearing);
        } else {
            // Create the static 3D arrow marker the very first time
            BitmapDescriptor arrowIcon = createNavigationArrowIcon(location);
            // Flat makes the arrow lie on the map and turn with it, and the 0.5/0.5 anchor keeps
            // it centred on the position while it rotates.
            driverMarker = mMap.addMarker(new MarkerOptions()
                    .position(position)
                    .title("Your Location")
                    .icon(arrowIcon)
                    .anchor(0.5f, 0.5f)
                    .flat(true)
                    .rotation(bearing));
        }
    }

    /**
     * Draws the arrow vector drawable into a bitmap because marker icons need a bitmap; it returns
     * null when detached or the drawable is missing and the default marker when drawing fails.
     */
    private BitmapDescriptor createNavigationArrowIcon(Location location) {
        Context context = getContext();
        // Called while adding the first marker; a null result reaches MarkerOptions.icon as is.
        if (context == null || !isAdded()) return null;

        try {
            // Load the vector drawable
            Drawable drawable = ContextCompat.getDrawable(context, R.drawable.ic_navigation_arrow);
            if (drawable == null) return null;

            // Bitmap size from the drawable's intrinsic size
            int width = drawable.getIntrinsicWidth();
            int height = drawable.getIntrinsicHeight();
            
            // Fall back to 96px when the drawable has no intrinsic size
            if (width <= 0) width = 96;
            // Drawables without an intrinsic size get a 96 by 96 px bitmap.
            if (height <= 0) height = 96;

            // Create a bitmap to draw the vector drawable
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Bounds fill the whole bitmap so the drawable scales to it.
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);

            // Convert the bitmap to a descriptor
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            // Errors here do not stop marker creation, because the default pin is returned
            // instead.
            Log.e("MainMapFragment", "Error creating arrow icon", e);
            // Fallback to a default marker if something goes wrong
            return BitmapDescriptorFactory.defaultMarker();
        }
    }

    private void removeLocationTrail() {
        // Remove polyline for route display
        if (locationTrail != null) {
            locationTrail.remove();
            locationTrail = null;
        }

    }

    private void updateLocationUI(Location location) {
        // Called from the location callback, which can still run briefly after the view is gone.
        if (!isAdded() || getContext() == null) return;

        if (distanceTextView != null) {
            // Example: 1534 m travelled shows as 1.53 (kilometres, two decimals).
            distanceTextView.setText(String.format("%.2f",
                    totalDistanceTraveled / 1000f));
        }

        if (speedTextView != null) {
            // getSpeed is metres per second, 0 when the update has none; ×3.6 gives km/h, so 10
            // m/s shows 36.0.
            float speed = location.getSpeed() * 3.6f;
            speedTextView.setText(String.format("%.1f", speed));
        }

        if (accuracyTextView != null) {
            // Accuracy is the radius in metres, rounded: 7.6 shows as "GPS: 8m".
            accuracyTextView.setText(String.format("GPS: %.0fm",
                    location.getAccuracy()));
        }

        if (accuracyIndicator != null) {
            float accuracy = location.getAccuracy();
            int color;

            // Up to 5 m is green, up to 15 m orange and above that red; for example 10 m is orange
            // and 15.1 m red.
            if (accuracy <= 5) {
                color = R.color.cofirm_green;
            } else if (accuracy <= 15) {
                color = R.color.secondary_orange;
            } else {
                color = R.color.error_red;
            }

            accuracyIndicator.setBackgroundTintList(
                    ContextCompat.getColorStateList(
                            requireContext(), color));
        }
    }

    /**
     * Starts or stops location updates and sets the banner, labels, card colour and switch icon
     * for the given state.
     */
    private void updateOnlineUI(boolean isOn) {
        Context context = getContext();
        if (!isAdded() || context == null) return;

        // Haptic feedback on toggle
        if (onlineToggle != null) {
            onlineToggle.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
        }

        if (isOn) {
            // Location updates are tied to the online state: going offline stops them, so the map
            // is not followed while offline.
            startLocationUpdates();
            showStatusBanner("Online", R.color.status_success);
            if (statusLabel != null) {
                statusLabel.setText("ONLINE");
                statusLabel.setTextColor(ContextCompat.getColor(context, R.color.status_success));
            }
            if (statusSubLabel != null) {
                statusSubLabel.setText("You're visible to riders");
            }
            if (statusIndicatorCard != null) {
                statusIndicatorCard.setCardBackgroundColor(Color.parseColor("#E6F4EA"));
            }
            if (onlineToggle != null) {
                // Change thumb icon to check
                onlineToggle.setThumbIconResource(R.drawable.ic_check);
            }
        } else {
            // Stopping updates also stops the counters, the arrow and any active-ride trimming
            // until the driver goes online again.
            stopLocationUpdates();
            showStatusBanner("Offline", R.color.status_error);
            if (statusLabel != null) {
                statusLabel.setText("OFFLINE");
                statusLabel.setTextColor(ContextCompat.getColor(context, R.color.text_secondary_modern));
            }
            if (statusSubLabel != null) {
                statusSubLabel.setText("Go online to start earning");
            }
            if (statusIndicatorCard != null) {
                statusIndicatorCard.setCardBackgroundColor(ContextCompat.getColor(context, R.color.brand_orange_tonal));
            }
            if (onlineToggle != null) {
                // Change thumb icon to close
                onlineToggle.setThumbIconResource(R.drawable.ic_close);
            }
        }
    }

    /**
     * Reads the token again from preferences instead of using authToken, so a token stored after
     * onCreateView is used.
     */
    private void updateBackendStatus(boolean isOnline) {
        Context context = getContext();
        if (context == null) return;

        // With no stored token nothing is sent and the switch state is local only.
        String token = context.getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("token", "");
        
        if (token.isEmpty()) return;

        Map<String, String> statusUpdate = new HashMap<>();
        // Online maps to "available" and offline to "offline".
        statusUpdate.put("status", isOnline ? "available" : "offline");

        // Failures are only logged; the switch, saved preference and service state are not rolled
        // back.
        ApiClient.getApiService()
                .updateDriverStatus("Bearer " + token, statusUpdate)
                .enqueue(new Callback<okhttp3.ResponseBody>() {
                    @Override
                    public void onResponse(Call<okhttp3.ResponseBody> call,
                                           Response<okhttp3.ResponseBody> response) {
                        if (!response.isSuccessful()) {
                            Log.e("StatusUpdate", "Failed to set status: " + response.code());
                        }
                    }
                    @Override
                    public void onFailure(Call<okhttp3.ResponseBody> call, Throwable t) {
                        Log.e("StatusUpdate", "Error updating status", t);
                    }
                });
    }

    private void broadcastLocationToServer() {
        Log.v("MainMapFragment", "broadcastLocationToServer() called but ignored (handled by service)");
    }

    /* Add heatmap layer for location density visualization */
    private void addHeatmapLayer() {
        // Needs the map and at least one recorded point.
        if (mMap == null || locationHistory.isEmpty()) return;

        try {
            // Clear existing heatmap markers
            for (Marker marker : heatmapMarkers) {
                // The old markers are removed first so each redraw replaces the last.
                marker.remove();
            }
            heatmapMarkers.clear();

            // Create density-based markers
            Map<LatLng, Integer> densityMap = new HashMap<>();

            // Group nearby locations and count density
            for (LatLng location : locationHistory) {
                // Greedy clustering: each point joins the first existing centre found within 50 m,
                // else it starts a new one; centres are the first point of each cluster, and
                // HashMap key order decides which centre wins when two are near.
                boolean foundNearby = false;
                for (LatLng existing : densityMap.keySet()) {
                    float[] distance = new float[1];
                    Location.distanceBetween(
                            location.latitude, location.longitude,
                            existing.latitude, existing.longitude,
                            distance);

                    // Each point is compared with every centre so far, so the cost grows with
                    // history size times cluster count.
                    if (distance[0] < 50) { // 50 meters
                        densityMap.put(existing, densityMap.get(existing) + 1);
                        foundNearby = true;
                        break;
                    }
                }

                if (!foundNearby) {
                    densityMap.put(location, 1);
                }
            }

            // Create a heatmap marker for every cluster
            for (Map.Entry<LatLng, Integer> entry : densityMap.entrySet()) {
                int density = entry.getValue();

                // Color based on density
                float hue;
                // More than 10 visits is red, 6 to 10 orange, 5 or fewer yellow; for example 7 is
                // orange and 11 red.
                if (density > 10) {
                    hue = BitmapDescriptorFactory.HUE_RED; // High density
                } else if (density > 5) {
                    hue = BitmapDescriptorFactory.HUE_ORANGE; // Medium density
                } else {
                    hue = BitmapDescriptorFactory.HUE_YELLOW; // Low density
                }

                Marker heatMarker = mMap.addMarker(
                        new MarkerOptions()
                                .position(entry.getKey())
                                .title("High Activity Area")
                                .snippet("Density: " + density + " visits")
                                .icon(BitmapDescriptorFactory.defaultMarker(hue))
                                .alpha(0.7f)
                );

                // Kept in the list so the next redraw can remove it.
                heatmapMarkers.add(heatMarker);
            }

            Log.d("MainMapFragment", "Heatmap visualization created with " + densityMap.size() + " clusters");

        } catch (Exception e) {
            Log.e("MainMapFragment", "Error creating heatmap visualization", e);
        }
    }

    /**
     * Called from enableAdvancedMapFeatures and updateAdvancedVisualizations; each call turns the
     * traffic layer on and may add random incident markers.
     */
    private void addTrafficIncidents() {
        if (mMap == null) return;

        try {
            // Enable traffic layer if not already enabled
            mMap.setTrafficEnabled(true);

            // Add simulated traffic incidents for demonstration
            addSimulatedTrafficIncidents();

            Log.d("MainMapFragment", "Traffic incidents layer enabled");

        } catch (Exception e) {
            Log.e("MainMapFragment", "Error enabling traffic incidents", e);
        }
    }

    /* Simulate traffic incidents for demonstration */
    private void addSimulatedTrafficIncidents() {
        // Nothing is added without a known position, which at onMapReady may not exist yet.
        if (myLocation == null) return;

        LatLng currentLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

        // Add some simulated traffic incidents around current location
        for (int i = 0; i < 3; i++) {
            // Math.random() - 0.5 is in [-0.5, 0.5), so the offset is within ±0.01 degrees; a draw
            // of 0.9 gives +0.008 degrees, about 890 m north.
            double latOffset = (Math.random() - 0.5) * 0.02; // ~2km radius
            double lngOffset = (Math.random() - 0.5) * 0.02;

            LatLng incidentLocation = new LatLng(
                    currentLocation.latitude + latOffset,
                    currentLocation.longitude + lngOffset
            );

            String[] incidentTypes = {"Accident", "Road Work", "Traffic Jam"};
            // i % 3 walks the three types once each, paired with red, orange and yellow in that
            // order.
            String incidentType = incidentTypes[i % incidentTypes.length];

            Marker incidentMarker = mMap.addMarker(
                    new MarkerOptions()
                            .position(incidentLocation)
                            .title("Traffic Incident")
                            .snippet(incidentType)
                            .icon(BitmapDescriptorFactory.defaultMarker(
                                    i == 0 ? BitmapDescriptorFactory.HUE_RED :
                                            i == 1 ? BitmapDescriptorFactory.HUE_ORANGE :
                                                    BitmapDescriptorFactory.HUE_YELLOW))
            );
        }
    }

    /**
     * Adds four labelled markers at random offsets within ±0.005 degrees of the current position,
     * about ±550 m in latitude.
     */
    private void addNearbyPointsOfInterest() {
        if (mMap == null || myLocation == null) return;

        try {
            LatLng currentLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());

            // Add some sample POIs around current location
            String[] poiNames = {"Gas Station", "Restaurant", "Hospital", "Bank"};
            float[] poiColors = {BitmapDescriptorFactory.HUE_GREEN, BitmapDescriptorFactory.HUE_BLUE,
                    BitmapDescriptorFactory.HUE_RED, BitmapDescriptorFactory.HUE_VIOLET};

            for (int i = 0; i < poiNames.length; i++) {
                // A fresh random offset is drawn for each marker, so every call puts them in new
                // places.
                double latOffset = (Math.random() - 0.5) * 0.01; // ~1km radius
                double lngOffset = (Math.random() - 0.5) * 0.01;

                LatLng poiLocation = new LatLng(
                        currentLocation.latitude + latOffset,
                        currentLocation.longitude + lngOffset
                );

                Marker poiMarker = mMap.addMarker(
                        new MarkerOptions()
                                .position(poiLocation)
                                .title(poiNames[i])
                                .snippet("Nearby " + poiNames[i])
                                .icon(BitmapDescriptorFactory.defaultMarker(poiColors[i]))
                );
            }

            Log.d("MainMapFragment", "Added " + poiNames.length + " nearby POIs");

        } catch (Exception e) {
            Log.e("MainMapFragment", "Error adding POIs", e);
        }
    }

    /* Map clustering placeholder (only logs) */
    private void enableMapClustering() {
        // Only logs; nothing is added to the map.
        if (mMap == null) return;

        try {
            Log.d("MainMapFragment", "Map clustering enabled");

        } catch (Exception e) {
            Log.e("MainMapFragment", "Error enabling clustering", e);
        }
    }

    /* Weather overlay placeholder (only logs) */
    private void addWeatherLayer() {
        if (mMap == null) return;

        try {
            Log.d("MainMapFragment", "Weather layer enabled");

        } catch (Exception e) {
            Log.e("MainMapFragment", "Error adding weather layer", e);
        }
    }

    /* Update all advanced map features */
    private void updateAdvancedVisualizations() {

        // The size is read after this update's point was added, so the heatmap redraws on the
        // 10th, 20th, 30th update and so on.
        if (locationHistory.size() % 10 == 0) { // Update every 10 locations
            addHeatmapLayer();
        }

        // Refresh traffic incidents if the last location update is older than 30 seconds
        if (System.currentTimeMillis() - lastLocationUpdateTime > 30000) {
            addTrafficIncidents();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops anything posted to the handler so it cannot run against views that are gone.
        if (locationBroadcastHandler != null) {
            locationBroadcastHandler.removeCallbacksAndMessages(null);
        }
        // Fixes must stop reaching views that no longer exist; a new view starts them again.
        stopLocationUpdates();
    }


    @Override
    public void onResume() {
        // Each resume re-reads corporate mode, registers both receivers, checks location settings
        // and reattaches the Pusher listener; onPause undoes the registrations.
        super.onResume();

        // Check corporate mode status
        checkCorporateModeStatus();

        // Register location provider receiver
        if (locationProviderReceiver != null) {
            // Registered without flags; it only forwards provider changes to
            // checkLocationSettings.
            requireContext().registerReceiver(
                    locationProviderReceiver,
                    new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
            );
        }

        // Check current location settings
        checkLocationSettings();

        // Register ride cancelled broadcast receiver
        if (rideCancelledReceiver != null) {
            // Matches the app's own cancellation action string, the one its receiver checks again.
            IntentFilter filter = new IntentFilter("com.zenrira.ecabdriverapp.RIDE_CANCELLED");
            // RECEIVER_NOT_EXPORTED limits the broadcasts that can reach this receiver to ones
            // from this app.
            requireContext().registerReceiver(rideCancelledReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }

        // Register for Pusher connection state changes so the UI updates in real time
        PusherManager.getInstance().addConnectionStateListener(pusherStateListener);

        // If the driver is supposed to be online, proactively ensure the Pusher socket is connected,
        // since it may have been dropped while the app was in the background.
        if (isOnline) {
            // Only an online driver reconnects; an offline driver leaves the socket as it is.
            Log.d("MainMapFragment", "App woke up while online. Proactively ensuring Pusher is connected");
            String curToken = requireContext()
                    .getSharedPreferences("auth", Context.MODE_PRIVATE)
                    .getString("token", "");
            if (!curToken.isEmpty()) {
                // The token is re-read and set before connect so the socket uses the stored one.
                PusherManager.getInstance().setAuthToken(curToken);
                PusherManager.getInstance().connect();
            }
        }
    }

    @Override
    public void onPause() {
        // Undoes what onResume registered, in the same pairing.
        super.onPause();

        // Remove Pusher connection state listener
        PusherManager.getInstance().removeConnectionStateListener(pusherStateListener);

        // Unregister receiver to avoid leaks
        if (locationProviderReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, which is caught and logged.
            try {
                requireContext().unregisterReceiver(locationProviderReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("MainMapFragment", "Receiver not registered", e);
            }
        }

        // Unregister ride cancelled receiver
        if (rideCancelledReceiver != null) {
            try {
                requireContext().unregisterReceiver(rideCancelledReceiver);
            } catch (IllegalArgumentException e) {
                Log.e("MainMapFragment", "rideCancelledReceiver not registered", e);
            }
        }
    }


    /**
     * Initialize location provider broadcast receiver
     */
    private void initializeLocationProviderReceiver() {
        // Created once in onCreateView and reused across resume and pause.
        locationProviderReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter already limits it to this action; the check guards any other
                // delivery.
                if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(intent.getAction())) {
                    Log.d("MainMapFragment", "Location provider status changed");
                    checkLocationSettings();
                }
            }
        };
    }

    /**
     * Check if location services are enabled
     */
    private void checkLocationSettings() {
        // Either the GPS or the network provider counts as enabled; only with both off is the
        // dialog shown, and turning one back on dismisses it.
        LocationManager locationManager = (LocationManager)
                requireContext().getSystemService(Context.LOCATION_SERVICE);

        // isProviderEnabled reads the current system setting, so each call reflects changes made
        // outside the app.
        boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Runs on every resume and every provider change, so the dialog appears again while both
        // stay off.
        if (!isGpsEnabled && !isNetworkEnabled) {
            Log.d("MainMapFragment", "Location services are disabled");
            showEnableLocationDialog();
        } else {
            Log.d("MainMapFragment", "Location services are enabled");
            dismissEnableLocationDialog();
        }
    }

    /**
     * Initialize ride cancelled broadcast receiver
     */
    private void initializeRideCancelledReceiver() {
        // Created once in onCreateView and registered while the fragment is resumed.
        rideCancelledReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any other action reaching this receiver is ignored.
                if ("com.zenrira.ecabdriverapp.RIDE_CANCELLED".equals(intent.getAction())) {
                    Log.d("MainMapFragment", "Ride cancellation broadcast received");

                    // Dismiss the ride request bottom sheet via FragmentManager
                    // This handles cases where the Activity was recreated (theme change, config change, etc.)
                    Fragment sheet = getParentFragmentManager()
                            .findFragmentByTag("RideRequestBottomSheet");

                    // Looking up by tag also finds a sheet shown before the activity was
                    // recreated; instanceof is false for a null result.
                    if (sheet instanceof androidx.fragment.app.DialogFragment) {
                        ((androidx.fragment.app.DialogFragment) sheet).dismiss();
                        Log.d("MainMapFragment", "RideRequestBottomSheet dismissed via tag");
                    } else if (rideRequestBottomSheet != null && rideRequestBottomSheet.isAdded()) {
                        rideRequestBottomSheet.dismiss();
                        Log.d("MainMapFragment", "RideRequestBottomSheet dismissed via field reference");
                    } else {
                        Log.d("MainMapFragment", "RideRequestBottomSheet not found or already dismissed");
                    }

                    // Clear the field regardless
                    rideRequestBottomSheet = null;

                    // Uses the broadcast's context, so it works even while the fragment is not
                    // fully attached.
                    Toast.makeText(context, "Passenger cancelled the request", Toast.LENGTH_SHORT).show();

                    // Clear map routes
                    if (mMap != null) {
                        // Removes every polyline and marker on the map, including the route legs,
                        // pickup and drop-off pins, the heatmap and the driver's arrow, which the
                        // next fix draws again.
                        mMap.clear();
                        // mMap.clear() leaves these handles pointing at removed shapes; setting
                        // them to null makes the next update create a fresh arrow and route
                        // drawing treat the route as gone.
                        driverMarker = null;
                        routePolyline = null;
                    }

                    // Reset active ride state
                    isRideActive = false;
                    // Only isRideActive and activeRideId are reset; pickup, destination, route
                    // points and hasReachedPickup keep their values, and updateActiveRideRoute
                    // returns early once isRideActive is false.
                    activeRideId = null;
                }
            }
        };
    }

    /**
     * Show enable location dialog
     */
    private void showEnableLocationDialog() {
        // Don't show if already showing
        if (enableLocationDialog != null && enableLocationDialog.isShowing()) {
            // Repeat calls while it is showing do nothing, so provider changes never stack
            // dialogs.
            return;
        }

        enableLocationDialog = new BottomSheetDialog(requireContext(),
                com.google.android.material.R.style.Theme_Design_BottomSheetDialog);

        View bottomSheetView = getLayoutInflater().inflate(R.layout.bottom_sheet_enable_location, null);
        enableLocationDialog.setContentView(bottomSheetView);
        // Neither back nor outside touches close it; only the buttons or
        // dismissEnableLocationDialog do.
        enableLocationDialog.setCancelable(false);
        enableLocationDialog.setCanceledOnTouchOutside(false);

        // UI elements
        MaterialButton btnEnableLocation = bottomSheetView.findViewById(R.id.btnEnableLocation);
        MaterialButton btnLater = bottomSheetView.findViewById(R.id.btnLater);
        View locationIcon = bottomSheetView.findViewById(R.id.locationIcon);

        // Start pulse animation on icon
        if (locationIcon != null) {
            // The icon pulses for as long as the dialog view exists.
            startPulseAnimation(locationIcon);
        }

        // Enable button click - Show Android native settings dialog
        btnEnableLocation.setOnClickListener(v -> {
            // The CONFIRM haptic needs API 30, hence the check.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                v.performHapticFeedback(android.view.HapticFeedbackConstants.CONFIRM);
            }
            // Trigger the Android native location settings dialog
            promptEnableLocationSettings();
        });

        // Later button click
        btnLater.setOnClickListener(v -> {
            Toast.makeText(getContext(), "⚠️ Location is required for the app to function properly",
                    Toast.LENGTH_LONG).show();
            // The dialog closes, but checkLocationSettings shows it again on the next resume or
            // provider change while location stays off.
            enableLocationDialog.dismiss();

            // Turn off online toggle if it was on
            if (onlineToggle != null && onlineToggle.isChecked()) {
                // Unchecking fires the toggle listener, which runs the whole offline path
                // including the backend update.
                onlineToggle.setChecked(false);
            }
        });

        // The field keeps this dialog so dismissEnableLocationDialog and the next call can check
        // whether it is showing.
        enableLocationDialog.show();
        Log.d("MainMapFragment", "Enable location dialog shown");
    }

    /**
     * Dismiss enable location dialog
     */
    private void dismissEnableLocationDialog() {
        // Clears the field only when it was showing, so a dialog closed by Later stays referenced
        // until the next check.
        if (enableLocationDialog != null && enableLocationDialog.isShowing()) {
            enableLocationDialog.dismiss();
            // Nulling lets the next showEnableLocationDialog build a new dialog.
            enableLocationDialog = null;
            Log.d("MainMapFragment", "Enable location dialog dismissed");
        }
    }

    /**
     * Prompt user to enable location settings using Android's native dialog
     */
    private void promptEnableLocationSettings() {
        // Uses the same high-accuracy intervals as startLocationUpdates, so meeting this request
        // means those updates can be served.
        LocationRequest locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(LOCATION_UPDATE_INTERVAL)
                .setFastestInterval(LOCATION_FASTEST_INTERVAL);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

        // Asks the settings client whether the current device settings meet the request;
        // setAlwaysShow keeps the system dialog's option to enable location shown.
        Task<LocationSettingsResponse> task = settingsClient.checkLocationSettings(builder.build());

        Activity act = getActivity();
        // The listeners are tied to the activity, so without one nothing is registered.
        if (act == null || !isAdded()) return;

        // Activity-scoped listeners are removed when the activity stops, so a late result is not
        // delivered to a stopped screen.
        task.addOnSuccessListener(act, (LocationSettingsResponse response) -> {
            // Location settings are satisfied
            Log.d("MainMapFragment", "Location settings are satisfied");
            dismissEnableLocationDialog();
        });

        task.addOnFailureListener(act, (Exception e) -> {
            // A resolvable failure opens the system dialog to turn location on, and its result
            // goes to the activity with REQUEST_CHECK_SETTINGS; if it cannot be started, the
            // settings screen opens instead.
            if (e instanceof ResolvableApiException) {
                // Location settings are not satisfied, but this can be fixed by showing the user a dialog
                try {
                    ResolvableApiException resolvable = (ResolvableApiException) e;
                    // Show the dialog by calling startResolutionForResult()
                    resolvable.startResolutionForResult(act, REQUEST_CHECK_SETTINGS);
                } catch (Exception sendEx) {
                    Log.e("MainMapFragment", "Error showing location settings dialog", sendEx);
                    // Fall back to opening settings
                    openLocationSettings();
                }
            } else {
                // Location settings are not satisfied. No way to fix the settings
                Log.e("MainMapFragment", "Location settings error", e);
                // Without a resolvable failure the only option left is the system settings screen.
                openLocationSettings();
            }
        });
    }

    /**
     * Open device location settings
     */
    private void openLocationSettings() {
        // Opens the system location settings screen.
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivity(intent);
    }

    /**
     * Start pulse animation on a view
     */
    private void startPulseAnimation(View view) {
        Context context = getContext();
        if (context == null) return;

        // Reuses the platform fade_in animation; with REVERSE and INFINITE repeats it fades in
        // over 1 s and back out over 1 s, forever.
        Animation pulseAnimation = AnimationUtils.loadAnimation(context,
                android.R.anim.fade_in);
        pulseAnimation.setDuration(1000);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(Animation.INFINITE);

        view.startAnimation(pulseAnimation);
    }

    /**
     * Redraw the remaining active ride route from the driver's position,
     * switch the target to the destination once the pickup is reached,
     * and request a reroute when the driver deviates from the route.
     */
    private void updateActiveRideRoute(LatLng driverLocation) {
        // Returns early until drawRouteCore or a reroute has filled the route points.
        if (!isRideActive || activeRoutePoints.isEmpty()) return;

        try {
            // The target is the pickup until it is reached and the drop-off after; it is used only
            // for rerouting.
            LatLng targetDestination = hasReachedPickup ? activeDestinationLocation : activePickupLocation;
            
            // Re-route check for arrival at pickup
            if (!hasReachedPickup && activePickupLocation != null) {
                // Checked on every update until the pickup is reached.
                float[] results = new float[1];
                Location.distanceBetween(driverLocation.latitude, driverLocation.longitude, 
                        activePickupLocation.latitude, activePickupLocation.longitude, results);
                // Example: 42 m from the pickup marks it reached and switches the reroute target;
                // 55 m does not.
                if (results[0] < 50) {
                    hasReachedPickup = true;
                    targetDestination = activeDestinationLocation;
                    Log.d("MainMapFragment", "Driver reached pickup location, updating route to destination");
                }
            }

            // The closest point is searched over the whole stored route, both legs before the
            // pickup.
            int closestPointIndex = findClosestPointOnRoute(driverLocation, activeRoutePoints);
            
            if (closestPointIndex >= 0 && closestPointIndex < activeRoutePoints.size()) {
                // Remaining segment starts from current driver location
                List<LatLng> remainingPoints = new ArrayList<>();
                // The line starts at the driver, then the closest route point and everything after
                // it.
                remainingPoints.add(driverLocation); 
                for (int i = closestPointIndex; i < activeRoutePoints.size(); i++) {
                    remainingPoints.add(activeRoutePoints.get(i));
                }
                
                Activity act = getActivity();
                if (act != null && isAdded()) {
                    // Updates arrive on the main looper, so runOnUiThread runs this block at once
                    // instead of posting it.
                    act.runOnUiThread(() -> {
                        // Clear previous polyline
                        if (routePolyline != null) routePolyline.remove();
                        // Drops the blue first leg but keeps the pins, so after the first trimmed
                        // redraw only one orange line and the two pins remain.
                        removeRouteExtras(false);

                        // Draw ACTIVE remaining route as a single clean line
                        routePolyline = mMap.addPolyline(new PolylineOptions()
                                .addAll(remainingPoints)
                                .color(Color.parseColor("#FF9800")) // Solid Orange
                                .width(18)
                                .zIndex(2)
                                .geodesic(true));
                    });
                }

                // Check for route deviation (e.g. > 100m from active segment)
                LatLng closestPoint = activeRoutePoints.get(closestPointIndex);
                // Deviation is measured to the closest stored route point, not to the line between
                // points, so a long straight segment can read as far even when the car is on it.
                float[] distanceResults = new float[1];
                Location.distanceBetween(driverLocation.latitude, driverLocation.longitude, closestPoint.latitude, closestPoint.longitude, distanceResults);
                
                // Example: 130 m from the closest point asks for a reroute; 90 m does not.
                if (distanceResults[0] > 100) {
                    checkRouteDeviation(driverLocation, targetDestination);
                }
            }

        } catch (Exception e) {
            Log.e("MainMapFragment", "Error updating active ride route", e);
        }
    }

    /**
     * Rate-limited reroute: called when the driver is more than 100 m from the
     * closest route point; requests a fresh route from the Directions API at most
     * once per {@link #REROUTE_COOLDOWN_MS}.
     */
    private void checkRouteDeviation(LatLng currentLocation, LatLng destination) {
        // Example: with the last reroute at 10,000 ms and now 20,000 ms, 10,000 is under the
        // 15,000 ms cooldown and nothing happens; at 25,000 ms a new route is requested.
        long now = System.currentTimeMillis();
        if (now - lastRerouteTimeMs < REROUTE_COOLDOWN_MS) return;
        // A missing target skips the reroute without restarting the cooldown.
        if (destination == null) return;

        // The cooldown starts when the request is sent, not when it succeeds, so a failed call
        // still blocks retries for 15 s.
        lastRerouteTimeMs = now;
        Log.d("Reroute", "Deviation detected — fetching new route from Directions API");
        rerouteFromCurrentPosition(currentLocation, destination);
    }

    /**
     * Fetches a new route from the Google Directions API starting at the driver's
     * current position and ending at {@code destination}.  On success:
     * <ul>
     *   <li>Redraws the map polyline (orange, 18 px)</li>
     *   <li>Updates {@code activeRoutePoints} so subsequent deviation checks are accurate</li>
     *   <li>Forwards the new encoded polyline to the background service</li>
     * </ul>
     */
    private void rerouteFromCurrentPosition(LatLng origin, LatLng destination) {
        // A single blocking Directions call on a new thread from the driver to the current target;
        // on success it replaces the stored route and forwarded leg, and the UI thread swaps the
        // orange line.
        new Thread(() -> {
            try {
                String apiKey = "YOUR_GOOGLE_MAPS_API_KEY";

                HttpUrl url = HttpUrl
                        .parse(System.getProperty("ecab.directions.url", "https://maps.googleapis.com/maps/api/directions/json"))
                        .newBuilder()
                        .addQueryParameter("origin",
                                origin.latitude + "," + origin.longitude)
                        .addQueryParameter("destination",
                                destination.latitude + "," + destination.longitude)
                        .addQueryParameter("key", apiKey)
                        .build();

                // A new OkHttpClient per call, as in drawRouteCore.
                okhttp3.Response resp = new OkHttpClient()
                        .newCall(new Request.Builder().url(url).build())
                        .execute();

                // Failure logs the status code, closes the response and keeps the old route.
                if (!resp.isSuccessful() || resp.body() == null) {
                    Log.e("Reroute", "Directions API call failed: " + resp.code());
                    resp.close();
                    return;
                }

                // The body is read once and parsed straight away.
                JSONObject json    = new JSONObject(resp.body().string());
                JSONArray  routes  = json.getJSONArray("routes");
                // An empty routes array keeps the old route and its points.
                if (routes.length() == 0) {
                    Log.e("Reroute", "No routes returned by Directions API");
                    return;
                }

                String newEncoded = routes.getJSONObject(0)
                        .getJSONObject("overview_polyline")
                        .getString("points");

                List<LatLng> newPoints = PolyUtil.decode(newEncoded);

                // Keep route data up to date for future deviation checks
                activeRoutePoints    = newPoints;
                // The stored route now holds only this one leg, so later trimming and deviation
                // checks use it alone; after a reroute toward the pickup, the pickup-to-drop-off
                // leg is no longer in the list.
                currentEncodedPolyline = newEncoded;

                // Hand the new route to the background service
                ECABBackgroundService.updateEncodedPolyline(newEncoded);
                // Logged after the service has been given the new encoded leg.
                Log.d("Reroute", "New route received (" + newPoints.size() + " pts). Broadcasting to passenger.");

                // Update map on main thread
                Activity act = getActivity();
                if (act != null && isAdded()) {
                    act.runOnUiThread(() -> {
                        // The thread can finish after the map is gone; then only the stored data
                        // changes.
                        if (mMap == null) return;

                        if (routePolyline != null) {
                            routePolyline.remove();
                        }
                        // Keeps the pins and drops any first leg, leaving a single orange line.
                        removeRouteExtras(false);

                        routePolyline = mMap.addPolyline(new PolylineOptions()
                                .addAll(newPoints)
                                .color(Color.parseColor("#FF9800")) // Orange — same as driver-to-dest in standard ride
                                .width(18)
                                .zIndex(2)
                                .geodesic(true));
                    });
                }

            } catch (Exception ex) {
                Log.e("Reroute", "Error fetching new route: " + ex.getMessage());
            }
        }).start();
    }

    /**
     * Find the closest point on the route to the current location
     */
    private int findClosestPointOnRoute(LatLng currentLocation, List<LatLng> routePoints) {
        // -1 means no route; callers check for a non-negative index.
        if (routePoints == null || routePoints.isEmpty()) return -1;
        
        // Starting at index 0 means a non-empty list always gives a valid index.
        int closestIndex = 0;
        float minDistance = Float.MAX_VALUE;
        
        for (int i = 0; i < routePoints.size(); i++) {
            LatLng point = routePoints.get(i);
            float[] results = new float[1];
            Location.distanceBetween(
                    currentLocation.latitude, currentLocation.longitude,
                    point.latitude, point.longitude,
                    results);
            
            // The strict less-than keeps the earlier point on a tie, so the trim never jumps ahead
            // on equal distances.
            if (results[0] < minDistance) {
                minDistance = results[0];
                closestIndex = i;
            }
        }
        
        // An index, not a distance; callers measure the distance again when they need it.
        return closestIndex;
    }
    
    /**
     * End active ride and clear route
     */
    public void endActiveRide() {
        // Resets all ride state and removes the route line, first leg and pins; the driver arrow
        // and map layers stay.
        isRideActive = false;
        activeRideId = null;
        activePickupLocation = null;
        activeDestinationLocation = null;
        // Clearing in place empties the list that the route threads would otherwise replace.
        activeRoutePoints.clear();
        hasReachedPickup = false;
        
        // Remove polyline
        if (routePolyline != null) {
            routePolyline.remove();
            routePolyline = null;
        }
        // Removing the pins here keeps the next ride's route from showing this ride's pickup and
        // drop-off.
        removeRouteExtras(true);
        
        Log.d("MainMapFragment", "Active ride ended and route cleared");
    }

    /** Removes the first leg, which the one remaining-route line replaces, and with removePins the ride's pins. */
    private void removeRouteExtras(boolean removePins) {
        // The handles are nulled whether or not a shape existed, so repeat calls do nothing.
        if (firstLegPolyline != null) firstLegPolyline.remove();
        firstLegPolyline = null;
        // Route trimming and rerouting pass false because the pickup and drop-off stay relevant
        // for the whole ride.
        if (!removePins) return;
        if (pickupMarker != null) pickupMarker.remove();
        if (dropOffMarker != null) dropOffMarker.remove();
        pickupMarker = null;
        dropOffMarker = null;
    }

    /**
     * Helper: Offset a list of LatLng points by a small amount to prevent line overlap
     */
    private List<LatLng> offsetPoints(List<LatLng> points, double offset) {
        // Returns a new list and leaves the input untouched.
        List<LatLng> offsetPoints = new ArrayList<>();
        // A null input gives an empty list, which draws an empty line.
        if (points == null) return offsetPoints;
        
        for (LatLng p : points) {
            // Both axes move by the same number of degrees; with 0.00005 at latitude 9, (9.0,
            // 38.7) becomes (9.00005, 38.70005), roughly 5.5 m north and 5.5 m east.
            offsetPoints.add(new LatLng(p.latitude + offset, p.longitude + offset));
        }
        return offsetPoints;
    }
}
