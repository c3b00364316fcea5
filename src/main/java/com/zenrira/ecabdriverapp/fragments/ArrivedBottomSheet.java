/*
 * Shows a bottom sheet with a passenger's name, pickup address and ETA, and when the arrived
 * button is tapped replaces itself with a DriverEnRouteBottomSheet that carries the same three
 * values. newInstance stores the values in the arguments Bundle so they survive fragment
 * recreation, and onCreateView reads them back with fixed fallbacks.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenrira.ecabdriverapp.R;

public class ArrivedBottomSheet extends BottomSheetDialogFragment {

    private static final String ARG_NAME = "name";
    private static final String ARG_ADDRESS = "address";
    private static final String ARG_ETA = "eta";

    public static ArrivedBottomSheet newInstance(String name, String address, String eta) {
        ArrivedBottomSheet fragment = new ArrivedBottomSheet();
        Bundle args = new Bundle();
        args.putString(ARG_NAME, name);
        args.putString(ARG_ADDRESS, address);
        args.putString(ARG_ETA, eta);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                              @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_arrived, container, false);
        
        TextView nameText = view.findViewById(R.id.passenger_name);
        TextView addressText = view.findViewById(R.id.pickup_address);
        TextView etaText = view.findViewById(R.id.eta_info);
        Button arrivedButton = view.findViewById(R.id.btn_arrived);

        Bundle args = getArguments();
        // Bundle.getString with a default returns the fallback when the key is absent and also
        // when it maps to null, so newInstance(null, null, null) still shows "Passenger", "Pickup
        // Location" and "8 mins".
        String name = args != null ? args.getString(ARG_NAME, "Passenger") : "Passenger";
        String address = args != null ? args.getString(ARG_ADDRESS, "Pickup Location") : "Pickup Location";
        String eta = args != null ? args.getString(ARG_ETA, "8 mins") : "8 mins";

        nameText.setText(name);
        addressText.setText(address);
        // A stored eta of "5 mins" is shown as "ETA: 5 mins".
        etaText.setText("ETA: " + eta);

        arrivedButton.setOnClickListener(v -> {
            // Close this sheet
            dismiss();
            
            // Open next sheet
            if (isAdded()) {
                // getParentFragmentManager throws when the fragment is not associated with a
                // manager, hence the isAdded check; the resolved values, defaults included, are
                // passed on unchanged.
                DriverEnRouteBottomSheet nextSheet =
                        DriverEnRouteBottomSheet.newInstance("Start Ride", name, address, eta, "");
                nextSheet.show(getParentFragmentManager(), "DriverEnRouteBottomSheet");
            }
        });
        
        return view;
    }
}
