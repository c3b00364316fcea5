/*
 * Shows the wallet balance and transaction list, polling both every five seconds while the
 * fragment is resumed and visible, and runs the withdraw, top-up and transfer flows. Each flow
 * chains dialogs: an amount dialog, then a details dialog for withdraw and transfer, then a
 * password dialog for those two, then a wallet API request whose outcome `commonCallback` reports
 * and follows with a silent refresh. The fragment fields carry state between steps: the receipt
 * image and the amount dialog's receipt views, the phone field that a contact pick fills, and the
 * recent-recipient list kept as JSON in shared preferences. Every network callback returns early
 * once the fragment is no longer added, so late replies never touch released views.
 */
package com.zenrira.ecabdriverapp.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.ApiService;
import com.zenrira.ecabdriverapp.MainActivity;
import com.zenrira.ecabdriverapp.Model.GenericResponse;
import com.zenrira.ecabdriverapp.Model.RecentRecipient;
import com.zenrira.ecabdriverapp.Model.RecipientResponse;
import com.zenrira.ecabdriverapp.Model.TransactionResponse;
import com.zenrira.ecabdriverapp.Model.WalletResponse;
import com.zenrira.ecabdriverapp.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainEarningsFragment extends Fragment {

    /**
     * The two request codes tell `onActivityResult` whether a result came from the gallery or the
     * contacts picker, so they must stay different.
     */
    private static final int REQUEST_RECEIPT_IMAGE = 200;
    private static final int REQUEST_CONTACT_PICK = 400;
    /**
     * `addRecentRecipient` trims the list to this size, so the transfer dialog shows at most three
     * recent-recipient buttons.
     */
    private static final int MAX_RECENT_RECIPIENTS = 3;
    /**
     * Name of the preferences file; the list is stored in it as one JSON string under the key
     * "recipients".
     */
    private static final String PREFS_RECENT_RECIPIENTS = "recent_recipients";

    private ApiService walletApi;
    private View withdrawButton, topupButton, transferButton;
    private TextView balanceTextView;
    private MaterialButton refreshButton;
    private ProgressBar progressBar;
    private RecyclerView transactionsRecyclerView;
    private TransactionsAdapter adapter;
    private LinearLayout emptyStateLayout;
    /**
     * Read once in `onCreateView`, so a token stored later is not seen until the view is created
     * again; every request sends it as "Bearer " plus the token.
     */
    private String token;

    /**
     * The image chosen for a top-up. Opening the Top-Up amount dialog clears it,
     * `onActivityResult` sets it, and a successful top-up clears it again; `requestTopup` refuses
     * to send without it.
     */
    private Uri receiptImageUri;
    private SharedPreferences recentRecipientsPrefs;
    /**
     * Kept newest first; `loadRecentRecipients` replaces this list, and each call to
     * `addRecentRecipient` saves it back to preferences.
     */
    private List<RecentRecipient> recentRecipients = new ArrayList<>();

    /**
     * Views of the most recently opened amount dialog, kept so `onActivityResult` can show the
     * picked receipt; each new amount dialog overwrites them.
     */
    private ImageView dialogReceiptImage;
    private View dialogPlaceholder;

    private LinearLayout shimmerContainer;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * the polling runnable runs on that thread.
     */
    private Handler refreshHandler = new Handler();
    /**
     * A self-rescheduling poll: each run fetches balance and transactions and posts itself again
     * five seconds later. Once the fragment is hidden or detached, the chain stops until
     * `onResume` posts it again.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (isVisible() && isAdded()) {
                fetchWalletBalance();
                fetchTransactions();
                // The repost sits inside the visibility check, so a hidden fragment stops polling
                // instead of looping in the background.
                refreshHandler.postDelayed(this, 5000); // 5 seconds
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // `attachToRoot` is false because the fragment machinery attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_main_earnings, container, false);

        balanceTextView = view.findViewById(R.id.balanceTextView);
        withdrawButton = view.findViewById(R.id.withdrawButton);
        topupButton = view.findViewById(R.id.topupButton);
        transferButton = view.findViewById(R.id.transferButton);
        transactionsRecyclerView = view.findViewById(R.id.transactionsRecyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        refreshButton = view.findViewById(R.id.refreshButton);
        emptyStateLayout = view.findViewById(R.id.emptyStateLayout);
        shimmerContainer = view.findViewById(R.id.shimmer_container);

        walletApi = ApiClient.getApiService();
        token = requireContext()
                .getSharedPreferences("auth", Context.MODE_PRIVATE)
                .getString("token", "");

        recentRecipientsPrefs = requireContext()
                .getSharedPreferences(PREFS_RECENT_RECIPIENTS, Context.MODE_PRIVATE);
        // Loaded here so the list is ready before any transfer dialog reads it.
        loadRecentRecipients();

        transactionsRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TransactionsAdapter();
        transactionsRecyclerView.setAdapter(adapter);

        // Initial load on view creation; the timed poll starts only from `onResume`, first firing
        // five seconds later.
        setupRefreshButton();
        fetchWalletBalance();
        fetchTransactions();

        // Each button opens the same amount dialog. Its title also picks the icon and whether the
        // receipt section shows, so the titles here must match the strings `showAmountDialog`
        // compares. Withdraw and transfer go on to details dialogs, while top-up sends at once
        // because the receipt is chosen inside the amount dialog.
        withdrawButton.setOnClickListener(v ->
                showAmountDialog("Withdraw",
                        amount -> showWithdrawDetailsDialog(amount)));

        topupButton.setOnClickListener(v ->
                showAmountDialog("Top-Up",
                        this::requestTopup));

        transferButton.setOnClickListener(v ->
                showAmountDialog("Transfer",
                        amount -> showTransferDetailsDialog(amount)));

        // The layout may lack this button, hence the null check; navigation happens only when the
        // host activity is a `MainActivity`.
        MaterialButton btnGoOnline = view.findViewById(R.id.btnGoOnline);
        if (btnGoOnline != null) {
            btnGoOnline.setOnClickListener(v -> {
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).navigateToMapFragment();
                }
            });
        }

        return view;
    }

    private void setupRefreshButton() {
        // The spin is purely visual and is not tied to the requests finishing. Passing true makes
        // transaction errors show a toast; polls and post-action refreshes stay silent.
        refreshButton.setOnClickListener(v -> {
            animateRefreshButton();
            fetchWalletBalance();
            fetchTransactions(true);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Assuming the earlier post was removed in `onPause`, only one chain is pending at a time.
        refreshHandler.postDelayed(refreshRunnable, 5000);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending post, so no fetch fires while paused.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removed again here so a pending run cannot fire against views that are being released.
        refreshHandler.removeCallbacks(refreshRunnable);
    }

    private void fetchWalletBalance() {
        // Shown for the balance fetch only and hidden in both callbacks; with overlapping fetches,
        // the first reply to arrive hides it.
        progressBar.setVisibility(View.VISIBLE);

        walletApi.getWallet("Bearer " + token).enqueue(new Callback<WalletResponse>() {
            @Override
            public void onResponse(Call<WalletResponse> call,
                                   Response<WalletResponse> response) {
                // Callbacks can arrive after the fragment is detached, when `getContext` would be
                // null and the views stale.
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                if (response.isSuccessful() && response.body() != null) {
                    animateBalanceUpdate(response.body().balance);
                } else {
                    Toast.makeText(getContext(), "Failed to load balance", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<WalletResponse> call, Throwable t) {
                if (!isAdded()) return;
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getContext(), "Error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void animateBalanceUpdate(double newBalance) {
        // Uses two decimals in the default locale, e.g. 1234.5 becomes "1234.50"; some locales
        // print a comma as the decimal separator.
        final String newBalanceText = String.format("%.2f", newBalance);

        // Pulses the text to 110% and back within 300 ms.
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(balanceTextView, "scaleX", 1f, 1.1f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(balanceTextView, "scaleY", 1f, 1.1f, 1f);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(scaleX, scaleY);
        animatorSet.setDuration(300);

        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // The text changes as the pulse begins. Because each poll calls this, the balance
                // pulses every five seconds even when its value has not changed.
                balanceTextView.setText(newBalanceText);
            }
        });

        animatorSet.start();
    }

    private void animateRefreshButton() {
        // One full turn in one second.
        ObjectAnimator rotation = ObjectAnimator.ofFloat(refreshButton, "rotation", 0f, 360f);
        rotation.setDuration(1000);
        rotation.start();
    }

    private void fetchTransactions() {
        // Silent variant used by polling, initial load and the refresh after an action.
        fetchTransactions(false);
    }

    private void fetchTransactions(boolean showErrors) {
        // While loading, the shimmer placeholder hides both the list and the empty state. Without
        // a shimmer view in the layout, the list stays as it was during the request.
        if (shimmerContainer != null) {
            shimmerContainer.setVisibility(View.VISIBLE);
            transactionsRecyclerView.setVisibility(View.GONE);
            emptyStateLayout.setVisibility(View.GONE);
        }

        walletApi.getTransactions("Bearer " + token)
                .enqueue(new Callback<List<TransactionResponse>>() {
                    @Override
                    public void onResponse(Call<List<TransactionResponse>> call,
                                           Response<List<TransactionResponse>> response) {
                        if (!isAdded()) return;
                        if (shimmerContainer != null) {
                            shimmerContainer.setVisibility(View.GONE);
                            // The rows already shown, or the empty state, come back; a new list
                            // below replaces them, and a failed load keeps them.
                            showListOrEmptyState();
                        }

                        // A successful status with an empty body is treated like a failure: the
                        // adapter keeps its current rows.
                        if (response.isSuccessful() && response.body() != null) {
                            List<TransactionResponse> transactions = response.body();
                            // The adapter's contents are replaced wholesale with the new list.
                            adapter.setTransactions(transactions);

                            if (transactions.isEmpty()) {
                                emptyStateLayout.setVisibility(View.VISIBLE);
                                transactionsRecyclerView.setVisibility(View.GONE);
                            } else {
                                emptyStateLayout.setVisibility(View.GONE);
                                transactionsRecyclerView.setVisibility(View.VISIBLE);
                            }
                        } else if (showErrors) {
                            String errorMessage = "Failed to load transactions";
                            try {
                                if (response.errorBody() != null) {
                                    // Reading the error body can throw IOException, which is
                                    // caught below and leaves the default message.
                                    String errorStr = response.errorBody().string();
                                    Log.e("FetchTransaction", "Error: " + errorStr);

                                    try {
                                        // A JSON body such as {"message":"Token invalid"} turns
                                        // the toast text into "Token invalid".
                                        JSONObject errorJson = new JSONObject(errorStr);
                                        if (errorJson.has("message")) {
                                            errorMessage = errorJson.getString("message");
                                        }
                                    } catch (JSONException e) {
                                        // Not JSON: keep the default message
                                    }
                                }
                            } catch (IOException e) {
                                Log.e("FetchTransaction", "Error parsing error", e);
                            }
                            Toast.makeText(getContext(), errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<List<TransactionResponse>> call, Throwable t) {
                        if (!isAdded()) return;
                        if (shimmerContainer != null) {
                            shimmerContainer.setVisibility(View.GONE);
                            showListOrEmptyState();
                        }

                        if (showErrors) {
                            Toast.makeText(getContext(), "Network error: " + t.getMessage(), Toast.LENGTH_SHORT).show();
                        }
                        // Logged whether or not a toast was shown.
                        Log.e("FetchTransaction", "Network error", t);
                    }
                });
    }

    /** Shows the rows the list holds, or the empty state when it holds none. */
    private void showListOrEmptyState() {
        // Decided from the adapter's contents, so after a failed load it reflects the last list
        // that loaded.
        boolean empty = adapter.getItemCount() == 0;
        emptyStateLayout.setVisibility(empty ? View.VISIBLE : View.GONE);
        transactionsRecyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
    }

    // ================= REQUESTS =================

    private void requestTopup(double amount) {

        // Repeats the amount dialog's check, so this method sends nothing without a receipt
        // whatever calls it.
        if (receiptImageUri == null) {
            Toast.makeText(getContext(),
                    "Receipt required",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The picked image is decoded and re-encoded as JPEG into the cache; a null part means it
        // could not be opened, decoded or written.
        MultipartBody.Part receiptPart =
                prepareFilePart("receipt",
                        receiptImageUri,
                        "receipt.jpg");

        if (receiptPart == null) {
            Toast.makeText(getContext(),
                    "Failed to process receipt image",
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // The amount goes as a text/plain part in Java's double form, e.g. 100 becomes "100.0".
        RequestBody amountPart =
                toRequestBody(String.valueOf(amount));

        // The result is handled by `commonCallback`, whose "Top-Up" label selects the success
        // text, clears the receipt and flashes the top-up card.
        walletApi.requestTopup(
                        "Bearer " + token,
                        amountPart,
                        receiptPart)
                .enqueue(commonCallback("Top-Up"));
    }

    private void requestTransfer(double amount,
                                 String recipientPhone,
                                 String password) {

        // The phone passed in is the one the server returned during validation, not necessarily
        // the typed text.
        walletApi.requestTransfer(
                        "Bearer " + token,
                        recipientPhone,
                        amount,
                        password)
                .enqueue(commonCallback("Transfer"));
    }

    private void requestWithdrawal(double amount,
                                   String password,
                                   String method,
                                   String bank,
                                   String account) {

        // For telebirr, the bank and account arguments are empty strings.
        walletApi.requestWithdrawal(
                        "Bearer " + token,
                        amount,
                        password,
                        method,
                        bank,
                        account)
                .enqueue(commonCallback("Withdraw"));
    }

    // ================= DIALOGS =================


    private void showAmountDialog(String title,
                                  OnAmountEnteredListener listener) {

        // Builds the shared amount dialog. The listener is called only with a parsed amount above
        // zero and, for Top-Up, only once a receipt is chosen; the dialog is dismissed right after
        // the listener runs.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());

        // No parent is passed because the dialog, not the fragment view, hosts the layout.
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_amount_input, null);
        builder.setView(dialogView);

        TextView dialogTitle = dialogView.findViewById(R.id.dialogTitle);
        ImageView dialogIcon = dialogView.findViewById(R.id.dialogIcon);
        EditText amountInput = dialogView.findViewById(R.id.amountInput);
        MaterialButton quickAmount100 = dialogView.findViewById(R.id.quickAmount100);
        MaterialButton quickAmount500 = dialogView.findViewById(R.id.quickAmount500);
        MaterialButton cancelButton = dialogView.findViewById(R.id.cancelButton);
        MaterialButton confirmButton = dialogView.findViewById(R.id.confirmButton);
        ImageView closeButton = dialogView.findViewById(R.id.closeButton);
        LinearLayout receiptSection = dialogView.findViewById(R.id.receiptSection);
        FrameLayout uploadContainer = dialogView.findViewById(R.id.uploadContainer);
        // Stored in fields rather than locals because the gallery result arrives later in
        // `onActivityResult`, which must update these views.
        dialogReceiptImage = dialogView.findViewById(R.id.receiptImage);
        dialogPlaceholder = dialogView.findViewById(R.id.uploadPlaceholder);

        // Set dialog title and icon based on action type
        dialogTitle.setText(title + " Amount");

        // The exact strings "Withdraw" and "Top-Up" are compared; any other title hides the
        // receipt section and leaves the icon as inflated.
        if (title.equals("Withdraw")) {
            dialogIcon.setImageResource(R.drawable.ic_upload);
            dialogIcon.setBackgroundTintList(getContext().getColorStateList(R.color.error_red_light));
            dialogIcon.setImageTintList(getContext().getColorStateList(R.color.error_red));
            receiptSection.setVisibility(View.GONE);
        } else if (title.equals("Top-Up")) {
            dialogIcon.setImageResource(R.drawable.ic_download);
            dialogIcon.setBackgroundTintList(getContext().getColorStateList(R.color.success_green_light));
            dialogIcon.setImageTintList(getContext().getColorStateList(R.color.success_green));
            receiptSection.setVisibility(View.VISIBLE);
            // Resets the receipt each time a top-up dialog opens, so an image picked for an
            // earlier, abandoned top-up is not sent again.
            receiptImageUri = null;
            dialogReceiptImage.setImageURI(null);
            dialogPlaceholder.setVisibility(View.VISIBLE);
            // The gallery result reaches `onActivityResult` with `REQUEST_RECEIPT_IMAGE`, which
            // sets `receiptImageUri` and swaps the placeholder for the image.
            uploadContainer.setOnClickListener(v -> pickImage(REQUEST_RECEIPT_IMAGE));
        } else {
            receiptSection.setVisibility(View.GONE);
        }

        AlertDialog dialog = builder.create();
        // A transparent window background lets the inflated layout's own background and shape show
        // instead of the default dialog frame.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        // Quick amount buttons
        quickAmount100.setOnClickListener(v -> amountInput.setText("100"));
        // Quick-amount buttons replace whatever is in the field rather than adding to it.
        quickAmount500.setOnClickListener(v -> amountInput.setText("500"));

        // Button clicks
        closeButton.setOnClickListener(v -> dialog.dismiss());
        cancelButton.setOnClickListener(v -> dialog.dismiss());

        confirmButton.setOnClickListener(v -> {
            try {
                // `parseDouble` trims whitespace. For example, " 250 " gives 250, "" or "abc"
                // throws and shows "Invalid amount", and "0" or "-5" shows "Please enter a valid
                // amount".
                double amount = Double.parseDouble(amountInput.getText().toString());
                if (amount > 0) {
                    if (title.equals("Top-Up") && receiptImageUri == null) {
                        Toast.makeText(getContext(), "Please upload a receipt", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The listener runs before dismiss; for withdraw and transfer it opens the
                    // next dialog.
                    listener.onAmountEntered(amount);
                    dialog.dismiss();
                } else {
                    Toast.makeText(getContext(), "Please enter a valid amount", Toast.LENGTH_SHORT).show();
                }
            } catch (NumberFormatException e) {
                Toast.makeText(getContext(), "Invalid amount", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.show();
    }

    /**
     * Builds the transfer recipient dialog. Confirm stays disabled until the server accepts the
     * typed number, and the accepted name and phone are carried to the password step.
     */
    private void showTransferDetailsDialog(double amount) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_transfer_details, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        EditText phoneInput = view.findViewById(R.id.phoneInput);
        TextView recipientNameText = view.findViewById(R.id.recipientNameText);
        TextView recipientErrorText = view.findViewById(R.id.recipientErrorText);
        View contactPicker = view.findViewById(R.id.contactPickerButton);
        LinearLayout recentRecipientsLayout = view.findViewById(R.id.recentRecipientsLayout);
        MaterialButton confirmButton = view.findViewById(R.id.confirmButton);

        // One-element arrays let the lambdas and `validateRecipient` write results that the
        // confirm handler reads later.
        final String[] validatedRecipientName = {null};
        final String[] validatedRecipientPhone = {null};

        // Show recent recipients
        if (!recentRecipients.isEmpty()) {
            recentRecipientsLayout.setVisibility(View.VISIBLE);
            recentRecipientsLayout.removeAllViews();
            for (RecentRecipient recipient : recentRecipients) {
                MaterialButton recentBtn = new MaterialButton(getContext());
                recentBtn.setText(recipient.getName() + "\n" + recipient.getPhone());
                recentBtn.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
                recentBtn.setOnClickListener(v -> {
                    phoneInput.setText(recipient.getPhone());
                    validateRecipient(recipient.getPhone(), recipientNameText, recipientErrorText,
                            confirmButton, validatedRecipientName, validatedRecipientPhone);
                });
                recentRecipientsLayout.addView(recentBtn);
            }
        } else {
            recentRecipientsLayout.setVisibility(View.GONE);
        }

        // Debounce validation
        final Handler validationHandler = new Handler();
        // A holder array lets the watcher replace the pending runnable from inside its own
        // methods.
        final Runnable[] validationRunnable = new Runnable[1];

        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString().trim();
                // The number now in the field: a check answered for another is dropped.
                confirmButton.setTag(phone);

                if (validationRunnable[0] != null) {
                    validationHandler.removeCallbacks(validationRunnable[0]);
                }

                recipientNameText.setVisibility(View.GONE);
                recipientErrorText.setVisibility(View.GONE);
                // Any edit disables confirm and forgets the earlier result until a new check
                // succeeds.
                confirmButton.setEnabled(false);
                validatedRecipientName[0] = null;
                validatedRecipientPhone[0] = null;

                // Only trimmed lengths of 10 or 13 trigger a check; at any other length confirm
                // simply stays disabled.
                if (phone.length() == 10 || phone.length() == 13) {
                    recipientNameText.setText("Checking...");
                    recipientNameText.setVisibility(View.VISIBLE);

                    validationRunnable[0] = () -> {
                        validateRecipient(phone, recipientNameText, recipientErrorText,
                                confirmButton, validatedRecipientName, validatedRecipientPhone);
                    };
                    validationHandler.postDelayed(validationRunnable[0], 800);
                }
            }
        });

        contactPicker.setOnClickListener(v -> {
            // Lets `onActivityResult` find this dialog's field. Filling it there fires the
            // watcher, which then validates the picked number.
            currentPhoneInput = phoneInput;
            Intent intent = new Intent(Intent.ACTION_PICK,
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
            startActivityForResult(intent, REQUEST_CONTACT_PICK);
        });

        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dialog.dismiss());

        confirmButton.setOnClickListener(v -> {
            // Checked again even though confirm is disabled without a result, because the arrays
            // are the only source of the values sent.
            if (validatedRecipientPhone[0] == null || validatedRecipientName[0] == null) {
                Toast.makeText(getContext(), "Please enter a valid recipient phone number",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            String recipientPhone = validatedRecipientPhone[0];
            String recipientName = validatedRecipientName[0];
            // The details dialog closes before the password dialog opens; the amount comes from
            // this method's argument.
            dialog.dismiss();

            showPasswordDialog(pwd -> {
                // Remember the recipient before sending the transfer
                addRecentRecipient(recipientName, recipientPhone);
                requestTransfer(amount, recipientPhone, pwd);
            });
        });

        dialog.show();
    }

    /**
     * The outcome is written into the caller's arrays and views, unless the number was edited
     * since the check was sent (the confirm button's tag holds the number in the field).
     */
    private void validateRecipient(String phone, TextView nameText, TextView errorText,
                                   MaterialButton confirmButton, String[] validatedName,
                                   String[] validatedPhone) {
        // Sends the captured phone to the server. On success it stores the name and phone that the
        // server returns, which then become the values the transfer sends, and enables confirm.
        walletApi.validateReceiver("Bearer " + token, phone).enqueue(new Callback<RecipientResponse>() {
            @Override
            public void onResponse(Call<RecipientResponse> call, Response<RecipientResponse> response) {
                // `isAdded` guards against a detached fragment; the tag comparison drops replies
                // for a number no longer in the field.
                if (!isAdded() || !phone.equals(confirmButton.getTag())) return;
                if (response.isSuccessful() && response.body() != null) {
                    RecipientResponse recipient = response.body();
                    nameText.setText("✓ " + recipient.getName());
                    nameText.setTextColor(getResources().getColor(R.color.success_green));
                    nameText.setVisibility(View.VISIBLE);
                    errorText.setVisibility(View.GONE);
                    confirmButton.setEnabled(true);
                    validatedName[0] = recipient.getName();
                    validatedPhone[0] = recipient.getPhone();
                } else {
                    String errorMessage = "Recipient not found";
                    // Any problem reading or parsing the body, including non-JSON text, leaves the
                    // message "Recipient not found".
                    try {
                        if (response.errorBody() != null) {
                            String errorStr = response.errorBody().string();
                            JSONObject errorJson = new JSONObject(errorStr);
                            if (errorJson.has("message")) {
                                errorMessage = errorJson.getString("message");
                            }
                        }
                    } catch (Exception e) {
                        Log.e("ValidateRecipient", "Error parsing error", e);
                    }
                    nameText.setVisibility(View.GONE);
                    errorText.setText("✗ " + errorMessage);
                    errorText.setTextColor(getResources().getColor(R.color.error_red));
                    errorText.setVisibility(View.VISIBLE);
                    confirmButton.setEnabled(false);
                    // A failed check clears earlier results, so confirm cannot send a number that
                    // was valid before.
                    validatedName[0] = null;
                    validatedPhone[0] = null;
                }
            }

            @Override
            public void onFailure(Call<RecipientResponse> call, Throwable t) {
                if (!isAdded() || !phone.equals(confirmButton.getTag())) return;
                nameText.setVisibility(View.GONE);
                errorText.setText("✗ Network error: " + t.getMessage());
                errorText.setTextColor(getResources().getColor(R.color.error_red));
                errorText.setVisibility(View.VISIBLE);
                confirmButton.setEnabled(false);
                validatedName[0] = null;
                validatedPhone[0] = null;
            }
        });
    }

    /**
     * Builds the withdrawal details dialog: a payout method must be chosen, and the bank method
     * also needs an account number before the password step.
     */
    private void showWithdrawDetailsDialog(double amount) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_withdraw_details, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RadioGroup methodGroup =
                view.findViewById(R.id.methodRadioGroup);

        View telebirrContainer =
                view.findViewById(R.id.telebirrContainer);
        View bankContainer =
                view.findViewById(R.id.bankContainer);

        Spinner bankSpinner =
                view.findViewById(R.id.bankSpinner);

        EditText accountInput =
                view.findViewById(R.id.accountInput);

        // The visible label of the selected entry is sent as the bank value exactly as written
        // here.
        String[] banks = {
                "CBE",
                "Awash Bank",
                "Dashen Bank",
                "Abyssinia Bank",
                "Coop Bank"
        };

        ArrayAdapter<String> bankAdapter =
                new ArrayAdapter<>(getContext(),
                        android.R.layout.simple_spinner_item,
                        banks);
        bankAdapter.setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        bankSpinner.setAdapter(bankAdapter);

        // Switching the radio button only changes which inputs are visible; the values are read
        // when confirm is pressed.
        methodGroup.setOnCheckedChangeListener((group, checkedId) -> {

            if (checkedId == R.id.radioTelebirr) {
                telebirrContainer.setVisibility(View.VISIBLE);
                bankContainer.setVisibility(View.GONE);
            } else {
                telebirrContainer.setVisibility(View.GONE);
                bankContainer.setVisibility(View.VISIBLE);
            }
        });

        view.findViewById(R.id.cancelButton)
                .setOnClickListener(v -> dialog.dismiss());

        View confirmButton =
                view.findViewById(R.id.confirmButton);

        confirmButton.setOnClickListener(v -> {

            int selectedId =
                    methodGroup.getCheckedRadioButtonId();
            // `NO_ID` means no radio button is checked yet.
            if (selectedId == View.NO_ID) {
                Toast.makeText(getContext(),
                        "Select method",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // Any checked id other than the telebirr button counts as "bank".
            String method =
                    selectedId == R.id.radioTelebirr ?
                            "telebirr" : "bank";

            String bankName = "";
            String accNum = "";

            // Only the bank method reads the spinner and account field, so telebirr sends empty
            // bank and account strings.
            if (method.equals("bank")) {

                bankName = bankSpinner
                        .getSelectedItem()
                        .toString();

                accNum = accountInput
                        .getText()
                        .toString()
                        .trim();

                if (accNum.isEmpty()) {
                    Toast.makeText(getContext(),
                            "Enter account number",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Effectively final copies, because the password lambda cannot capture the reassigned
            // locals.
            String finalBank = bankName;
            String finalAcc = accNum;

            dialog.dismiss();

            showPasswordDialog(pwd ->
                    requestWithdrawal(
                            amount,
                            pwd,
                            method,
                            finalBank,
                            finalAcc));

        });

        dialog.show();
    }

    /**
     * Asks for the password and passes the trimmed, non-empty value to the listener. The dialog
     * closes first, so the request starts with no dialog on screen.
     */
    private void showPasswordDialog(OnPasswordEnteredListener listener) {

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_password, null);
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        EditText passInput =
                view.findViewById(R.id.passwordInput);

        view.findViewById(R.id.cancelButton)
                .setOnClickListener(v -> dialog.dismiss());

        view.findViewById(R.id.confirmButton)
                .setOnClickListener(v -> {
                    String pwd =
                            passInput.getText()
                                    .toString()
                                    .trim();

                    if (pwd.isEmpty()) {
                        Toast.makeText(getContext(),
                                "Enter password",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }
                    dialog.dismiss();
                    listener.onPasswordEntered(pwd);
                });

        dialog.show();
    }

    // ================= COMMON CALLBACK =================

    private Callback<GenericResponse> commonCallback(String action) {
        // One callback shape serves all three actions; the action label picks the fallback
        // message, the success dialog text and which card flashes.
        return new Callback<GenericResponse>() {
            @Override
            public void onResponse(Call<GenericResponse> call,
                                   Response<GenericResponse> response) {
                if (!isAdded()) return;

                if (response.isSuccessful() && response.body() != null) {
                    String message = response.body().message;
                    // On success, it shows the result dialog, refreshes balance and transactions
                    // silently, and flashes the card green.
                    showSuccessDialog(action, message);
                    fetchWalletBalance();
                    fetchTransactions();
                    animateActionCard(action, true);

                    if (action.equals("Top-Up")) {
                        // Cleared only after a successful top-up; opening the Top-Up dialog again
                        // resets it anyway.
                        receiptImageUri = null;
                    }
                } else {
                    String errorMessage = action + " failed";
                    try {
                        if (response.errorBody() != null) {
                            String errorStr = response.errorBody().string();
                            Log.e("MainEarnings", "Error response: " + errorStr);

                            try {
                                JSONObject errorJson = new JSONObject(errorStr);
                                if (errorJson.has("message")) {
                                    errorMessage = errorJson.getString("message");
                                }
                            } catch (JSONException e) {
                                // A body that is not JSON is shown as it is.
                                errorMessage = errorStr;
                            }
                        }
                    } catch (IOException e) {
                        Log.e("MainEarnings", "Error parsing error body", e);
                    }

                    // The status code can override the message. For example, a 400 whose message
                    // contains "Insufficient" on a "Withdraw" becomes "Insufficient balance for
                    // this withdraw", while a 400 with other text keeps the server's message.
                    if (response.code() == 400) {
                        if (errorMessage.toLowerCase().contains("insufficient")) {
                            errorMessage = "Insufficient balance for this " + action.toLowerCase();
                        } else if (errorMessage.toLowerCase().contains("yourself")) {
                            errorMessage = "Cannot transfer to yourself";
                        } else if (errorMessage.toLowerCase().contains("not approved") ||
                                errorMessage.toLowerCase().contains("not available")) {
                            errorMessage = "Recipient user not available or not approved";
                        }
                    } else if (response.code() == 401) {
                        errorMessage = "Session expired. Please login again";
                    } else if (response.code() == 403) {
                        errorMessage = "Invalid password. Please try again";
                    } else if (response.code() == 404) {
                        errorMessage = "Recipient not found. Please check the phone number";
                    } else if (response.code() == 422) {
                        // For 422, the server's message is kept when one was found; the generic
                        // hint replaces only the default.
                        if (errorMessage.equals(action + " failed")) {
                            errorMessage = "Please check your input and try again";
                        }
                    }

                    Toast.makeText(getContext(),
                            errorMessage,
                            Toast.LENGTH_LONG).show();
                    // Flashes the card red on any non-success reply.
                    animateActionCard(action, false);
                }
            }

            @Override
            public void onFailure(Call<GenericResponse> call, Throwable t) {
                if (!isAdded()) return;
                String errorMessage = "Network error: ";

                // Known connection exception types get fixed text; anything else shows the
                // exception's own message.
                if (t instanceof UnknownHostException) {
                    errorMessage += "Cannot reach server. Please check your connection";
                } else if (t instanceof SocketTimeoutException) {
                    errorMessage += "Request timed out. Please try again";
                } else if (t instanceof ConnectException) {
                    errorMessage += "Cannot connect to server";
                } else {
                    errorMessage += t.getMessage();
                }

                Toast.makeText(getContext(),
                        errorMessage,
                        Toast.LENGTH_LONG).show();
                animateActionCard(action, false);
                Log.e("MainEarnings", action + " network error", t);
            }
        };
    }

    /**
     * Builds the result dialog. A server message containing "pending" or "approval" in any case
     * gives a "Request Submitted" title and an hourglass; otherwise a check mark is shown, and
     * Transfer's text becomes a fixed sentence.
     */
    private void showSuccessDialog(String action, String message) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getContext());
        View dialogView = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_success, null);
        builder.setView(dialogView);

        TextView successTitle = dialogView.findViewById(R.id.successTitle);
        TextView successMessage = dialogView.findViewById(R.id.successMessage);
        TextView amountText = dialogView.findViewById(R.id.amountText);
        MaterialButton okButton = dialogView.findViewById(R.id.okButton);

        String title = action + " Successful!";
        String displayMessage = message;

        // Check if it's pending approval
        if (message != null && (message.toLowerCase().contains("pending") ||
                message.toLowerCase().contains("approval"))) {
            // In the pending case, Transfer has no fixed text and keeps the server message.
            title = action + " Request Submitted";
            if (action.equals("Top-Up")) {
                displayMessage = "Your top-up request has been submitted and is pending admin approval. You'll be notified once it's processed.";
            } else if (action.equals("Withdraw")) {
                displayMessage = "Your withdrawal request has been submitted and is pending admin approval. Funds will be processed within 24 hours.";
            }
            amountText.setText("⏳");
        } else {
            if (action.equals("Transfer")) {
                displayMessage = "Money transferred successfully!";
            }
            amountText.setText("✓");
        }

        successTitle.setText(title);
        successMessage.setText(displayMessage);

        AlertDialog dialog = builder.create();
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        okButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Finds the card as the parent of the action's button and fades its background from
     * transparent to the result color and back over 800 ms. The card is left with a transparent
     * background color.
     */
    private void animateActionCard(String action, boolean success) {
        View card = null;
        int colorFrom = getResources().getColor(android.R.color.transparent);
        int colorTo = success ?
                getResources().getColor(R.color.cofirm_green) :
                getResources().getColor(android.R.color.holo_red_dark);

        // Matched in lower case, so "Top-Up" maps to "top-up"; an unknown action finds no card and
        // skips the animation.
        switch (action.toLowerCase()) {
            case "withdraw":
                card = (View) withdrawButton.getParent();
                break;
            case "top-up":
                card = (View) topupButton.getParent();
                break;
            case "transfer":
                card = (View) transferButton.getParent();
                break;
        }

        if (card != null) {
            ValueAnimator colorAnim = ValueAnimator.ofObject(
                    new ArgbEvaluator(), colorFrom, colorTo, colorFrom);
            colorAnim.setDuration(800);
            final View finalCard = card;
            colorAnim.addUpdateListener(animator ->
                    finalCard.setBackgroundColor((int) animator.getAnimatedValue()));
            colorAnim.start();
        }
    }

    // ================= IMAGE HELPERS =================

    private void pickImage(int requestCode) {

        // Opens the gallery; the choice arrives in `onActivityResult` under the given request
        // code.
        Intent intent =
                new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Routes a picker result by request code. Cancelled results and those without data are
     * ignored.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 @Nullable Intent data) {

        super.onActivityResult(requestCode,
                resultCode,
                data);

        if (resultCode == Activity.RESULT_OK &&
                data != null) {

            Uri uri = data.getData();

            if (requestCode == REQUEST_RECEIPT_IMAGE) {
                // The receipt branch does not check the uri for null. A null uri leaves the
                // receipt unset, so the amount dialog still refuses a top-up.
                receiptImageUri = uri;
                if (dialogReceiptImage != null) {
                    dialogReceiptImage.setImageURI(uri);
                    dialogReceiptImage.setAlpha(1f);
                    if (dialogPlaceholder != null) {
                        dialogPlaceholder.setVisibility(View.GONE);
                    }
                }
            } else if (requestCode == REQUEST_CONTACT_PICK && uri != null) {
                // Reads the picked phone row and takes the NUMBER column of its first row;
                // `getColumnIndex` returns -1 when that column is missing, which the next check
                // skips.
                Cursor cursor = requireContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int numberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                        if (numberIndex >= 0) {
                            String number = cursor.getString(numberIndex);
                            if (currentPhoneInput != null) {
                                // The number goes in as stored in contacts, and the watcher then
                                // validates it only if its trimmed length is 10 or 13.
                                currentPhoneInput.setText(number);
                            }
                        }
                    }
                    // Closed here on every path that opened it.
                    cursor.close();
                }
            }
        }
    }

    // Store reference to current phone input for contact picker
    private EditText currentPhoneInput;

    private RequestBody toRequestBody(String value) {
        // Wraps a plain string as a text/plain multipart body.
        return RequestBody.create(
                MediaType.parse("text/plain"), value);
    }

    /**
     * Builds the form part from the compressed cache file, so the uploaded file name is that
     * file's name, e.g. "compressed_<millis>_receipt.jpg", and not the default name alone.
     */
    private MultipartBody.Part prepareFilePart(
            String partName,
            Uri fileUri,
            String defaultFileName) {

        String filePath =
                compressToCacheFile(fileUri, defaultFileName);

        // Null propagates to `requestTopup`, which then shows a toast instead of sending.
        if (filePath == null) return null;

        File file = new File(filePath);

        RequestBody requestFile =
                RequestBody.create(
                        MediaType.parse("image/jpeg"),
                        file);

        return MultipartBody.Part.createFormData(
                partName,
                file.getName(),
                requestFile);
    }

    /**
     * Decodes the image at `uri` and writes it as JPEG at quality 70 to a new cache file,
     * returning that file's path. It returns null for a null uri, an unopenable stream, an
     * undecodable image, or an IOException.
     */
    private String compressToCacheFile(Uri uri, String defaultFileName) {
        try {
            if (uri == null) return null;

            // The millisecond timestamp in the name gives each call its own file.
            File compressedFile = new File(requireContext().getCacheDir(),
                    "compressed_" + System.currentTimeMillis() + "_" + defaultFileName);

            try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri)) {
                if (inputStream == null) return null;

                // Decodes the image at full size, so a large photo needs memory for the whole
                // bitmap.
                android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeStream(inputStream);
                if (bitmap == null) return null;

                try (java.io.FileOutputStream fos = new java.io.FileOutputStream(compressedFile)) {
                    bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, fos);
                    return compressedFile.getAbsolutePath();
                }
            }
        } catch (IOException e) {
            Log.e("MainEarnings", "Error processing image", e);
            return null;
        }
    }

    // ================= RECENT RECIPIENTS HELPERS =================

    private void loadRecentRecipients() {
        // "[]" as the default gives an empty list on first run.
        String json = recentRecipientsPrefs.getString("recipients", "[]");
        Gson gson = new Gson();
        // The anonymous TypeToken subclass keeps the generic element type that Gson needs to build
        // `RecentRecipient` objects.
        Type listType = new TypeToken<List<RecentRecipient>>(){}.getType();
        List<RecentRecipient> loaded = gson.fromJson(json, listType);
        // Gson returns null for JSON such as "null"; the guard keeps the current list in that
        // case.
        if (loaded != null) {
            recentRecipients = loaded;
        }
    }

    private void saveRecentRecipients() {
        Gson gson = new Gson();
        String json = gson.toJson(recentRecipients);
        // `apply` writes to disk asynchronously; the in-memory list is already updated.
        recentRecipientsPrefs.edit().putString("recipients", json).apply();
    }

    /**
     * Moves the recipient to the front, removing any earlier entry with the same phone, then trims
     * to the cap and saves. For example, [A,B,C] plus B gives [B,A,C], and then adding D gives
     * [D,B,A].
     */
    private void addRecentRecipient(String name, String phone) {
        // Remove if already exists
        for (int i = 0; i < recentRecipients.size(); i++) {
            if (recentRecipients.get(i).getPhone().equals(phone)) {
                recentRecipients.remove(i);
                break;
            }
        }

        // Add to beginning
        recentRecipients.add(0, new RecentRecipient(name, phone, System.currentTimeMillis()));

        // Keep only max recipients
        while (recentRecipients.size() > MAX_RECENT_RECIPIENTS) {
            // Drops from the end, which holds the least recently used entries.
            recentRecipients.remove(recentRecipients.size() - 1);
        }

        saveRecentRecipients();
    }

    /**
     * Receives an amount already parsed and above zero; for Top-Up, a receipt has also been
     * chosen.
     */
    interface OnAmountEnteredListener {
        void onAmountEntered(double amount);
    }

    /**
     * Receives the trimmed password, which is never empty.
     */
    private interface OnPasswordEnteredListener {
        void onPasswordEntered(String password);
    }
}
