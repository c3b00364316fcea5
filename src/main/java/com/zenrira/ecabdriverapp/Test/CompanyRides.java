/*
 * Shows a driver's corporate work screen: today's corporate ride count and earnings, a reliability
 * score, and a list of rows for the selected tab, either open ride groups or enrolled routes plus
 * active company rides. A stored online flag decides whether anything is loaded; offline, the list
 * is emptied and the figures are zeroed. Data comes from enqueued Retrofit calls whose callbacks
 * append to one shared list and then refresh the views, and a load counter makes replies from
 * superseded loads return early. Row actions reported by the adapter send accept, start, complete,
 * cancel, enroll or withdraw requests, and each success reloads the screen.
 */
package com.zenrira.ecabdriverapp.Test;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.tabs.TabLayout;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.ApiService;
import com.zenrira.ecabdriverapp.Corporate;
import com.zenrira.ecabdriverapp.Model.CompanyRideResponse;
import com.zenrira.ecabdriverapp.Model.CompanyRidesListResponse;
import com.zenrira.ecabdriverapp.Model.DriverStatsResponse;
import com.zenrira.ecabdriverapp.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The corporate-mode flag, the auth token and the request list are the state shared by every
 * loader and action handler, and the network callbacks update the views and that list directly.
 */
public class CompanyRides extends AppCompatActivity {

    private TextView todayRides, todayEarnings, reliabilityScore;
    private ImageView refreshButton;
    private MaterialButton toggleCorporateMode, viewReports;
    private RecyclerView corporateRequestsRecyclerView;
    private LinearLayout emptyStateLayout;
    private TabLayout corporateTabLayout;

    private CompanyRideAdapter adapter;
    /**
     * Rows for the selected tab. Every list load clears it before appending, so after a load
     * finishes it holds rows from that load alone.
     */
    private List<Corporate.CorporateRequest> corporateRequests = new ArrayList<>();
    /**
     * The true default does not last: loadCorporateModeStatus in onCreate overwrites it from
     * preferences before any data is loaded.
     */
    private boolean isCorporateModeActive = true;

