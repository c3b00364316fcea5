/*
 * Times the wait at pickup from the moment the view is created, redrawing a mm:ss timer and fee
 * every second through a self-reposting Runnable on the main looper. Ride details fill in the
 * passenger name and replace the per-minute rate when the server's is non-zero. Sliding posts the
 * start; on success the whole waiting minutes are stored and EndRideBottomSheet opens before this
 * sheet dismisses, while failures reset the slider for another try. onDestroyView removes the
 * Runnable so the timer stops with the view.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ncorti.slidetoact.SlideToActView;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.Model.RideDetailsResponse;
import com.zenrira.ecabdriverapp.R;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Shown once the driver has arrived at the pickup: counts the time the passenger keeps the driver
 * waiting, and starts the ride with POST ride/{id}/start. The waiting minutes are stored in prefs
 * ride_data_<id> for the end-ride meter, which then takes over.
 */
public class StartRideBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_RIDE_ID = "ride_id";
    // The first minutes of waiting are free, as in EndRideBottomSheet's fare.
    private static final int FREE_WAITING_MINUTES = 5;

    private String rideId;
    /**
     * Taken from elapsedRealtime, which counts from boot and is unaffected by changes to the wall
     * clock.
     */
    private long arrivedAt;
    /**
     * Fallback rate used until, or unless, the ride details give a non-zero one.
     */
    private double waitingFeePerMin = 5;
    private TextView tvWaitingTimer;
    private TextView tvWaitingFee;
    private final Handler timerHandler = new Handler(Looper.getMainLooper());
    private final Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            updateWaitingTime();
            timerHandler.postDelayed(this, 1000);
        }
    };

    public static StartRideBottomSheet newInstance(String rideId) {
        StartRideBottomSheet sheet = new StartRideBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_RIDE_ID, rideId);
        sheet.setArguments(args);
        return sheet;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_start_ride, container, false);
        rideId = getArguments() != null ? getArguments().getString(ARG_RIDE_ID) : null;
        // Back presses and outside taps do not close the sheet; it leaves through a successful
        // start.
        setCancelable(false);
        arrivedAt = SystemClock.elapsedRealtime();

        TextView tvPassengerName = view.findViewById(R.id.tvPassengerName);
        tvWaitingTimer = view.findViewById(R.id.tvWaitingTimer);
        tvWaitingFee = view.findViewById(R.id.tvWaitingFee);
        SlideToActView slider = view.findViewById(R.id.slider_start_ride);
        slider.setOnSlideCompleteListener(s -> startRide(slider));

        String token = "Bearer " + requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token", "");
        ApiClient.getApiService().getRideDetails(rideId, token).enqueue(new Callback<RideDetailsResponse>() {
            @Override
            public void onResponse(Call<RideDetailsResponse> call, Response<RideDetailsResponse> response) {
                // Replies arriving after the sheet is gone are dropped, as are failed ones,
                // leaving the default name and rate.
                if (!isAdded() || !response.isSuccessful() || response.body() == null) return;
                RideDetailsResponse ride = response.body();
                if (ride.getPassengerName() != null) tvPassengerName.setText(ride.getPassengerName());
                if (ride.getWaitingFeePerMin() != 0) waitingFeePerMin = ride.getWaitingFeePerMin();
                // Redraws at once so a new rate shows without waiting for the next tick.
                updateWaitingTime();
            }

            @Override
            public void onFailure(Call<RideDetailsResponse> call, Throwable t) { }
        });
        timerHandler.post(timerRunnable);
        return view;
    }

    private int waitingMinutes() {
        // Whole minutes, rounded down: 7 min 59 s gives 7.
        return (int) ((SystemClock.elapsedRealtime() - arrivedAt) / 60000);
    }

    private void updateWaitingTime() {
        long seconds = (SystemClock.elapsedRealtime() - arrivedAt) / 1000;
        tvWaitingTimer.setText(String.format("%02d:%02d", seconds / 60, seconds % 60));
        // Example at 450 seconds with the default rate: timer "07:30", minutes 7, chargeable 7 − 5
        // = 2, fee 10.00 ETB; within the first five minutes the max keeps the fee at 0.
        double fee = Math.max(0, waitingMinutes() - FREE_WAITING_MINUTES) * waitingFeePerMin;
        tvWaitingFee.setText(String.format("Waiting fee: %.2f ETB", fee));
    }

    private void startRide(SlideToActView slider) {
        String token = "Bearer " + requireActivity().getSharedPreferences("auth", Context.MODE_PRIVATE).getString("token", "");
        ApiClient.getApiService().startRide(rideId, token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // isAdded guards requireActivity and getContext, which would fail once the sheet
                // is detached.
                if (!isAdded()) return;
                if (!response.isSuccessful()) {
                    Toast.makeText(getContext(), "Failed to start ride", Toast.LENGTH_SHORT).show();
                    slider.resetSlider();
                    return;
                }
                // The minutes are counted when the server confirms the start, not when the slide
                // completed, and saved before the end sheet is shown; apply writes to disk in the
                // background.
                requireActivity().getSharedPreferences("ride_data_" + rideId, Context.MODE_PRIVATE)
                        .edit().putInt("waiting_minutes", waitingMinutes()).apply();
                EndRideBottomSheet.newInstance(rideId)
                        .show(requireActivity().getSupportFragmentManager(), "EndRideBottomSheet");
                dismiss();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) return;
                Toast.makeText(getContext(), "Network error", Toast.LENGTH_SHORT).show();
                // Resetting lets the driver slide again; without it the slider stays in its
                // completed state.
                slider.resetSlider();
            }
        });
    }

    @Override
    public void onDestroyView() {
        // Without this the Runnable would keep reposting itself and write to views of a destroyed
        // layout.
        timerHandler.removeCallbacks(timerRunnable);
        super.onDestroyView();
    }
}
