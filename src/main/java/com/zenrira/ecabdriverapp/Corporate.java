/*
 * Shows a driver's corporate work on one screen: today's company-ride numbers, a reliability
 * score, and a list that holds either open route groups or the driver's enrolled routes plus
 * active company rides. onCreate looks up the views, reads the auth token and the saved
 * corporate-mode flag, then loadCorporateData starts the stats calls and a list load. The selected
 * tab decides which loader fills the shared corporateRequests list, which the adapter displays.
 * Each list load bumps requestsLoad, so replies from an earlier load are dropped. Row actions from
 * the adapter go through onRequestAction to API calls, and a successful action reloads stats and
 * list.
 */
package com.zenrira.ecabdriverapp;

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
import com.zenrira.ecabdriverapp.Model.CompanyRideResponse;
import com.zenrira.ecabdriverapp.Model.CompanyRidesListResponse;
import com.zenrira.ecabdriverapp.Model.DriverStatsResponse;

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

public class Corporate extends AppCompatActivity {

    private TextView companyName, todayRides, todayEarnings, requestsCount, reliabilityScore;
    private ImageView refreshButton;
    private MaterialButton toggleCorporateMode, viewReports;
    private RecyclerView corporateRequestsRecyclerView;
    private LinearLayout emptyStateLayout;
    private TabLayout corporateTabLayout;
    private CorporateRequestsAdapter adapter;
    /**
     * The adapter is built with this same list instance, and the loaders only clear it and add to
     * it before calling notifyDataSetChanged, so the adapter's view of the rows stays in step.
     */
    private List<CorporateRequest> corporateRequests = new ArrayList<>();
    /**
     * The initial true is replaced in onCreate by the stored flag, which defaults to false when
     * nothing has been saved yet.
     */
    private boolean isCorporateModeActive = true;
    private ApiService apiService;
    /**
     * Read once in initializeViews from the "auth" preferences, falling back to an empty string;
     * every API call sends it as "Bearer " + token.
     */
    private String authToken;
    /** Counts list loads; a reply from an older load than this one adds no rows. */
    private int requestsLoad;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_corporate);
        // With edge-to-edge drawing the root view would sit under the status and navigation bars,
        // so their insets are applied as padding on the root.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        // The steps after this depend on it: it assigns the views, the adapter, apiService and
        // authToken that the listeners, the mode button and the first load all use.
        initializeViews();
        setupClickListeners();
        setupTabLayout();
        loadCorporateModeStatus();
        // Initial load; the list side reads the tab position that the TabLayout reports at this
        // point.
        loadCorporateData();
    }

    private void initializeViews() {
        companyName = findViewById(R.id.companyName);
        todayRides = findViewById(R.id.todayRides);
        todayEarnings = findViewById(R.id.todayEarnings);
        requestsCount = findViewById(R.id.requestsCount);
        reliabilityScore = findViewById(R.id.reliabilityScore);
        refreshButton = findViewById(R.id.refreshButton);
        toggleCorporateMode = findViewById(R.id.toggleCorporateMode);
        viewReports = findViewById(R.id.viewReports);
        corporateRequestsRecyclerView = findViewById(R.id.corporateRequestsRecyclerView);
        emptyStateLayout = findViewById(R.id.emptyStateLayout);
        corporateTabLayout = findViewById(R.id.corporateTabLayout);

        // Row buttons in the adapter report back through onRequestAction with the row id and an
        // action string.
        adapter = new CorporateRequestsAdapter(corporateRequests, this::onRequestAction);
        corporateRequestsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        corporateRequestsRecyclerView.setAdapter(adapter);

        apiService = ApiClient.getApiService();
        SharedPreferences preferences = getSharedPreferences("auth", MODE_PRIVATE);
        authToken = preferences.getString("token", "");
    }

    private void setupTabLayout() {
        // Selecting a tab, or tapping the tab that is already selected, starts a fresh list load
        // for that tab; only the list reloads, not the stats.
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
     * The button label and colour show the action a press would take: red "Disable" while the mode
     * is on, green "Enable" while it is off.
     */
    private void loadCorporateModeStatus() {
        SharedPreferences preferences = getSharedPreferences("corporate", MODE_PRIVATE);
        isCorporateModeActive = preferences.getBoolean("is_corporate_mode_active", false);
        if (isCorporateModeActive) {
            toggleCorporateMode.setText("Disable Corporate Mode");
            toggleCorporateMode.setBackgroundColor(getResources().getColor(R.color.error_red));
        } else {
            toggleCorporateMode.setText("Enable Corporate Mode");
            toggleCorporateMode.setBackgroundColor(getResources().getColor(R.color.success_green));
        }
    }

    private void setupClickListeners() {
        // Reloads both the stats and the list for the current tab.
        refreshButton.setOnClickListener(v -> {
            loadCorporateData();
            Toast.makeText(this, "Refreshing...", Toast.LENGTH_SHORT).show();
        });

        toggleCorporateMode.setOnClickListener(v -> toggleCorporateMode());

        viewReports.setOnClickListener(v ->
                Toast.makeText(this, "Monthly reports feature coming soon!", Toast.LENGTH_SHORT).show()
        );
    }

    /**
     * Both loaders start asynchronous calls, so the stats and the list can arrive in either order.
     */
    private void loadCorporateData() {
        loadCorporateStats();
        loadCorporateRequests();
    }

    /**
     * Fetches the driver's company rides to work out today's count, today's earnings and the
     * current company, then separately fetches the reliability score.
     */
    private void loadCorporateStats() {
        apiService.getCompanyRides("Bearer " + authToken).enqueue(new Callback<CompanyRidesListResponse>() {
            @Override
            public void onResponse(Call<CompanyRidesListResponse> call, Response<CompanyRidesListResponse> response) {
                // Any failed or unsuccessful reply resets the three labels to zero values rather
                // than leaving older figures on screen.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CompanyRideResponse> rides = response.body().getData().getRides();

                    int todayCount = 0;
                    double todayEarningsValue = 0.0;
                    String currentCompany = "No Active Company";

                    // "Today" is the device's date in yyyy-MM-dd form, and a ride counts when its
                    // requestedAt text starts with that string; no time-zone conversion is applied
                    // to requestedAt.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                    String today = sdf.format(new Date());

                    for (CompanyRideResponse ride : rides) {
                        if (ride.getRequestedAt() != null && ride.getRequestedAt().startsWith(today)) {
                            // Every ride requested today counts, whatever its status, but only
                            // completed ones add to earnings: three rides today with one completed
                            // at 150.0 give "3" and "ETB 150.00".
                            todayCount++;
                            if ("completed".equals(ride.getStatus())) {
                                todayEarningsValue += ride.getPrice();
                            }
                        }

                        // Not limited to today: the last accepted or in-progress ride in list
                        // order that has a company decides the name shown.
                        if (("accepted".equals(ride.getStatus()) || "in_progress".equals(ride.getStatus())) && ride.getCompany() != null) {
                            currentCompany = ride.getCompany().getName();
                        }
                    }

                    todayRides.setText(String.valueOf(todayCount));
                    // Formatted with the default locale, so the decimal separator follows the
                    // device settings.
                    todayEarnings.setText(String.format(Locale.getDefault(), "ETB %.2f", todayEarningsValue));
                    companyName.setText(currentCompany);
                } else {
                    todayRides.setText("0");
                    todayEarnings.setText("ETB 0.00");
                    companyName.setText("No Active Company");
                }
            }

            @Override
            public void onFailure(Call<CompanyRidesListResponse> call, Throwable t) {
                Log.e("Corporate", "Failed to load stats: " + t.getMessage());
                todayRides.setText("0");
                todayEarnings.setText("ETB 0.00");
                companyName.setText("No Active Company");
            }
        });

        // On a failed or empty reply the score label keeps whatever it showed before; a score of
        // 87.6 is shown as "88%".
        apiService.getDriverStats("Bearer " + authToken).enqueue(new Callback<DriverStatsResponse>() {
            @Override
            public void onResponse(Call<DriverStatsResponse> call, Response<DriverStatsResponse> response) {
                if (response.isSuccessful() && response.body() != null && response.body().data != null) {
                    double score = response.body().data.reliabilityScore;
                    reliabilityScore.setText(String.format(Locale.getDefault(), "%.0f%%", score));
                }
            }

            @Override
            public void onFailure(Call<DriverStatsResponse> call, Throwable t) {
            }
        });
    }

    private void loadCorporateRequests() {
        // Bumped before clearing, so any callback still in flight from an earlier load sees a
        // different number and adds nothing to the new list.
        requestsLoad++;
        // Empties the visible list at once; the count and the empty-state view change only when
        // updateRequestsUI runs in a callback.
        corporateRequests.clear();
        adapter.notifyDataSetChanged();

        int selectedTab = corporateTabLayout.getSelectedTabPosition();

        // Position 0 loads open route groups; any other position, including -1 when no tab is
        // selected, loads enrolled routes followed by active rides.
        if (selectedTab == 0) {
            // Tab 0: Available Enrollments (Marketplace)
            loadAvailableRequests();
        } else {
            // Tab 1: Enrolled Routes ("My Routes")
            loadEnrolledAndActiveRides();
        }
    }

    /**
     * First step of the "My Routes" chain: enrolled route assignments are added first, then
     * loadTodayActiveRides appends active company rides and refreshes the UI.
     */
    private void loadEnrolledAndActiveRides() {
        // Captures the load number this call belongs to, checked in both callbacks.
        final int load = requestsLoad;
        apiService.getMyRideGroupAssignments("Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (load != requestsLoad) return;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // The raw body can be read only once, so it is parsed by hand with
                        // org.json here.
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        // A missing "success" or "data" key throws and is caught below; rows added
                        // before an exception stay in the list.
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            JSONArray assignments = jsonObject.getJSONArray("data");
                            for (int i = 0; i < assignments.length(); i++) {
                                JSONObject assignment = assignments.getJSONObject(i);
                                addEnrolledRouteToList(assignment);
                            }
                        }
                    } catch (Exception e) {
                        // Parse errors are only logged; the chain still goes on to the active
                        // rides so the tab gets its UI refresh.
                        Log.e("Corporate", "Failed to parse enrolled routes: " + e.getMessage());
                    }
                }
                // Then fetch the accepted and in-progress company rides
                loadTodayActiveRides();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (load != requestsLoad) return;
                Log.e("Corporate", "Failed to load enrolled routes (My Routes): " + t.getMessage());
                // A network failure here also continues the chain, so active rides can still show
                // without the enrolled routes.
                loadTodayActiveRides();
            }
        });
    }

    private void loadTodayActiveRides() {
        // Normally equal to the number captured in the previous step, since this is called only
        // from callbacks that passed the same check.
        final int load = requestsLoad;
        apiService.getCompanyRides("Bearer " + authToken).enqueue(new Callback<CompanyRidesListResponse>() {
            @Override
            public void onResponse(Call<CompanyRidesListResponse> call, Response<CompanyRidesListResponse> response) {
                if (load != requestsLoad) return;
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {
                    List<CompanyRideResponse> rides = response.body().getData().getRides();
                    for (CompanyRideResponse ride : rides) {
                        // Only accepted and in-progress rides are listed, with no date filter;
                        // other statuses are left out.
                        if ("accepted".equals(ride.getStatus()) || "in_progress".equals(ride.getStatus())) {
                            addRideToList(ride);
                        }
                    }
                }
                // Runs on every path, including an empty or unsuccessful reply, so the count and
                // empty state always match the list.
                updateRequestsUI();
            }

            @Override
            public void onFailure(Call<CompanyRidesListResponse> call, Throwable t) {
                if (load != requestsLoad) return;
                Log.e("Corporate", "Failed to load active rides: " + t.getMessage());
                updateRequestsUI();
            }
        });
    }

    /**
     * Fills the marketplace tab with open route groups, one row per group that has at least one
     * assignment.
     */
    private void loadAvailableRequests() {
        final int load = requestsLoad;
        apiService.getAvailableRideGroups("Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (load != requestsLoad) return;
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);
                        boolean success = jsonObject.getBoolean("success");
                        if (success) {
                            JSONArray groups = jsonObject.getJSONArray("data");
                            for (int i = 0; i < groups.length(); i++) {
                                JSONObject group = groups.getJSONObject(i);
                                // An exception from one group ends the loop, and groups after it
                                // are not added.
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
     * Requires "company" and "assignments" keys, since getJSONObject and getJSONArray throw when
     * they are missing; name, route and address fields fall back to placeholder text.
     */
    private void addRouteToList(JSONObject group) throws JSONException {
        JSONObject company = group.getJSONObject("company");
        String companyNameStr = company.optString("name", "Unknown Company");
        String routeName = group.optString("group_name", "Unknown Route");
        String passengerInfo = "Route Enrollment";
        String estimatedFare = "Scheduled Route";
        String scheduledTime = group.optString("scheduled_time", "Unknown Time");
        
        JSONArray assignments = group.getJSONArray("assignments");
        // A group with no assignments has no id to enroll with, so it gets no row.
        if (assignments.length() == 0) return;
        
        // The row id is the first assignment's id; "enroll" later parses it back to an int for
        // acceptRideGroupAssignment.
        int assignmentId = assignments.getJSONObject(0).getInt("id");

        CorporateRequest request = new CorporateRequest(
                String.valueOf(assignmentId),
                companyNameStr,
                routeName,
                passengerInfo,
                group.optString("pickup_address", "Pick-up"),
                group.optString("destination_address", "Destination"),
                estimatedFare,
                scheduledTime,
                "marketplace_pending"
        );
        request.setRoute(true);
        corporateRequests.add(request);
    }

    /**
     * Builds a "My Routes" row from one assignment, shortening an ISO-style scheduled time to
     * HH:mm.
     */
    private void addEnrolledRouteToList(JSONObject assignment) throws JSONException {
        JSONObject company = assignment.getJSONObject("company");
        String companyNameStr = company.optString("name", "Unknown Company");
        String routeName = assignment.optString("group_name", "Unknown Route");
        String passengerInfo = "Enrolled Route";
        String estimatedFare = "Contracted Route";

        String rawTime = assignment.optString("scheduled_time", "");
        String scheduledTimeDisplay = "Unknown Time";
        // "T08:30:00" splits into an empty piece and "08:30:00", whose first five characters
        // "08:30" are shown; text without a T, including the empty default, is shown unchanged.
        if (rawTime != null && rawTime.contains("T")) {
            try {
                String[] parts = rawTime.split("T");
                // Text ending in T splits into a single piece because split drops the trailing
                // empty one, so the display stays "Unknown Time".
                if (parts.length > 1) {
                    scheduledTimeDisplay = parts[1].substring(0, 5);
                }
            } catch (Exception e) {
                // A time part shorter than five characters makes substring throw, and the raw text
                // is shown instead.
                scheduledTimeDisplay = rawTime;
            }
        } else {
            scheduledTimeDisplay = rawTime;
        }

        CorporateRequest request = new CorporateRequest(
                String.valueOf(assignment.optInt("assignment_id", assignment.optInt("id"))),
                companyNameStr,
                routeName,
                passengerInfo,
                assignment.optString("pickup_address", "Pick-up"),
                assignment.optString("destination_address", "Destination"),
                estimatedFare,
                scheduledTimeDisplay,
                "accepted"
        );
        request.setRoute(true);
        corporateRequests.add(request);
    }


    /**
     * Builds a row for a company ride, using placeholders when the company or employee is missing.
     */
    private void addRideToList(CompanyRideResponse ride) {
        String companyNameStr = ride.getCompany() != null ? ride.getCompany().getName() : "Unknown Company";
        String passengerName = ride.getEmployee() != null ? ride.getEmployee().getName() : "Unknown Employee";
        String employeeId = ride.getEmployee() != null && ride.getEmployee().getEmployeeId() != null ? ride.getEmployee().getEmployeeId() : "N/A";
        String estimatedFare = String.format(Locale.getDefault(), "ETB %.2f", ride.getPrice());
        // Ride rows show a relative time where route rows show a scheduled time.
        String requestTime = formatTimeAgo(ride.getRequestedAt());

        CorporateRequest request = new CorporateRequest(
                String.valueOf(ride.getId()),
                companyNameStr,
                passengerName,
                employeeId,
                ride.getPickupAddress(),
                ride.getDestinationAddress(),
                estimatedFare,
                requestTime,
                ride.getStatus()
        );
        request.setRoute(false);
        corporateRequests.add(request);
    }

    /**
     * Parses the leading yyyy-MM-dd'T'HH:mm:ss part of the text in the default time zone; text
     * after the seconds is not read by parse.
     */
    private String formatTimeAgo(String dateTime) {
        if (dateTime == null || dateTime.isEmpty()) return "Just now";

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
            Date date = sdf.parse(dateTime);
            if (date != null) {
                long diff = System.currentTimeMillis() - date.getTime();
                // Integer division rounds down: 90 minutes gives 1 hour and "1 hour ago", and 50
                // hours gives 2 days and "2 days ago".
                long minutes = diff / (60 * 1000);
                // A timestamp in the future gives a negative difference, which also shows "Just
                // now".
                if (minutes < 1) return "Just now";
                if (minutes < 60) return minutes + " min ago";
                long hours = minutes / 60;
                if (hours < 24) return hours + " hour" + (hours > 1 ? "s" : "") + " ago";
                long days = hours / 24;
                return days + " day" + (days > 1 ? "s" : "") + " ago";
            }
        } catch (Exception e) {
            Log.e("Corporate", "Error parsing date: " + e.getMessage());
        }
        // Reached when parsing fails or returns null, so unreadable times show "Just now" and do
        // not break the row.
        return "Just now";
    }

    /**
     * Final step of every list load: updates the count label, swaps the list and empty-state
     * views, and redraws the rows.
     */
    private void updateRequestsUI() {
        // The label is not made singular, so one row shows "1 requests".
        requestsCount.setText(corporateRequests.size() + " requests");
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
     * Flips the flag, saves it in the "corporate" preferences that loadCorporateModeStatus reads,
     * and restyles the button the same way that method does.
     */
    private void toggleCorporateMode() {
        isCorporateModeActive = !isCorporateModeActive;

        SharedPreferences prefs = getSharedPreferences("corporate", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_corporate_mode_active", isCorporateModeActive);
        // apply writes in the background; the new in-memory value is used at once.
        editor.apply();

        if (isCorporateModeActive) {
            toggleCorporateMode.setText("Disable Corporate Mode");
            toggleCorporateMode.setBackgroundColor(getResources().getColor(R.color.error_red));
            Toast.makeText(this, "Corporate mode enabled", Toast.LENGTH_SHORT).show();
        } else {
            toggleCorporateMode.setText("Enable Corporate Mode");
            toggleCorporateMode.setBackgroundColor(getResources().getColor(R.color.success_green));
            Toast.makeText(this, "Corporate mode disabled", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sends adapter actions to the matching call; any action string not listed here does nothing.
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
            // Enrolling first asks the driver to accept the agreement dialog; the network call
            // happens only after "Agree".
            showAgreementDialog(requestId);
        } else if ("withdraw".equals(action)) {
            // Route row ids are decimal ints from String.valueOf, so they parse back for the
            // assignment endpoint.
            withdrawFromRoute(Integer.parseInt(requestId));
        }
    }

    /**
     * Enrolls in a route group assignment; on success it reloads stats and list so the group can
     * move between tabs.
     */
    private void enrollInRoute(int assignmentId) {
        apiService.acceptRideGroupAssignment(assignmentId, "Bearer " + authToken)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(Corporate.this, "Enrolled in company route successfully!", Toast.LENGTH_LONG).show();
                            loadCorporateData();
                        } else if (response.code() == 409) {
                            Toast.makeText(Corporate.this, "Time Conflict: You are already assigned to another route during this time.", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(Corporate.this, "Enrollment failed. Please try again.", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(Corporate.this, "Network error during enrollment", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Withdraws from an enrolled assignment and, on success, reloads stats and list.
     */
    private void withdrawFromRoute(int assignmentId) {
        apiService.withdrawRideGroupAssignment(assignmentId, "Bearer " + authToken)
                .enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        if (response.isSuccessful()) {
                            Toast.makeText(Corporate.this, "Withdrawn from route.", Toast.LENGTH_SHORT).show();
                            loadCorporateData();
                        } else {
                            Toast.makeText(Corporate.this, "Withdrawal failed.", Toast.LENGTH_SHORT).show();
                        }
                    }
                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        Toast.makeText(Corporate.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Accepts a company ride; an error reply's JSON "message" field is shown when there is one.
     */
    private void acceptCompanyRide(String rideId) {
        apiService.acceptCompanyRide(rideId, "Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(Corporate.this, "Corporate ride accepted!", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        // When there is no error body the placeholder text is not JSON, so the
                        // JSONObject constructor throws and the generic message in the catch is
                        // shown.
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                        JSONObject jsonError = new JSONObject(errorMsg);
                        String message = jsonError.optString("message", "Failed to accept ride");
                        Toast.makeText(Corporate.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(Corporate.this, "Failed to accept ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Accept ride failed: " + t.getMessage());
                Toast.makeText(Corporate.this, "Failed to accept ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Starts an accepted company ride; success reloads everything, and errors follow the same
     * message lookup as accepting.
     */
    private void startCompanyRide(String rideId) {
        apiService.startCompanyRide(rideId, "Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(Corporate.this, "Company ride started", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                        JSONObject jsonError = new JSONObject(errorMsg);
                        String message = jsonError.optString("message", "Failed to start ride");
                        Toast.makeText(Corporate.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(Corporate.this, "Failed to start ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Start ride failed: " + t.getMessage());
                Toast.makeText(Corporate.this, "Failed to start ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Completes a ride; after the reload a completed ride drops out of the active list and, if
     * requested today, adds to today's earnings.
     */
    private void completeCompanyRide(String rideId) {
        apiService.completeCompanyRide(rideId, "Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(Corporate.this, "Company ride completed", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                        JSONObject jsonError = new JSONObject(errorMsg);
                        String message = jsonError.optString("message", "Failed to complete ride");
                        Toast.makeText(Corporate.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(Corporate.this, "Failed to complete ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Complete ride failed: " + t.getMessage());
                Toast.makeText(Corporate.this, "Failed to complete ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Inflated with no parent, so the dialog's own view settings set the layout.
     */
    private void showAgreementDialog(String assignmentId) {
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_corporate_agreement, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.ModernDialogTheme)
                .setView(dialogView)
                .create();

        MaterialButton btnAgree = dialogView.findViewById(R.id.btnAgree);
        MaterialButton btnCancel = dialogView.findViewById(R.id.btnCancel);

        // Dismisses before enrolling so the dialog closes while the network call runs; cancel only
        // dismisses.
        btnAgree.setOnClickListener(v -> {
            dialog.dismiss();
            enrollInRoute(Integer.parseInt(assignmentId));
        });

        btnCancel.setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    /**
     * Cancels a company ride with the same success reload and error-message handling as the other
     * ride actions.
     */
    private void cancelCompanyRide(String rideId) {
        apiService.cancelCompanyRide(rideId, "Bearer " + authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    Toast.makeText(Corporate.this, "Company ride cancelled", Toast.LENGTH_SHORT).show();
                    loadCorporateData();
                } else {
                    try {
                        String errorMsg = response.errorBody() != null ? response.errorBody().string() : "Unknown error";
                        JSONObject jsonError = new JSONObject(errorMsg);
                        String message = jsonError.optString("message", "Failed to cancel ride");
                        Toast.makeText(Corporate.this, message, Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Toast.makeText(Corporate.this, "Failed to cancel ride", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e("Corporate", "Cancel ride failed: " + t.getMessage());
                Toast.makeText(Corporate.this, "Failed to cancel ride", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * A list row shared by route rows and ride rows, whose text fields mean different things per
     * kind: for routes the passenger slot holds the group name and the fare slot a fixed label.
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
        /**
         * One of "marketplace_pending" for open groups, "accepted" for enrolled routes, or the
         * server's status for ride rows.
         */
        private String status;
        /**
         * Set after construction by every builder: true for both kinds of route row, false for
         * company rides.
         */
        private boolean isRoute = false;

        public CorporateRequest(String id, String companyName, String passengerName, String employeeId,
                                String pickup, String dropoff, String fare, String time, String status) {
            this.id = id;
            this.companyName = companyName;
            this.passengerName = passengerName;
            this.employeeId = employeeId;
            this.pickupAddress = pickup;
            this.dropoffAddress = dropoff;
            this.estimatedFare = fare;
            this.requestTime = time;
            this.status = status;
        }

        public String getId() { return id; }
        public String getCompanyName() { return companyName; }
        public String getPassengerName() { return passengerName; }
        public String getEmployeeId() { return employeeId; }
        public String getPickupAddress() { return pickupAddress; }
        public String getDropoffAddress() { return dropoffAddress; }
        public String getEstimatedFare() { return estimatedFare; }
        public String getRequestTime() { return requestTime; }
        public String getStatus() { return status; }
        public boolean isRoute() { return isRoute; }
        public void setRoute(boolean route) { isRoute = route; }
    }
}
