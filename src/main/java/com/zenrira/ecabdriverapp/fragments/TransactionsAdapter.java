/*
 * Binds TransactionResponse items to item_transaction rows. Each row's direction is decided once
 * from its type and drives the amount sign, text colour, icon and icon background together.
 * setTransactions swaps in a new list and redraws every row.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrira.ecabdriverapp.Model.TransactionResponse;
import com.zenrira.ecabdriverapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of the wallet's transaction list: money in (top-ups, transfers received) is green with a
 * plus sign, money out (withdrawals, transfers sent) red with a minus sign.
 */
public class TransactionsAdapter extends RecyclerView.Adapter<TransactionsAdapter.TransactionViewHolder> {

    private List<TransactionResponse> transactions = new ArrayList<>();

    public void setTransactions(List<TransactionResponse> transactions) {
        // The given list object itself is kept, so the adapter reads whatever the caller's list
        // holds at bind time.
        this.transactions = transactions;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public TransactionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_transaction, parent, false);
        return new TransactionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull TransactionViewHolder holder, int position) {
        TransactionResponse tx = transactions.get(position);
        // A null type is treated as empty, giving the label "Transaction" and money-in styling.
        String type = tx.type != null ? tx.type : "";
        // Only withdraw and transfer_out count as money out; any other type, unknown or empty
        // included, is shown as money in.
        boolean out = type.equals("withdraw") || type.equals("transfer_out");

        // "transfer_out" shows as "Transfer out".
        String label = type.isEmpty() ? "Transaction"
                : Character.toUpperCase(type.charAt(0)) + type.substring(1).replace('_', ' ');
        // A non-empty note is appended after a middle dot, e.g. "Top up · Airtime".
        holder.txType.setText(tx.note != null && !tx.note.isEmpty() ? label + " · " + tx.note : label);
        // Example: an out amount of 25.5 reads "-ETB 25.50"; the default locale may use a comma as
        // the decimal separator.
        holder.txAmount.setText(String.format(Locale.getDefault(), "%sETB %.2f", out ? "-" : "+", tx.amount));
        holder.txAmount.setTextColor(ContextCompat.getColor(holder.itemView.getContext(),
                out ? R.color.error_red : R.color.success_green));
        // created_at is preferred; timestamp is used only when created_at is null.
        holder.txDate.setText(tx.created_at != null ? tx.created_at : tx.timestamp);

        holder.txStatus.setText(tx.status);

        // Upload icon for money out, download for money in, each tinted to match the amount.
        holder.txIcon.setImageResource(out ? R.drawable.ic_upload : R.drawable.ic_download);
        holder.txIcon.setImageTintList(ContextCompat.getColorStateList(holder.itemView.getContext(),
                out ? R.color.error_red : R.color.success_green));
        holder.txIconContainer.setBackgroundTintList(ContextCompat.getColorStateList(
                holder.itemView.getContext(), out ? R.color.error_red_light : R.color.success_green_light));
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public static class TransactionViewHolder extends RecyclerView.ViewHolder {
        TextView txType, txAmount, txDate, txStatus;
        ImageView txIcon;
        View txIconContainer;

        public TransactionViewHolder(@NonNull View itemView) {
            super(itemView);
            txType = itemView.findViewById(R.id.txType);
            txAmount = itemView.findViewById(R.id.txAmount);
            txDate = itemView.findViewById(R.id.txDate);
            txStatus = itemView.findViewById(R.id.txStatus);
            txIcon = itemView.findViewById(R.id.txIcon);
            txIconContainer = itemView.findViewById(R.id.txIconContainer);
        }
    }
}
