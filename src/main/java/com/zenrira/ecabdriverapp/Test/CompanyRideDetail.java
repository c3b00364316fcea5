/*
 * Loads one company ride by RIDE_ID with the stored token and renders it: header texts, an
 * employee list through PassengerAdapter and an aboard count. showRide rebuilds two shared views
 * of the reply, employees (every employee, bound by the adapter) and toPickUp (those without
 * is_aboard), and the primary button passes toPickUp as JSON text to CompanyPickupBottomSheet.
 * Whenever a fragment detaches from this activity's manager, loadRide runs again, so the screen
 * refreshes after the sheet goes.
 */
package com.zenrira.ecabdriverapp.Test;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.R;
import com.zenrira.ecabdriverapp.fragments.CompanyPickupBottomSheet;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * One company ride (extra "RIDE_ID"): its company, route and employees, each shown waiting or
 * aboard. The pickup sheet takes the employees still to collect, in order, and marks them aboard.
 */
public class CompanyRideDetail extends AppCompatActivity {

    private String rideId;
    private String token;
    private TextView tvCompanyName, tvStatus, tvPickup, tvDestination, tvPassengerCount;
    private MaterialButton btnPrimaryAction;
    /**
     * The adapter is built on this same list object, so showRide must clear and refill it in place
     * and then notify.
     */
    private final List<JSONObject> employees = new ArrayList<>();
    private final PassengerAdapter adapter = new PassengerAdapter(employees);
    /**
     * Replaced by each showRide; the click listener reads the field at tap time, so the sheet gets
     * the list from the latest load.
     */
    private JSONArray toPickUp = new JSONArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_ride_detail);
        rideId = getIntent().getStringExtra("RIDE_ID");
        token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", "");

        tvCompanyName = findViewById(R.id.tvCompanyName);
        tvStatus = findViewById(R.id.tvStatus);
        tvPickup = findViewById(R.id.tvPickup);
        tvDestination = findViewById(R.id.tvDestination);
        tvPassengerCount = findViewById(R.id.tvPassengerCount);
        btnPrimaryAction = findViewById(R.id.btnPrimaryAction);
        RecyclerView rvPassengers = findViewById(R.id.rvPassengers);
        rvPassengers.setLayoutManager(new LinearLayoutManager(this));
        rvPassengers.setAdapter(adapter);

        btnPrimaryAction.setOnClickListener(v -> CompanyPickupBottomSheet
                .newInstance(rideId, toPickUp.toString())
                .show(getSupportFragmentManager(), "CompanyPickupBottomSheet"));
        // When the pickup sheet closes, the ride is read again so the rows show who is aboard.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentDetached(@NonNull FragmentManager fm, @NonNull Fragment f) {
                // Fires for any fragment detaching from this manager, not only the pickup sheet;
                // skipped while the activity is finishing so no request starts as it closes.
                if (!isFinishing()) loadRide();
            }
        }, false);

        loadRide();
    }

    private void loadRide() {
        ApiClient.getApiService().getCompanyRide(rideId, "Bearer " + token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    // A non-success code or empty body is turned into an exception so it shares
                    // the "Failed to load ride" toast with malformed JSON or a missing data,
                    // company or employees key.
                    if (!response.isSuccessful() || response.body() == null) throw new JSONException("no ride");
                    // The ride object sits under the reply's data key.
                    showRide(new JSONObject(response.body().string()).getJSONObject("data"));
                } catch (Exception e) {
                    Toast.makeText(CompanyRideDetail.this, "Failed to load ride", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(CompanyRideDetail.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showRide(JSONObject ride) throws JSONException {
        String status = ride.optString("status");
        tvCompanyName.setText(ride.getJSONObject("company").optString("name"));
        tvStatus.setText(status);
        tvPickup.setText("Pickup: " + ride.optString("pickup_address"));
        tvDestination.setText("Destination: " + ride.optString("destination_address"));

        JSONArray all = ride.getJSONArray("employees");
        employees.clear();
        toPickUp = new JSONArray();
        // An employee whose is_aboard is missing or not true counts as still to pick up, kept in
        // the reply's order.
        for (int i = 0; i < all.length(); i++) {
            JSONObject employee = all.getJSONObject(i);
            employees.add(employee);
            if (!employee.optBoolean("is_aboard")) toPickUp.put(employee);
        }
        adapter.notifyDataSetChanged();
        // Example: 4 employees with 1 still waiting shows "3 / 4 aboard"; an empty list shows "0 /
        // 0 aboard".
        tvPassengerCount.setText((employees.size() - toPickUp.length()) + " / " + employees.size() + " aboard");
        boolean active = "accepted".equals(status) || "in_progress".equals(status);
        // Shown only while the ride is accepted or in_progress and someone is waiting; once all
        // are aboard, or in any other status, it is gone.
        btnPrimaryAction.setVisibility(active && toPickUp.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private static class PassengerAdapter extends RecyclerView.Adapter<PassengerAdapter.ViewHolder> {
        private final List<JSONObject> employees;

        PassengerAdapter(List<JSONObject> employees) {
            this.employees = employees;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_corporate_passenger, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            JSONObject employee = employees.get(position);
            holder.name.setText(employee.optString("name"));
            holder.address.setText(employee.optString("address"));
            // Uses the same is_aboard test as showRide, so row labels agree with the count.
            holder.status.setText(employee.optBoolean("is_aboard") ? "Aboard" : "Waiting");
        }

        @Override
        public int getItemCount() { return employees.size(); }

        static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView name, address, status;

            ViewHolder(View itemView) {
                super(itemView);
                name = itemView.findViewById(R.id.tvPassengerName);
                address = itemView.findViewById(R.id.tvPickupLabel);
                status = itemView.findViewById(R.id.tvStatusText);
            }
        }
    }
}
