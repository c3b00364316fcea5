/*
 * Binds CorporateRequest rows into item_corporate_request cards and maps each row's status to the
 * card's two buttons. Each bind fills the text fields, then sets the button labels, visibility and
 * click handlers for that status. A button tap reports the row id and an action string to the
 * action listener, and a tap on the card itself passes the id to the ViewLayoutInterface. Both
 * callbacks are null-checked at click time. The adapter reads the list it was given in place, so
 * callers edit that list and notify the adapter.
 */
package com.zenrira.ecabdriverapp.Test;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.zenrira.ecabdriverapp.Corporate;
import com.zenrira.ecabdriverapp.CorporateRequestsAdapter;
import com.zenrira.ecabdriverapp.R;

import java.util.List;

public class CompanyRideAdapter extends RecyclerView.Adapter<CompanyRideAdapter.ViewHolder> {

    /**
     * Same list instance the caller passed in; its size and order drive every position.
     */
    private List<Corporate.CorporateRequest> corporateRequests;
    private CorporateRequestsAdapter.OnRequestActionListener actionListener;
    private ViewLayoutInterface viewLayoutInterface;
    /**
     * Callback for taps on a whole card, given that card's row id.
     */
    public interface ViewLayoutInterface{
        void onItemViewClicked(String rideId);
    }

    public CompanyRideAdapter(List<Corporate.CorporateRequest> corporateRequests,
                              CorporateRequestsAdapter.OnRequestActionListener actionListener,ViewLayoutInterface viewLayoutInterface) {
        this.corporateRequests = corporateRequests;
        this.actionListener = actionListener;
        this.viewLayoutInterface = viewLayoutInterface;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_corporate_request, parent, false);
        // Every card uses the same layout; viewType is not consulted.
        return new ViewHolder(view, viewLayoutInterface);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Corporate.CorporateRequest request = corporateRequests.get(position);

        // Text is set on every bind because holders are recycled across rows.
        holder.companyName.setText(request.getCompanyName());
        holder.passengerName.setText(request.getPassengerName());
        holder.employeeId.setText(request.getEmployeeId());
        holder.pickupAddress.setText(request.getPickupAddress());
        holder.dropoffAddress.setText(request.getDropoffAddress());
        holder.estimatedFare.setText(request.getEstimatedFare());
        holder.requestTime.setText(request.getRequestTime());

        // Compared from the constant side, so a null or unknown status reaches the final branch
        // and hides both buttons.
        String status = request.getStatus();

        // Set button labels, visibility and actions by status
        if ("marketplace_pending".equals(status)) {
            holder.acceptButton.setText("Enroll in Route");
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.declineButton.setVisibility(View.GONE);
            // Each shown button gets a fresh listener on every bind, so a recycled holder doesn't
            // fire a previous row's id.
            holder.acceptButton.setOnClickListener(v -> {
                if (actionListener != null) actionListener.onRequestAction(request.getId(), "enroll");
            });

        } else if ("requested".equals(status)) {
            holder.acceptButton.setText("Accept Request");
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.declineButton.setVisibility(View.GONE);
            holder.acceptButton.setOnClickListener(v -> {
                if (actionListener != null) actionListener.onRequestAction(request.getId(), "accept");
            });

        } else if ("accepted".equals(status)) {
            // Do not show Accept button again for confirmed requests
            if (request.isRoute()) {
                holder.acceptButton.setVisibility(View.GONE);
                holder.declineButton.setText("Withdraw");
                holder.declineButton.setOnClickListener(v -> {
                    if (actionListener != null) actionListener.onRequestAction(request.getId(), "withdraw");
                });
            } else {
                // Non-route ride -> "Start Ride" button
                holder.acceptButton.setText("Start Ride");
                holder.acceptButton.setVisibility(View.VISIBLE);
                holder.declineButton.setText("Cancel");
                holder.declineButton.setOnClickListener(v -> {
                    if (actionListener != null) actionListener.onRequestAction(request.getId(), "cancel");
                });
                holder.acceptButton.setOnClickListener(v -> {
                    if (actionListener != null) actionListener.onRequestAction(request.getId(), "start");
                });
            }
            // Shown in both accepted cases, since each of them sets a decline label and handler.
            holder.declineButton.setVisibility(View.VISIBLE);

        } else if ("in_progress".equals(status)) {
            holder.acceptButton.setText("Complete Ride");
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.declineButton.setText("Cancel");
            holder.declineButton.setVisibility(View.VISIBLE);

            holder.acceptButton.setOnClickListener(v -> {
                if (actionListener != null) actionListener.onRequestAction(request.getId(), "complete");
            });
            holder.declineButton.setOnClickListener(v -> {
                if (actionListener != null) actionListener.onRequestAction(request.getId(), "cancel");
            });

        } else {
            // Hide buttons for any other status
            holder.acceptButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.GONE);
        }
        // The lambda captures this bind's request, so the id reported matches the row currently
        // shown.
        holder.itemView.setOnClickListener(v->{
            if(viewLayoutInterface != null){
                viewLayoutInterface.onItemViewClicked(request.getId());
            }
        });
    }
    @Override
    public int getItemCount() { return corporateRequests.size(); }

    public interface OnRequestActionListener { void onRequestAction(String requestId, String action); }
    /**
     * Holds the card's view lookups, done once when the layout is inflated, so binds don't repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView companyName, passengerName, employeeId;
        TextView pickupAddress, dropoffAddress, estimatedFare, requestTime;
        MaterialButton acceptButton, declineButton;

        public ViewHolder(@NonNull View itemView, ViewLayoutInterface viewLayoutInterface) {
            super(itemView);
            companyName = itemView.findViewById(R.id.companyName);
            passengerName = itemView.findViewById(R.id.passengerName);
            employeeId = itemView.findViewById(R.id.employeeId);
            pickupAddress = itemView.findViewById(R.id.pickupAddress);
            dropoffAddress = itemView.findViewById(R.id.dropoffAddress);
            estimatedFare = itemView.findViewById(R.id.estimatedFare);
            requestTime = itemView.findViewById(R.id.requestTime);
            acceptButton = itemView.findViewById(R.id.acceptButton);
            declineButton = itemView.findViewById(R.id.declineButton);
        }
    }
}
