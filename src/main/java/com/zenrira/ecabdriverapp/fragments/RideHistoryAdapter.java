/*
 * Binds a list of ride records into history rows, turning each record's raw fields into display
 * text. setRides swaps the list and triggers a full rebind. onBindViewHolder then picks origin and
 * destination labels by fallback order, tints the status badge, and formats the date, trip number,
 * duration and fare. formatDate and calculateDuration both depend on parseDate, which tries
 * several timestamp patterns and returns null rather than throwing when none fits.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrira.ecabdriverapp.Model.RideResponse;
import com.zenrira.ecabdriverapp.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class RideHistoryAdapter extends RecyclerView.Adapter<RideHistoryAdapter.RideViewHolder> {

    /**
     * Starts as an empty list, so getItemCount returns 0 until data arrives.
     */
    private List<RideResponse> rides = new ArrayList<>();

    /**
     * Keeps the list object it is given rather than a copy. notifyDataSetChanged redraws every
     * visible row because no per-item change is computed.
     */
    public void setRides(List<RideResponse> rides) {
        this.rides = rides;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RideViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_ride_history, parent, false);
        return new RideViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RideViewHolder holder, int position) {
        RideResponse ride = rides.get(position);

        // Prefer address fields, then place names, then raw coordinates
        String originDisplay;
        if (ride.pickupAddress != null && !ride.pickupAddress.isEmpty()) {
            originDisplay = ride.pickupAddress;
        } else if (ride.origin != null && !ride.origin.isEmpty()) {
            originDisplay = ride.origin;
        } else {
            // When both text fields are null or empty, the coordinates are shown to four decimals
            // in the device locale, e.g. 9.0301234 and 38.7402 become "9.0301, 38.7402" where the
            // decimal separator is a dot.
            originDisplay = String.format(Locale.getDefault(), "%.4f, %.4f",
                    ride.originLat, ride.originLng);
        }

        String destinationDisplay;
        if (ride.destinationAddress != null && !ride.destinationAddress.isEmpty()) {
            destinationDisplay = ride.destinationAddress;
        } else if (ride.destination != null && !ride.destination.isEmpty()) {
            destinationDisplay = ride.destination;
        } else {
            destinationDisplay = String.format(Locale.getDefault(), "%.4f, %.4f",
                    ride.destinationLat, ride.destinationLng);
        }

        holder.tvOrigin.setText(originDisplay);
        holder.tvDestination.setText(destinationDisplay);

        // Set status with color
        String status = ride.status != null ? ride.status : "Unknown";
        // A null status is shown as "Unknown", which matches no case in setStatusColor and so gets
        // the gray tint.
        holder.tvStatus.setText(status);
        setStatusColor(holder.tvStatus, status);

        // Format date
        holder.tvDate.setText(formatDate(ride.createdAt));

        // Set trip ID
        holder.tvTripId.setText("#TR" + String.format("%06d", ride.id));

        // Set duration (from started_at, or requested_at, to completed_at)
        String duration = calculateDuration(ride);
        holder.tvDuration.setText(duration);

        // Set price
        String fareDisplay = String.format(Locale.getDefault(), "ETB%.2f", ride.price);
        // Two decimals follow the currency prefix with no space, e.g. a price of 150.5 shows as
        // "ETB150.50".
        holder.tvFare.setText(fareDisplay);
    }

    /**
     * Matching is case-insensitive through toLowerCase, so "COMPLETED" and "completed" both get
     * the green tint, and any other value gets gray. The colour goes on the view's background
     * tint, not its text colour.
     */
    private void setStatusColor(TextView tvStatus, String status) {
        int colorRes;
        switch (status.toLowerCase()) {
            case "completed":
                colorRes = R.color.cofirm_green;
                break;
            case "cancelled":
                colorRes = R.color.error_red;
                break;
            case "in_progress":
                colorRes = R.color.primary_orange;
                break;
            default:
                colorRes = R.color.gray;
        }
        tvStatus.setBackgroundTintList(ContextCompat.getColorStateList(tvStatus.getContext(), colorRes));
    }

    /**
     * Uses the started time if present, otherwise the requested time, and always pairs it with the
     * completed time; without a completed time the result is "N/A". Minutes are whole because
     * integer division truncates, e.g. a 45-minute span gives "45 min", 135 minutes gives "2h 15m"
     * and 59 seconds gives "0 min".
     */
    private String calculateDuration(RideResponse ride) {
        try {
            Date start, end;

            if (ride.startedAt != null && ride.completedAt != null) {
                start = parseDate(ride.startedAt);
                end = parseDate(ride.completedAt);
            } else if (ride.requestedAt != null && ride.completedAt != null) {
                start = parseDate(ride.requestedAt);
                end = parseDate(ride.completedAt);
            } else {
                return "N/A";
            }

            // parseDate returns null when no pattern fits, and that case also ends in "N/A".
            if (start == null || end == null) {
                return "N/A";
            }

            long durationMinutes = (end.getTime() - start.getTime()) / (1000 * 60);
            if (durationMinutes < 60) {
                return durationMinutes + " min";
            } else {
                long hours = durationMinutes / 60;
                long minutes = durationMinutes % 60;
                return hours + "h " + minutes + "m";
            }
        } catch (Exception e) {
            // Any other exception is logged and shown as "N/A", so one bad record cannot break
            // binding.
            Log.e("RideHistoryAdapter", "Error parsing duration dates", e);
            return "N/A";
        }
    }

    /**
     * Null or empty input gives "Unknown date". Text that no pattern can parse is shown unchanged.
     * Parsed dates show the month abbreviation, a two-digit day and the year, in the device
     * locale.
     */
    private String formatDate(String dateString) {
        if (dateString == null || dateString.isEmpty()) {
            return "Unknown date";
        }

        Date date = parseDate(dateString);
        if (date != null) {
            SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy", Locale.getDefault());
            return outputFormat.format(date);
        }

        return dateString;
    }

    /**
     * Returns null for null input or when every pattern fails.
     */
    private Date parseDate(String dateStr) {
        if (dateStr == null) return null;

        // Patterns are tried in order; the first one takes the fraction as milliseconds and a
        // literal Z, and is read as UTC. Microseconds (six digits) are cut to milliseconds first.
        dateStr = dateStr.replaceFirst("(\\.\\d{3})\\d+", "$1");
        // Only the first pattern is read as UTC; the other two use the device's default time zone.
        // DateFormat.parse(String) need not consume the whole text, so a timestamp with a fraction
        // but no Z fails the first pattern and is then accepted by the second, with the fraction
        // ignored.
        String[] formats = {
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
        };

        for (String format : formats) {
            try {
                // A new formatter is built for each attempt, so the UTC zone set for the first
                // pattern cannot carry over to the others.
                SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.getDefault());
                if (format.endsWith("'Z'")) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                return sdf.parse(dateStr);
            } catch (ParseException ignored) {
                // Try next format
            }
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return rides.size();
    }

    /**
     * Looks up the seven text views once per holder, so rows that are rebound while scrolling
     * reuse them without repeated findViewById calls.
     */
    public static class RideViewHolder extends RecyclerView.ViewHolder {
        TextView tvOrigin, tvDestination, tvStatus, tvDate;
        TextView tvTripId, tvDuration, tvFare;

        public RideViewHolder(@NonNull View itemView) {
            super(itemView);
            tvOrigin = itemView.findViewById(R.id.tvOrigin);
            tvDestination = itemView.findViewById(R.id.tvDestination);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvTripId = itemView.findViewById(R.id.tvTripId);
            tvDuration = itemView.findViewById(R.id.tvDuration);
            tvFare = itemView.findViewById(R.id.tvFare);
        }
    }
}
