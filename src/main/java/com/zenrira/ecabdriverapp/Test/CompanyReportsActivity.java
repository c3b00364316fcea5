/*
 * Shows a driver's completed company rides with a ride count and an earnings total. onCreate wires
 * the toolbar, list and adapter, reads the token from the "auth" preferences, then loadHistory
 * fetches every company ride. It keeps only rides whose status is "completed", turns each into a
 * CorporateRequest row for the shared CompanyRideAdapter, and sums their prices. The activity owns
 * the rows list and hands the adapter that same instance, so rows are cleared and refilled in
 * place before notifyDataSetChanged. Tapping a row opens CompanyRideDetail with the ride id.
 */
package com.zenrira.ecabdriverapp.Test;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.Corporate;
import com.zenrira.ecabdriverapp.Model.CompanyRideResponse;
import com.zenrira.ecabdriverapp.Model.CompanyRidesListResponse;
import com.zenrira.ecabdriverapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyReportsActivity extends AppCompatActivity {

    private RecyclerView rvHistory;
    private View layoutEmpty;
    private TextView tvTotalRides, tvTotalEarnings;
    private CompanyRideAdapter adapter;
    /**
     * Raw completed rides, used only for the ride count and the empty check; rows holds the
     * display form of the same rides.
     */
    private List<CompanyRideResponse> historyList = new ArrayList<>();
    /**
     * Final because the adapter keeps this exact instance; assigning a new list would leave the
     * adapter showing the old one.
     */
    private final List<Corporate.CorporateRequest> rows = new ArrayList<>();
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_reports);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        toolbar.setNavigationOnClickListener(v -> onBackPressed());

        rvHistory = findViewById(R.id.rvHistory);
        layoutEmpty = findViewById(R.id.layoutEmpty);
        tvTotalRides = findViewById(R.id.tvTotalRides);
        tvTotalEarnings = findViewById(R.id.tvTotalEarnings);

        rvHistory.setLayoutManager(new LinearLayoutManager(this));

        // Completed rows reach the adapter's fallback branch, which hides both buttons, so the
        // action callback is left empty.
        adapter = new CompanyRideAdapter(rows,
                (id, action) -> {}, // No actions needed in History
                id -> {
                    // Open Ride Detail on Click
                    Intent intent = new Intent(CompanyReportsActivity.this, CompanyRideDetail.class);
                    intent.putExtra("RIDE_ID", id);
                    startActivity(intent);
                });

        rvHistory.setAdapter(adapter);

        SharedPreferences prefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
        // Defaults to an empty string, so the request is still sent, with just "Bearer " as the
        // header value.
        token = prefs.getString("token", "");

        loadHistory();
    }

    private void loadHistory() {
        ApiClient.getApiService().getCompanyRides("Bearer " + token).enqueue(new Callback<CompanyRidesListResponse>() {
            @Override
            public void onResponse(Call<CompanyRidesListResponse> call, Response<CompanyRidesListResponse> response) {
                // All three checks must pass before getData is read; a reply whose success flag is
                // false goes to the empty state.
                if (response.isSuccessful() && response.body() != null && response.body().isSuccess()) {

                    List<CompanyRideResponse> allRides = response.body().getData().getRides();
                    // Both lists are cleared before refilling so a repeated load doesn't append
                    // duplicates.
                    historyList.clear();
                    rows.clear();

                    double totalEarnings = 0.0;

                    // Keep only completed rides
                    for (CompanyRideResponse ride : allRides) {
                        // Comparing from the constant side means a ride with a null status is
                        // simply skipped.
                        if ("completed".equals(ride.getStatus())) {
                            historyList.add(ride);
                            // A null company or employee becomes an empty string; the fare is
                            // preformatted, e.g. a price of 150.5 becomes "ETB 150.50", with the
                            // decimal separator taken from the default locale.
                            rows.add(new Corporate.CorporateRequest(String.valueOf(ride.getId()),
                                    ride.getCompany() != null ? ride.getCompany().getName() : "", ride.getEmployee() != null ? ride.getEmployee().getName() : "",
                                    ride.getEmployee() != null ? ride.getEmployee().getEmployeeId() : "", ride.getPickupAddress(), ride.getDestinationAddress(),
                                    String.format(Locale.getDefault(), "ETB %.2f", ride.getPrice()), ride.getRequestedAt(), ride.getStatus()));
                            // The raw double prices are summed, e.g. 120.0 and 80.5 give 200.5,
                            // shown as "ETB 200.50".
                            totalEarnings += ride.getPrice();
                        }
                    }

                    adapter.notifyDataSetChanged();
                    // Update Stats UI
                    tvTotalRides.setText(String.valueOf(historyList.size()));
                    tvTotalEarnings.setText(String.format(Locale.getDefault(), "ETB %.2f", totalEarnings));

                    // Handle Empty State
                    if (historyList.isEmpty()) {
                        layoutEmpty.setVisibility(View.VISIBLE);
                        rvHistory.setVisibility(View.GONE);
                    } else {
                        layoutEmpty.setVisibility(View.GONE);
                        rvHistory.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Only the empty view is shown here; the list's visibility and the totals keep
                    // their earlier state.
                    layoutEmpty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<CompanyRidesListResponse> call, Throwable t) {
                layoutEmpty.setVisibility(View.VISIBLE);
                Toast.makeText(CompanyReportsActivity.this, "Failed to load reports", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
