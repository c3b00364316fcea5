/*
 * Shows the driver's ride history in a list that the driver can search and refresh. onCreateView
 * sets up the views, adapter, search box, swipe refresh and buttons, reads the saved auth token,
 * and then calls fetchRideHistory. That method calls the API asynchronously; its callback stores
 * the rides and picks the content, empty or error view. Typing in the search box reruns
 * filterRides over the cached allRides, which only narrows filteredRides and never refetches.
 * Every show*State method first calls hideAllStates, so at most one of the loading, empty, error
 * or list views is visible at a time.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.button.MaterialButton;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.MainActivity;
import com.zenrira.ecabdriverapp.Model.RideResponse;
import com.zenrira.ecabdriverapp.PromotionsActivity;
import com.zenrira.ecabdriverapp.R;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainTripsFragment extends Fragment {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout emptyContainer, errorContainer;
    private LinearLayout shimmerContainer, loadingContainer;
    private TextView tvTotalRides, tvEmptyTitle, tvEmptyMessage, tvErrorMessage;
    private EditText etSearch;
    private MaterialButton btnFilter, btnRefresh, btnRetry;

    private RideHistoryAdapter adapter;
    /**
     * Full server result. Searching never changes it, so clearing the search can restore every
     * ride.
     */
    private List<RideResponse> allRides = new ArrayList<>();
    /**
     * Rows handed to the adapter and counted in tvTotalRides. It is always a separate list from
     * allRides, so clear() in filterRides never empties the full result.
     */
    private List<RideResponse> filteredRides = new ArrayList<>();
    /**
     * Authorization header value, built once in onCreateView and sent with every history request,
     * including refreshes and retries.
     */
    private String token;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_trips, container, false);

        // Views and the adapter must exist before fetchRideHistory runs, because its loading state
        // and callbacks touch them.
        initializeViews(view);
        setupRecyclerView();
        setupSearch();
        setupRefresh();
        setupClickListeners();

        SharedPreferences prefs = requireContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
        // The stored token gets the Bearer scheme prefix so it can be passed directly as the
        // header value.
        token = "Bearer " + prefs.getString("token", "");
        fetchRideHistory();

        return view;
    }

    private void initializeViews(View view) {
        recyclerView = view.findViewById(R.id.recyclerRides);
        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        emptyContainer = view.findViewById(R.id.emptyContainer);
        errorContainer = view.findViewById(R.id.errorContainer);
        shimmerContainer = view.findViewById(R.id.shimmer_container);

        tvTotalRides = view.findViewById(R.id.tvTotalRides);
        tvEmptyTitle = view.findViewById(R.id.tvEmptyTitle);
        tvEmptyMessage = view.findViewById(R.id.tvEmptyMessage);
        tvErrorMessage = view.findViewById(R.id.tvErrorMessage);

        etSearch = view.findViewById(R.id.etSearch);
        btnFilter = view.findViewById(R.id.btnFilter);
        btnRefresh = view.findViewById(R.id.btnRefresh);
        btnRetry = view.findViewById(R.id.btnRetry);
        // Opens the promotions screen as a separate activity.
        view.findViewById(R.id.btnPromotions).setOnClickListener(v -> startActivity(new Intent(getContext(), PromotionsActivity.class)));
        MaterialButton btnStartDriving = view.findViewById(R.id.btnStartDriving);
        // The Start Driving button may be absent from the layout, hence the null check. The tap
        // switches to the map only when the host activity is MainActivity and otherwise does
        // nothing.
        if (btnStartDriving != null) {
            btnStartDriving.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToMapFragment();
                }
            });
        }
    }

    private void setupRecyclerView() {
        adapter = new RideHistoryAdapter();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
    }

    private void setupSearch() {
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters on every keystroke against the cached list, so typing makes no network
                // call.
                filterRides(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupRefresh() {
        swipeRefreshLayout.setColorSchemeResources(R.color.primary_orange);
        // A swipe reuses the same fetch as the refresh and retry buttons; both callback branches
        // stop the spinner.
        swipeRefreshLayout.setOnRefreshListener(this::fetchRideHistory);
    }

    private void setupClickListeners() {
        btnFilter.setOnClickListener(v -> showFilterDialog());
        btnRefresh.setOnClickListener(v -> fetchRideHistory());
        btnRetry.setOnClickListener(v -> fetchRideHistory());
    }

    private void fetchRideHistory() {
        showLoadingState();
        // Retrofit runs the request off the main thread and delivers onResponse or onFailure on
        // it, so the callbacks can update views directly.
        ApiClient.getApiService().getRideHistory(token).enqueue(new Callback<List<RideResponse>>() {
            @Override
            public void onResponse(Call<List<RideResponse>> call, Response<List<RideResponse>> response) {
                swipeRefreshLayout.setRefreshing(false);
                hideAllStates();
                if (shimmerContainer != null)
                    shimmerContainer.setVisibility(View.GONE);

                // A non-2xx code or a null body goes to the error view with the HTTP code. An
                // empty list counts as a success with no trips.
                if (response.isSuccessful() && response.body() != null) {
                    allRides = response.body();
                    // A copy is made so that later filtering, which clears filteredRides, cannot
                    // alter the server list.
                    filteredRides = new ArrayList<>(allRides);
                    updateTotalRidesCount();
                    adapter.setRides(filteredRides);

                    if (filteredRides.isEmpty()) {
                        showEmptyState("Quiet ride", "Start your engine to track your first trip");
                    } else {
                        showContentState();
                    }
                } else {
                    showErrorState("Failed to load trips", "Error code: " + response.code());
                }
            }

            @Override
            public void onFailure(Call<List<RideResponse>> call, Throwable t) {
                swipeRefreshLayout.setRefreshing(false);
                hideAllStates();
                if (shimmerContainer != null)
                    shimmerContainer.setVisibility(View.GONE);
                // The throwable's message is shown as-is in the error view.
                showErrorState("Connection error", t.getMessage());
            }
        });
    }

    private void filterRides(String query) {
        // An empty query restores all rides as a fresh copy, not the same list object.
        if (query.isEmpty()) {
            filteredRides = new ArrayList<>(allRides);
        } else {
            filteredRides.clear();
            for (RideResponse ride : allRides) {
                // A case-insensitive substring test runs over five text fields and skips null
                // ones; a match in any one field keeps the ride. For example, query "Air" keeps a
                // ride whose pickupAddress is "airport road", and "comp" keeps one whose status is
                // "completed".
                if ((ride.pickupAddress != null && ride.pickupAddress.toLowerCase().contains(query.toLowerCase())) ||
                        (ride.destinationAddress != null
                                && ride.destinationAddress.toLowerCase().contains(query.toLowerCase())) ||
                        (ride.origin != null && ride.origin.toLowerCase().contains(query.toLowerCase())) ||
                        (ride.destination != null && ride.destination.toLowerCase().contains(query.toLowerCase())) ||
                        (ride.status != null && ride.status.toLowerCase().contains(query.toLowerCase()))) {
                    filteredRides.add(ride);
                }
            }
        }

        adapter.setRides(filteredRides);
        updateTotalRidesCount();

        // Tells "nothing matches the search" (rides exist) apart from "no rides at all", so the
        // empty view shows the matching message.
        if (filteredRides.isEmpty() && !allRides.isEmpty()) {
            showEmptyState("No matching trips", "Try adjusting your search terms");
        } else if (filteredRides.isEmpty()) {
            showEmptyState("Quiet ride", "Start your engine to track your first trip");
        } else {
            showContentState();
        }
    }

    private void showFilterDialog() {
        // Only shows a short toast; no filter is applied.
        Toast.makeText(getContext(), "Filter options coming soon!", Toast.LENGTH_SHORT).show();
    }

    private void showLoadingState() {
        hideAllStates();
        // The shimmer placeholder is preferred; the plain loading container is used only when the
        // layout has no shimmer view.
        if (shimmerContainer != null) {
            shimmerContainer.setVisibility(View.VISIBLE);
        } else if (loadingContainer != null) {
            loadingContainer.setVisibility(View.VISIBLE);
        }
    }

    private void showEmptyState(String title, String message) {
        hideAllStates();
        if (emptyContainer != null) {
            emptyContainer.setVisibility(View.VISIBLE);
            if (tvEmptyTitle != null)
                tvEmptyTitle.setText(title);
            if (tvEmptyMessage != null)
                tvEmptyMessage.setText(message);
        }
    }

    private void showErrorState(String title, String message) {
        hideAllStates();
        if (errorContainer != null) {
            errorContainer.setVisibility(View.VISIBLE);
            if (tvErrorMessage != null)
                tvErrorMessage.setText(message);
        }
    }

    private void showContentState() {
        hideAllStates();
        if (recyclerView != null)
            recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Sets every state container to GONE. The null checks let layouts that lack one of these views
     * still work.
     */
    private void hideAllStates() {
        if (loadingContainer != null)
            loadingContainer.setVisibility(View.GONE);
        if (emptyContainer != null)
            emptyContainer.setVisibility(View.GONE);
        if (errorContainer != null)
            errorContainer.setVisibility(View.GONE);
        if (recyclerView != null)
            recyclerView.setVisibility(View.GONE);
        if (shimmerContainer != null)
            shimmerContainer.setVisibility(View.GONE);
    }

    private void updateTotalRidesCount() {
        int count = filteredRides.size();
        // Counts the filtered rows, not all rides, with a simple plural: 0 gives "0 trips", 1
        // gives "1 trip", 5 gives "5 trips".
        tvTotalRides.setText(count + " trip" + (count != 1 ? "s" : ""));
    }
}
