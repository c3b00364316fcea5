/*
 * A modal dialog lets the user pick cash or wallet payment and reports the choice through an
 * optional listener. onViewCreated binds the two option cards and the buttons, then preselects
 * cash through selectPaymentMethod, which records the choice and moves the check mark. Confirm
 * passes the recorded method to the listener, Cancel calls its cancel hook, and both always
 * dismiss the dialog.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;
import com.zenrira.ecabdriverapp.R;

public class PaymentSelectionDialog extends DialogFragment {

    /**
     * Empty until selectPaymentMethod runs; afterwards it holds "cash" or "wallet".
     */
    private String selectedPaymentMethod = "";
    /**
     * Optional callback, set by the caller through setPaymentSelectionListener. When it is null,
     * Confirm and Cancel just dismiss.
     */
    private PaymentSelectionListener listener;
    private ImageView ivCashSelected;
    private ImageView ivWalletSelected;
    private MaterialButton btnConfirm;

    public interface PaymentSelectionListener {
        void onPaymentMethodSelected(String paymentMethod);

        void onPaymentCancelled();
    }

    public static PaymentSelectionDialog newInstance() {
        return new PaymentSelectionDialog();
    }

    public void setPaymentSelectionListener(PaymentSelectionListener listener) {
        this.listener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_payment_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize views
        CardView cardCashPayment = view.findViewById(R.id.cardCashPayment);
        CardView cardWalletPayment = view.findViewById(R.id.cardWalletPayment);
        ivCashSelected = view.findViewById(R.id.ivCashSelected);
        ivWalletSelected = view.findViewById(R.id.ivWalletSelected);
        MaterialButton btnCancel = view.findViewById(R.id.btnCancel);
        btnConfirm = view.findViewById(R.id.btnConfirm);

        // Set click listeners
        cardCashPayment.setOnClickListener(v -> selectPaymentMethod("cash"));
        cardWalletPayment.setOnClickListener(v -> selectPaymentMethod("wallet"));

        btnCancel.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPaymentCancelled();
            }
            dismiss();
        });

        btnConfirm.setOnClickListener(v -> {
            // The non-empty check blocks reporting before any method is recorded. Because
            // onViewCreated preselects cash, a value is set before any click can arrive.
            if (listener != null && !selectedPaymentMethod.isEmpty()) {
                listener.onPaymentMethodSelected(selectedPaymentMethod);
            }
            dismiss();
        });

        // Default selection to cash
        selectPaymentMethod("cash");
    }

    /**
     * Any value other than "cash" shows the wallet indicator, so only the two strings the cards
     * pass are expected here.
     */
    private void selectPaymentMethod(String paymentMethod) {
        selectedPaymentMethod = paymentMethod;

        // Update UI to show selected state
        if (paymentMethod.equals("cash")) {
            ivCashSelected.setVisibility(View.VISIBLE);
            ivWalletSelected.setVisibility(View.GONE);
        } else {
            ivCashSelected.setVisibility(View.GONE);
            ivWalletSelected.setVisibility(View.VISIBLE);
        }

        // Enable confirm button
        btnConfirm.setEnabled(true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // A transparent window background lets the inflated layout's own background show instead
        // of the default dialog window background.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }
}
