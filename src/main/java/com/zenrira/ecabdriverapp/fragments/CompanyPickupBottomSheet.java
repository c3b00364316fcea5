/*
 * Shows a checklist of employees to collect for one ride, built from a JSON array passed in the
 * arguments, and marks each one aboard through the API. onCreate reads the ride id and JSON,
 * onCreateView wires the views and adapter and then parses the JSON into the members list, which
 * the fragment and adapter share by reference. A row's aboard button calls markAboard, which on a
 * successful response flips that member's flag, rebinds the list and recomputes the header.
 * updateUI derives the progress count and the next person to pick up from the flags alone.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.android.material.button.MaterialButton;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.ApiService;
import com.zenrira.ecabdriverapp.R;
import com.zenrira.ecabdriverapp.SessionManager;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyPickupBottomSheet extends BottomSheetDialogFragment {

    private static final String TAG = "CompanyPickupBottomSheet";
    private static final String ARG_RIDE_ID = "ride_id";
    private static final String ARG_ORDER_JSON = "order_json";

    /**
     * orderJson should be a JSON array of objects, each with employee_id, name and address keys,
     * since parseOrderData reads exactly those.
     */
    public static CompanyPickupBottomSheet newInstance(String rideId, String orderJson) {
        CompanyPickupBottomSheet fragment = new CompanyPickupBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_RIDE_ID, rideId);
        args.putString(ARG_ORDER_JSON, orderJson);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * rideId is sent with every mark-aboard request; it stays null if the sheet was created
     * without arguments.
     */
    private String rideId;
    private String orderJson;
    private SessionManager sessionManager;
    
    // UI Components
    private TextView tvSubtitle;
    private TextView tvProgress;
    private RecyclerView rvMembers;
    private MaterialButton btnDone;
    
    // Data
    private List<PickupMember> members = new ArrayList<>();
    /**
     * The adapter holds the same list object as members, so changes made here show after a notify
     * call.
     */
    private MemberAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            rideId = getArguments().getString(ARG_RIDE_ID);
            orderJson = getArguments().getString(ARG_ORDER_JSON);
        }
        // requireContext is usable here because onCreate runs only after the fragment is attached.
        sessionManager = new SessionManager(requireContext());
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_company_pickup, container, false);

        tvSubtitle = view.findViewById(R.id.tvSubtitle);
        tvProgress = view.findViewById(R.id.tvProgress);
        rvMembers = view.findViewById(R.id.rvMembers);
        btnDone = view.findViewById(R.id.btnDone);

        rvMembers.setLayoutManager(new LinearLayoutManager(getContext()));
        // this::markAboard fits OnMemberClickListener, so a row tap goes straight to the API call.
        adapter = new MemberAdapter(members, this::markAboard);
        rvMembers.setAdapter(adapter);

        // Parsing must come after the adapter and header views are set, because it notifies the
        // adapter and writes to tvProgress and tvSubtitle.
        parseOrderData();
        
        // The button only closes the sheet; its enabled state is changed only by updateUI.
        btnDone.setOnClickListener(v -> dismiss());

        return view;
    }

    private void parseOrderData() {
        try {
            JSONArray array = new JSONArray(orderJson);
            // Clearing first keeps a repeated parse from duplicating rows.
            members.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                PickupMember member = new PickupMember();
                member.id = obj.getInt("employee_id");
                member.name = obj.getString("name");
                member.address = obj.getString("address");
                // Every member starts not aboard; the JSON carries no aboard state.
                member.isAboard = false;
                members.add(member);
            }
            adapter.notifyDataSetChanged();
            updateUI();
        } catch (Exception e) {
            Log.e(TAG, "Error parsing order data", e);
        }
    }

    private void updateUI() {
        int aboardCount = 0;
        PickupMember nextToPickup = null;
        
        // List order decides who is next: the first member not yet aboard.
        for (PickupMember m : members) {
            if (m.isAboard) {
                aboardCount++;
            } else if (nextToPickup == null) {
                nextToPickup = m;
            }
        }

        // Update header
        tvProgress.setText(aboardCount + " / " + members.size() + " Picked up");
        
        if (nextToPickup != null) {
            tvSubtitle.setText("Next: " + nextToPickup.name);
        } else {
            // An empty list also lands here, showing "0 / 0 Picked up" and enabling the button.
            tvSubtitle.setText("All employees picked up");
            btnDone.setEnabled(true);
        }
    }

    private void markAboard(PickupMember member) {
        String token = sessionManager.fetchAuthToken();
        ApiService apiService = ApiClient.getApiService();
        // The callback may arrive after the sheet is detached, when getContext() returns null, so
        // its messages use the application's context.
        android.content.Context context = requireContext().getApplicationContext();

        // The request is async; the token gets a "Bearer " prefix, and member.id identifies who
        // boarded within rideId.
        apiService.markMemberAboard(rideId, member.id, "Bearer " + token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isSuccessful means a 2xx status; any other status leaves the member not aboard
                // so the button stays available for another try.
                if (response.isSuccessful()) {
                    // member is the same object held in members, so setting the flag here changes
                    // both the row and the header count.
                    member.isAboard = true;
                    adapter.notifyDataSetChanged();
                    updateUI();
                    Toast.makeText(context, member.name + " is aboard", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Failed to update status", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // onFailure covers requests that got no HTTP response, so the flag is left
                // unchanged.
                Toast.makeText(context, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    // Data class
    private static class PickupMember {
        /**
         * Filled from employee_id and sent to the API as the member's identifier.
         */
        int id;
        String name;
        String address;
        boolean isAboard;
    }

    private interface OnMemberClickListener {
        void onAboardClick(PickupMember member);
    }

    /**
     * Shows one row per member and passes aboard taps back through the listener.
     */
    private static class MemberAdapter extends RecyclerView.Adapter<MemberAdapter.ViewHolder> {
        private final List<PickupMember> members;
        private final OnMemberClickListener listener;

        MemberAdapter(List<PickupMember> members, OnMemberClickListener listener) {
            this.members = members;
            this.listener = listener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_member_pickup, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            PickupMember member = members.get(position);
            holder.tvName.setText(member.name);
            holder.tvInfo.setText(member.address);

            // Rows are recycled, so each bind sets both the button and the status icon visibility
            // instead of relying on the previous state.
            if (member.isAboard) {
                holder.btnAboard.setVisibility(View.GONE);
                holder.imgStatus.setVisibility(View.VISIBLE);
            } else {
                holder.btnAboard.setVisibility(View.VISIBLE);
                holder.imgStatus.setVisibility(View.GONE);
                // The lambda captures this row's member, so a tap marks that person even after
                // rows are rebound.
                holder.btnAboard.setOnClickListener(v -> listener.onAboardClick(member));
            }
        }

        @Override
        public int getItemCount() { return members.size(); }

        /**
         * Caches the row's views once per inflated row so binding avoids repeated findViewById
         * calls.
         */
        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvName, tvInfo;
            MaterialButton btnAboard;
            View imgStatus;

            ViewHolder(View itemView) {
                super(itemView);
                tvName = itemView.findViewById(R.id.tvMemberName);
                tvInfo = itemView.findViewById(R.id.tvLookupInfo);
                btnAboard = itemView.findViewById(R.id.btnAboard);
                imgStatus = itemView.findViewById(R.id.imgStatus);
            }
        }
    }
}