    private ApiService apiService;
    /**
     * Read once in initializeViews from the auth preferences and sent as a Bearer header on every
     * API call made here.
     */
    private String authToken;
    /** Counts list loads; a reply from an older load than this one adds no rows. */
    private int requestsLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_company_rides);
        // Pads the root view by the system bar insets so content drawn edge to edge is not hidden
        // under the status or navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // Views, adapter, API client and token must exist before listeners are attached or calls
        // are made. The mode status is read before loadCorporateData because that method branches
        // on the flag.
        initializeViews();
        setupClickListeners();
        setupTabLayout();
        loadCorporateModeStatus();
        loadCorporateData();
    }

    private void initializeViews() {
        todayRides = findViewById(R.id.todayRides);
        todayEarnings = findViewById(R.id.todayEarnings);
        reliabilityScore = findViewById(R.id.reliabilityScore);
        refreshButton = findViewById(R.id.refreshButton);
        toggleCorporateMode = findViewById(R.id.toggleCorporateMode);
        viewReports = findViewById(R.id.viewReports);
        corporateRequestsRecyclerView = findViewById(R.id.corporateRequestsRecyclerView);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        corporateTabLayout = findViewById(R.id.corporateTabLayout);

        // The adapter reports row actions as an id plus an action name to onRequestAction, and row
        // taps as an id to showRideDetail.
        adapter = new CompanyRideAdapter(corporateRequests, this::onRequestAction, this::showRideDetail);
        corporateRequestsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        corporateRequestsRecyclerView.setAdapter(adapter);

        apiService = ApiClient.getApiService();
        SharedPreferences authPrefs = getSharedPreferences("auth", MODE_PRIVATE);
        authToken = authPrefs.getString("token", "");
    }

    private void showRideDetail(String rideId) {
        Intent intent = new Intent(this, CompanyRideDetail.class);
        // The detail screen receives the row id under the RIDE_ID extra.
        intent.putExtra("RIDE_ID", rideId);
        startActivity(intent);
    }

    private void setupTabLayout() {
        // Selecting or reselecting a tab reloads the list. The tab argument is ignored because
        // loadCorporateRequests reads the selected position itself.
        corporateTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                loadCorporateRequests();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                loadCorporateRequests();
            }
        });
    }

    /**
     * Reads the saved flag into isCorporateModeActive and sets the toggle to offer the opposite
     * state: red with a go-offline label when active, green with a go-online label when not.
     */
    private void loadCorporateModeStatus() {
        SharedPreferences prefs = getSharedPreferences("corporate", MODE_PRIVATE);
        // A flag that was never saved reads as false, so a first launch starts offline.
        isCorporateModeActive = prefs.getBoolean("is_corporate_mode_active", false);

        if (isCorporateModeActive) {
            toggleCorporateMode.setText("Go Offline (Corporate)");
            toggleCorporateMode.setBackgroundColor(getResources().getColor(R.color.status_error));
        } else {
            toggleCorporateMode.setText("Go Online (Corporate)");
            toggleCorporateMode.setBackgroundColor(getResources().getColor(R.color.status_success));
        }
    }

    private void setupClickListeners() {
        // Refresh re-runs the full load, stats included when online.
        refreshButton.setOnClickListener(v -> {
            loadCorporateData();
            Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show();
        });

        toggleCorporateMode.setOnClickListener(v -> toggleCorporateMode());

        viewReports.setOnClickListener(v -> {
            Intent intent = new Intent(this, CompanyReportsActivity.class);
            startActivity(intent);
        });
    }

    /**
     * Entry point for every refresh: called from onCreate, the refresh button, the toggle and each
     * successful row action.
     */
    private void loadCorporateData() {
        if (!isCorporateModeActive) {
            // Offline, this only empties the list and drops replies still in flight.
            loadCorporateRequests();

            // The stat labels are zeroed without a network call; the reliability label keeps
            // whatever it last showed.
            todayRides.setText("0");
            todayEarnings.setText("ETB 0.00");
            return;
        }

        // Load corporate statistics
        loadCorporateStats();

        // Load corporate requests
        loadCorporateRequests();
    }

    /**
     * Fires two independent calls whose replies may arrive in either order: the company ride list,
     * used here only to derive today's figures, and the driver stats for the reliability score.
     * Neither touches the request list.
     */
    private void loadCorporateStats() {
        // Get today's count and earnings
        Call<CompanyRidesListResponse> call = apiService.getCompanyRides("Bearer " + authToken);
        call.enqueue(new Callback<CompanyRidesListResponse>() {
            @Override
            public void onResponse(Call<CompanyRidesListResponse> call,
                                   Response<CompanyRidesListResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CompanyRideResponse> rides = response.body().getData().getRides();

                    // Calculate today's stats
                    int todayCount = 0;
                    double todayEarningsValue = 0;

                    // Today is formatted in the device's default zone and matched as a prefix of
                    // requestedAt, so a ride counts when its timestamp text starts with today's
                    // yyyy-MM-dd.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String today = sdf.format(new Date());

                    // Every ride requested today is counted whatever its status, but only
                    // completed ones add to earnings: three rides today with one completed at
                    // 120.5 show 3 and ETB 120.50.
                    for (CompanyRideResponse ride : rides) {
                        // Check if ride is from today
                        if (ride.getRequestedAt() != null && ride.getRequestedAt().startsWith(today)) {
                            todayCount++;
                            if ("completed".equals(ride.getStatus())) {
                                todayEarningsValue += ride.getPrice();
                            }
                        }
                        if (("accepted".equals(ride.getStatus()) || "in_progress".equals(ride.getStatus()))
                                && ride.getCompany() != null) {
                            ride.getCompany().getName();
                        }
                    }

                    todayRides.setText(String.valueOf(todayCount));
                    todayEarnings.setText(String.format(Locale.getDefault(), "ETB %.2f", todayEarningsValue));
                } else {
                    todayRides.setText("0");
                    todayEarnings.setText("ETB 0.00");
                }
            }

            @Override
            public void onFailure(Call<CompanyRidesListResponse> call, Throwable t) {
                Log.e("Corporate", "Failed to load stats: " + t.getMessage());
                todayRides.setText("0");
                todayEarnings.setText("ETB 0.00");
            }
        });

        // Also get reliability score
        Call<DriverStatsResponse> statsCall = apiService.getDriverStats("Bearer " + authToken);
        statsCall.enqueue(new Callback<DriverStatsResponse>() {
            @Override
            public void onResponse(Call<DriverStatsResponse> call,
                                   Response<DriverStatsResponse> response) {
                // On any other outcome the score label is left as it was. A score of 87.6 shows as
                // 88%.
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    double score = response.body().data.reliabilityScore;
                    reliabilityScore.setText(String.format(Locale.getDefault(), "%.0f%%", score));
                }
            }

            @Override
            public void onFailure(Call<DriverStatsResponse> call, Throwable t) {
                // Silently fail
            }
        });
    }

    /**
     * Starts a new list load. Bumping the counter makes every reply from earlier loads return
     * early, and the list is cleared and redrawn at once so old rows disappear before the new ones
     * arrive.
     */
    private void loadCorporateRequests() {
        requestsLoad++;
        corporateRequests.clear();
        adapter.notifyDataSetChanged();
        // Offline mode lists nothing, whichever tab is selected or reselected.
        if (!isCorporateModeActive) {
            updateRequestsUI();
            return;
        }

        // Position 0 loads open ride groups; any other position, including -1 when no tab is
        // selected, loads enrolled routes and active rides.
        int selectedTab = corporateTabLayout.getSelectedTabPosition();

        if (selectedTab == 0) {
            // Tab 0: Marketplace Pool (Open Ride Groups)
            loadAvailableRequests();
        } else {
            // Tab 1: Enrolled Contracts (My Fixed Ride Groups)
            loadEnrolledAndActiveRides();
        }
    }

    /**
     * Runs two calls in sequence for the same load, assignments first and then company rides, both
     * appending to the list. The view is refreshed only at the end of the second call, and a stale
     * first reply stops the chain before the second call is made.
     */
    private void loadEnrolledAndActiveRides() {
        final int load = requestsLoad;
        // Step A: Get Assigned Routes
        apiService.getMyRideGroupAssignments("Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (load != requestsLoad) return;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // The body is read as raw text and parsed by hand. A missing success or
                        // data key, or an item that addEnrolledRouteToList rejects, throws into
                        // the catch; rows already added from earlier items stay.
                        String jsonStr = response.body().string();
                        JSONObject json = new JSONObject(jsonStr);
                        if (json.getBoolean("success")) {
                            JSONArray assignments = json.getJSONArray("data");
                            for (int i = 0; i < assignments.length(); i++) {
                                addEnrolledRouteToList(assignments.getJSONObject(i));
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Corporate", "Failed to parse enrolled routes: " + e.getMessage());
                    }
                }
                // Step B: Once routes are loaded/failed, load Today's active rides next
                loadTodayActiveRides();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (load != requestsLoad) return;
                Log.e("Corporate", "Failed to load enrolled routes (My Routes): " + t.getMessage());
                loadTodayActiveRides();
            }
        });
    }

    private void loadTodayActiveRides() {
        // Captured when step B starts from step A's callback, after A's check passed, so it equals
        // the load that began the chain.
        final int load = requestsLoad;
        // Step B: Get Today's Active Rides (Requested/Accepted/In Progress)
        apiService.getCompanyRides("Bearer " + authToken).enqueue(new Callback<CompanyRidesListResponse>() {
            @Override
            public void onResponse(Call<CompanyRidesListResponse> call, Response<CompanyRidesListResponse> response) {
                if (load != requestsLoad) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CompanyRideResponse> rides = response.body().getData().getRides();
                    for (CompanyRideResponse ride : rides) {
                        // Only requested, accepted and in-progress rides are listed here. Other
                        // statuses are skipped, whatever their date.
                        if ("requested".equals(ride.getStatus()) || "accepted".equals(ride.getStatus()) || "in_progress".equals(ride.getStatus())) {
                            addRideToList(ride);
                        }
                    }
                }
                updateRequestsUI(); // Final update
            }

            @Override
            public void onFailure(Call<CompanyRidesListResponse> call, Throwable t) {
                if (load != requestsLoad) return;
                Log.e("Corporate", "Failed to load active rides: " + t.getMessage());
                updateRequestsUI(); // Update with whatever we have
            }
        });
    }

    /**
     * Each open group yields at most one row through addRouteToList, and the view is refreshed
     * once after parsing, whether parsing succeeded or not.
     */
    private void loadAvailableRequests() {
        final int load = requestsLoad;
        // Load available ride groups
        apiService.getAvailableRideGroups("Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (load != requestsLoad) return;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String jsonStr = response.body().string();
                        JSONObject json = new JSONObject(jsonStr);

                        if (json.getBoolean("success")) {
                            JSONArray groups = json.getJSONArray("data");
                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject group = groups.getJSONObject(i);
                                addRouteToList(group);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("Corporate", "Failed to parse available ride groups: " + e.getMessage());
                    }
                }
                updateRequestsUI();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (load != requestsLoad) return;
                Log.e("Corporate", "API call failed (Available Routes): " + t.getMessage());
                updateRequestsUI();
            }
        });
    }

    /**
     * Builds a marketplace row from a group. The row id is the id of the group's first assignment,
     * which the enroll action later parses back to an int. A missing company object or assignments
     * array throws, which ends the caller's loop; rows added before it stay.
     */
    private void addRouteToList(JSONObject group) throws JSONException {
        String companyName = group.getJSONObject("company").optString("name", "Unknown Company");
        String groupName = group.optString("group_name", "Unknown Route");
        // A fixed label stands in the fare column because groups carry no price here.
        String fare = "Scheduled Route";
        String scheduledTime = group.optString("scheduled_time", "Unknown Time");

        JSONArray assignments = group.getJSONArray("assignments");
        // Groups with an empty assignments array produce no row, since there is no assignment id
        // to enroll with.
        if (assignments.length() == 0) return;

        JSONObject assignment = assignments.getJSONObject(0);
        int assignmentId = assignment.getInt("id");

        // Status marketplace_pending together with the route flag set below tells these rows apart
        // from enrolled routes, which use accepted, and from single rides, whose route flag is
        // false.
        Corporate.CorporateRequest request = new Corporate.CorporateRequest(
                String.valueOf(assignmentId),
                companyName,
                groupName,
                "Route Enrollment",
                group.optString("pickup_address", "Pick-up"),
                group.optString("destination_address", "Destination"),
                fare,
                scheduledTime,
                "marketplace_pending"
        );

        request.setRoute(true);
        corporateRequests.add(request);
    }

    /**
     * Builds a row for a route the driver is assigned to, with status accepted and the route flag
     * set.
     */
    private void addEnrolledRouteToList(JSONObject assignment) throws JSONException {
        String companyName = assignment.getJSONObject("company").optString("name", "Unknown Company");
        String groupName = assignment.optString("group_name", "Unknown Route");
        String fare = "Contracted Route";
        // Try to extract just the time if it's an ISO date, otherwise use as is
        String timeRaw = assignment.optString("scheduled_time", "");
        String scheduledTime = "Unknown Time";

        // Keeps only hours and minutes when the value has a T: text after the T starting 08:30:00
        // gives 08:30. If the part after the T is shorter than five characters, substring throws
        // and the raw value is shown; a value ending in T splits into one part and stays Unknown
        // Time. Values without a T are shown unchanged.
        if (timeRaw != null && timeRaw.contains("T")) {
            try {
                // Extract "HH:mm" from the time part
                String[] parts = timeRaw.split("T");
                if (parts.length > 1) {
                    scheduledTime = parts[1].substring(0, 5);
                }
            } catch (Exception e) {
                scheduledTime = timeRaw;
            }
        } else {
            scheduledTime = timeRaw;
        }

        // The id prefers assignment_id, then id, and is 0 when neither key is present, because
        // optInt defaults to 0.
        Corporate.CorporateRequest request = new Corporate.CorporateRequest(
                String.valueOf(assignment.optInt("assignment_id", assignment.optInt("id"))), // Assignment ID
                companyName,
                groupName,
                "Enrolled Route",
                assignment.optString("pickup_address", "Pick-up"),
                assignment.optString("destination_address", "Destination"),
                fare,
                scheduledTime,
                "accepted"
        );
        request.setRoute(true);
        corporateRequests.add(request);
    }

    /**
     * Turns an API ride into a non-route row, with placeholders for a missing company or employee
     * and N/A for a missing employee id. The fare is the price to two decimals, so 85 becomes ETB
     * 85.00, and the time column holds a relative age rather than a clock time.
     */
    private void addRideToList(CompanyRideResponse ride) {
        String companyName = ride.getCompany() != null ? ride.getCompany().getName() : "Unknown Company";
        String passengerName = ride.getEmployee() != null ? ride.getEmployee().getName() : "Unknown Employee";
        String employeeId = ride.getEmployee() != null && ride.getEmployee().getEmployeeId() != null ?
                ride.getEmployee().getEmployeeId() : "N/A";
        String fare = String.format(Locale.getDefault(), "ETB %.2f", ride.getPrice());
        String requestTime = formatTimeAgo(ride.getRequestedAt());

        Corporate.CorporateRequest request = new Corporate.CorporateRequest(
                String.valueOf(ride.getId()),
                companyName,
                passengerName,
                employeeId,
                ride.getPickupAddress(),
                ride.getDestinationAddress(),
                fare,
                requestTime,
                ride.getStatus()
        );
        request.setRoute(false);
        corporateRequests.add(request);
    }

    /**
     * Returns how long ago a timestamp was, using whole units that round down: 45 minutes gives 45
     * min ago, 90 gives 1 hour ago, 150 gives 2 hours ago, and 1500 gives 25 hours and so 1 day
     * ago. Null, empty or unparseable text gives Just now, and so does a future time, because a
     * negative difference is fewer than one minute.
     */
    private String formatTimeAgo(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) {
            return "Just now";
        }

        try {
            // The text is read in the device's default zone, and parse(String) reads from the
            // start without requiring the whole text to be used.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = inputFormat.parse(dateTime);
            if (date == null) {
                return "Just now";
            }

            long diff = System.currentTimeMillis() - date.getTime();
            long minutes = diff / (60 * 1000);

            if (minutes < 1) return "Just now";
            if (minutes < 60) return minutes + " min ago";
            long hours = minutes / 60;
            if (hours < 24) return hours + " hour" + (hours > 1 ? "s" : "") + " ago";
            long days = hours / 24;
            return days + " day" + (days > 1 ? "s" : "") + " ago";
        } catch (Exception e) {
            Log.e("Corporate", "Error parsing date: " + e.getMessage());
            return "Just now";
        }
    }

    /**
     * Called when a load finishes, or at once when offline, to show either the list or the
     * empty-state layout depending on whether any rows were collected.
     */
    private void updateRequestsUI() {
        if (corporateRequests.isEmpty()) {
            emptyStateLayout.setVisibility(View.VISIBLE);
            corporateRequestsRecyclerView.setVisibility(View.GONE);
        } else {
            emptyStateLayout.setVisibility(View.GONE);
            corporateRequestsRecyclerView.setVisibility(View.VISIBLE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Flips and saves the mode, then redraws the toggle and reloads. apply updates the in-memory
     * preferences at once, so loadCorporateModeStatus re-reading them sees the new value before
     * loadCorporateData branches on it.
     */
    private void toggleCorporateMode() {
        isCorporateModeActive = !isCorporateModeActive;

        SharedPreferences prefs = getSharedPreferences("corporate", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_corporate_mode_active", isCorporateModeActive);
        editor.apply();

        loadCorporateModeStatus();
        loadCorporateData();

        if (isCorporateModeActive) {
            Toast.makeText(this, "You are now ONLINE for corporate rides", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "You are now OFFLINE for corporate rides", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Dispatches adapter actions by name; an unknown name does nothing. Enroll and withdraw parse
     * the id as an int, which works for route rows because their ids come from String.valueOf of
     * an int.
     */
    private void onRequestAction(String requestId, String action) {
        if ("start".equals(action)) {
            startCompanyRide(requestId);
        } else if ("complete".equals(action)) {
            completeCompanyRide(requestId);
        } else if ("cancel".equals(action)) {
            cancelCompanyRide(requestId);
        } else if ("accept".equals(action)) {
            acceptCompanyRide(requestId);
        } else if ("enroll".equals(action)) {
            // Enroll in company route
            enrollInRoute(Integer.parseInt(requestId));
        } else if ("withdraw".equals(action)) {
            withdrawFromRoute(Integer.parseInt(requestId));
        }
    }

    /**
     * A success reloads the screen. A 409 status is reported as a clash with another route at the
     * same time, and other statuses and network failures only show a message, leaving the list as
     * it is.
     */
    private void enrollInRoute(int assignmentId) {
        apiService.acceptRideGroupAssignment(assignmentId, "Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(CompanyRides.this, "Enrolled in company route successfully!", Toast.LENGTH_LONG).show();
                    loadCorporateData();
                } else if (response.code() == 409) {
                    Toast.makeText(CompanyRides.this,
                            "Time Conflict: You are already assigned to another route during this time.",
                            Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(CompanyRides.this, "Enrollment failed. Please try again.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(CompanyRides.this, "Network error during enrollment", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only a success reloads; an error status or a network failure shows a short message and
     * leaves the list unchanged.
     */
    private void withdrawFromRoute(int assignmentId) {
        apiService.withdrawRideGroupAssignment(assignmentId, "Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(CompanyRides.this, "Withdrawn from route.", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    Toast.makeText(CompanyRides.this, "Withdrawal failed.", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(CompanyRides.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On success, loadCorporateData refreshes the stats and bumps the load counter, which drops
     * any list reply still in flight.
     */
    private void acceptCompanyRide(String rideId) {
        Call<ResponseBody> call = apiService.acceptCompanyRide(rideId, "Bearer " + authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(CompanyRides.this, "Corporate ride accepted!", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        // An error status shows the body's message field. A null error body
                        // becomes the text Unknown error, which is not JSON, so the catch shows
                        // the generic message instead.
                        String errorJson = response.errorBody() != null ?
                                response.errorBody().string() : "Unknown error";
                        JSONObject errorObj = new JSONObject(errorJson);
                        String message = errorObj.optString("message", "Failed to accept ride");
                        Toast.makeText(CompanyRides.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(CompanyRides.this, "Failed to accept ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Accept ride failed: " + t.getMessage());
                Toast.makeText(CompanyRides.this, "Failed to accept ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Same reply handling as acceptCompanyRide: reload on success, the server's message or a
     * generic one on an error status, a log line and a message on network failure.
     */
    private void startCompanyRide(String rideId) {
        Call<ResponseBody> call = apiService.startCompanyRide(rideId, "Bearer " + authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(CompanyRides.this, "Company ride started", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        String errorJson = response.errorBody() != null ?
                                response.errorBody().string() : "Unknown error";
                        JSONObject errorObj = new JSONObject(errorJson);
                        String message = errorObj.optString("message", "Failed to start ride");
                        Toast.makeText(CompanyRides.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(CompanyRides.this, "Failed to start ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Start ride failed: " + t.getMessage());
                Toast.makeText(CompanyRides.this, "Failed to start ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Follows the accept and start pattern. A successful completion reloads stats, which can raise
     * today's earnings once the ride's status reads completed.
     */
    private void completeCompanyRide(String rideId) {
        Call<ResponseBody> call = apiService.completeCompanyRide(rideId, "Bearer " + authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(CompanyRides.this, "Company ride completed", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        String errorJson = response.errorBody() != null ?
                                response.errorBody().string() : "Unknown error";
                        JSONObject errorObj = new JSONObject(errorJson);
                        String message = errorObj.optString("message", "Failed to complete ride");
                        Toast.makeText(CompanyRides.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(CompanyRides.this, "Failed to complete ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Complete ride failed: " + t.getMessage());
                Toast.makeText(CompanyRides.this, "Failed to complete ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Shows the agreement layout in a dialog. Both buttons only dismiss it, and nothing is sent or
     * saved.
     */
    private void showAgreementDialog(String requestId) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_corporate_agreement, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.ModernDialogTheme)
                .setView(dialogView)
                .create();

        MaterialButton btnAgree = dialogView.findViewById(R.id.btnAgree);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancel);

        btnAgree.setOnClickListener(v -> {
            dialog.dismiss();
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Follows the same pattern as the other ride actions, with cancel texts; a success reloads
     * both stats and list.
     */
    private void cancelCompanyRide(String rideId) {
        Call<ResponseBody> call = apiService.cancelCompanyRide(rideId, "Bearer " + authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(CompanyRides.this, "Company ride cancelled", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        String errorJson = response.errorBody() != null ?
                                response.errorBody().string() : "Unknown error";
                        JSONObject errorObj = new JSONObject(errorJson);
                        String message = errorObj.optString("message", "Failed to cancel ride");
                        Toast.makeText(CompanyRides.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(CompanyRides.this, "Failed to cancel ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Cancel ride failed: " + t.getMessage());
                Toast.makeText(CompanyRides.this, "Failed to cancel ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Holder for one list row: nine strings fixed at construction plus a route flag that defaults
     * to false and is the only field that can change.
     */
    public static class CorporateRequest {
        private String id;
        private String companyName;
        private String passengerName;
        private String employeeId;
        private String pickupAddress;
        private String dropoffAddress;
        private String estimatedFare;
        private String requestTime;
        private String status;
        /**
         * Set after construction by the builders: true for group and enrolled-route rows, false
         * for single rides.
         */
        private boolean isRoute = false;

        public CorporateRequest(String id, String companyName, String passengerName,
                                String employeeId, String pickupAddress, String dropoffAddress,
                                String estimatedFare, String requestTime, String status) {
            this.id = id;
            this.companyName = companyName;
            this.passengerName = passengerName;
            this.employeeId = employeeId;
            this.pickupAddress = pickupAddress;
            this.dropoffAddress = dropoffAddress;
            this.estimatedFare = estimatedFare;
            this.requestTime = requestTime;
            this.status = status;
        }

        public String getId() {
            return id;
        }

        public String getCompanyName() {
            return companyName;
        }

        public String getPassengerName() {
            return passengerName;
        }

        public String getEmployeeId() {
            return employeeId;
        }

        public String getPickupAddress() {
            return pickupAddress;
        }

        public String getDropoffAddress() {
            return dropoffAddress;
        }

        public String getEstimatedFare() {
            return estimatedFare;
        }

        public String getRequestTime() {
            return requestTime;
        }

        public String getStatus() {
            return status;
        }

        public boolean isRoute() {
            return isRoute;
        }

        public void setRoute(boolean route) {
            isRoute = route;
        }
    }
}
