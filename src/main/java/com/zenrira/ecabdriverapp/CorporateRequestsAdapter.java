/*
 * Binds a list of corporate ride requests to rows of the item_corporate_request layout and turns
 * each row's two buttons into actions that depend on the request's status. onBindViewHolder fills
 * the text fields for a position, then chooses the button labels, visibility and click handlers
 * from the status string. A click sends the request id and an action word to the
 * OnRequestActionListener given at construction, and that listener does the actual work.
 */
package com.zenrira.ecabdriverapp;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import java.util.List;

public class CorporateRequestsAdapter extends RecyclerView.Adapter<CorporateRequestsAdapter.ViewHolder> {

    /**
     * Held by reference, so the owner's later edits to this list change what getItemCount and
     * onBindViewHolder see; RecyclerView only redraws after a notify call.
     */
    private List<Corporate.CorporateRequest> corporateRequests;
    /**
     * May be null; every click handler checks it before calling, so a click then does nothing.
     */
    private OnRequestActionListener actionListener;

    /**
     * Receives one of "enroll", "accept", "withdraw", "cancel", "start" or "complete" together
     * with the id of the request whose row was clicked.
     */
    public interface OnRequestActionListener {
        void onRequestAction(String requestId, String action);
    }

    public CorporateRequestsAdapter(List<Corporate.CorporateRequest> corporateRequests, 
                                  OnRequestActionListener actionListener) {
        this.corporateRequests = corporateRequests;
        this.actionListener = actionListener;
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_corporate_request, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // Position is always within 0 to getItemCount() - 1, so the get cannot go out of bounds.
        Corporate.CorporateRequest request = corporateRequests.get(position);
        
        holder.companyName.setText(request.getCompanyName());
        holder.passengerName.setText(request.getPassengerName());
        holder.employeeId.setText(request.getEmployeeId());
        holder.pickupAddress.setText(request.getPickupAddress());
        holder.dropoffAddress.setText(request.getDropoffAddress());
        holder.estimatedFare.setText(request.getEstimatedFare());
        holder.requestTime.setText(request.getRequestTime());

        // Set button text and visibility based on status
        String status = request.getStatus();
        // Putting the literal first means a null status never throws; it falls through to the last
        // branch. Rows are recycled, so every branch sets the visibility of both buttons to clear
        // what an earlier binding left behind.
        if ("marketplace_pending".equals(status)) {
            holder.acceptButton.setText("Enroll in Route");
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.declineButton.setVisibility(View.GONE);
            holder.acceptButton.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onRequestAction(request.getId(), "enroll");
                }
            });
        } else if ("requested".equals(status)) {
            holder.acceptButton.setText("Accept Request");
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.declineButton.setVisibility(View.GONE);
            holder.acceptButton.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onRequestAction(request.getId(), "accept");
                }
            });
        } else if ("accepted".equals(status)) {
            // An accepted route request can only be withdrawn, so only the decline button is used.
            // An accepted single ride offers "Start Ride" and "Cancel".
            if (request.isRoute()) {
                holder.acceptButton.setVisibility(View.GONE);
                holder.declineButton.setText("Withdraw");
                holder.declineButton.setOnClickListener(v -> {
                    if (actionListener != null) {
                        actionListener.onRequestAction(request.getId(), "withdraw");
                    }
                });
            } else {
                holder.acceptButton.setText("Start Ride");
                holder.acceptButton.setVisibility(View.VISIBLE);
                holder.declineButton.setText("Cancel");
                holder.declineButton.setOnClickListener(v -> {
                    if (actionListener != null) {
                        actionListener.onRequestAction(request.getId(), "cancel");
                    }
                });
                holder.acceptButton.setOnClickListener(v -> {
                    if (actionListener != null) {
                        actionListener.onRequestAction(request.getId(), "start");
                    }
                });
            }
            // Both accepted cases show the decline button, so this is set once after the inner
            // branch.
            holder.declineButton.setVisibility(View.VISIBLE);
        } else if ("in_progress".equals(status)) {
            holder.acceptButton.setText("Complete Ride");
            holder.acceptButton.setVisibility(View.VISIBLE);
            holder.declineButton.setText("Cancel");
            holder.declineButton.setVisibility(View.VISIBLE);
            holder.acceptButton.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onRequestAction(request.getId(), "complete");
                }
            });
            holder.declineButton.setOnClickListener(v -> {
                if (actionListener != null) {
                    actionListener.onRequestAction(request.getId(), "cancel");
                }
            });
        } else {
            // For other statuses, hide both buttons
            holder.acceptButton.setVisibility(View.GONE);
            holder.declineButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the size of the shared list on each call, so it follows whatever the list holds now.
     */
    @Override
    public int getItemCount() {
        return corporateRequests.size();
    }

    /**
     * Looks up the nine child views once per inflated row, so binding does not repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView companyName;
        TextView passengerName;
        TextView employeeId;
        TextView pickupAddress;
        TextView dropoffAddress;
        TextView estimatedFare;
        TextView requestTime;
        MaterialButton acceptButton;
        MaterialButton declineButton;

        public ViewHolder(@NonNull View itemView) {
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
