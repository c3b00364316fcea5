/*
 * Builds one Bearer header from the stored token in onCreate and uses it for every request. The
 * screen shows the two-factor state from the profile, toggles it on the server, asks for a data
 * export, and runs the password-change and account-deletion dialogs. Results arrive on the main
 * thread, so callbacks update views and show toasts directly, with error texts taken from the
 * server's "message" through messageOf. A deleted account clears the stored session and restarts
 * at the sign-in screen.
 */
package com.zenrira.ecabdriverapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Password, two-factor sign-in, a copy of the driver's data, and deleting the account. */
public class PrivacySecurityActivity extends AppCompatActivity {

    private static final String TAG = "PrivacySecurity";

    private TextView tvTwoFactorStatus;
    private ApiService apiService;
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_security);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        apiService = ApiClient.getApiService();
        authToken = "Bearer " + getSharedPreferences("auth", MODE_PRIVATE).getString("token", "");

        tvTwoFactorStatus = findViewById(R.id.tvTwoFactorStatus);
        findViewById(R.id.changePasswordLayout).setOnClickListener(v -> showChangePasswordDialog());
        findViewById(R.id.twoFactorLayout).setOnClickListener(v -> toggleTwoFactor());
        findViewById(R.id.downloadDataLayout).setOnClickListener(v -> requestDataDownload());
        findViewById(R.id.deleteAccountLayout).setOnClickListener(v -> showDeleteAccountDialog());

        // Only the two-factor label needs server data before the first tap; the other rows fetch
        // nothing until tapped.
        loadTwoFactorStatus();
    }

    /**
     * Failures are only logged, so on any error the label keeps whatever text the layout gives it.
     */
    private void loadTwoFactorStatus() {
        apiService.getDriverProfile(authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject driver = new JSONObject(response.body().string()).getJSONObject("driver");
                        // A profile without two_factor_enabled shows as disabled.
                        showTwoFactor(driver.optBoolean("two_factor_enabled", false));
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing profile response: " + e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error loading profile: " + t.getMessage());
            }
        });
    }

    private void showTwoFactor(boolean enabled) {
        tvTwoFactorStatus.setText(enabled ? "Enabled" : "Disabled");
        // Green for enabled and gray for disabled.
        tvTwoFactorStatus.setTextColor(getResources().getColor(enabled ? R.color.success_green : R.color.gray, null));
    }

    private void toggleTwoFactor() {
        // The label is set from the state the server returns, not flipped locally.
        apiService.toggleTwoFactor(authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                try {
                    if (response.isSuccessful() && response.body() != null) {
                        JSONObject json = new JSONObject(response.body().string());
                        showTwoFactor(json.optBoolean("two_factor_enabled", false));
                        toast(json.optString("message", "Two-factor authentication updated"));
                        // Returning here skips the failure toast below; a 2xx with no body, or
                        // with JSON that fails to parse, falls through to it.
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing 2FA response: " + e.getMessage());
                }
                // On a 2xx reply errorBody is null, so messageOf lands in its catch and the
                // fallback text is shown.
                toast(messageOf(response, "Failed to update two-factor authentication"));
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                toast("Network error. Please try again.");
            }
        });
    }

    private void requestDataDownload() {
        apiService.requestDataDownload(authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Success only means the request was accepted; the reply body is not read, and the
                // toast tells the driver the export comes by email.
                if (response.isSuccessful()) {
                    toast("Data download requested. You will receive an email shortly.");
                } else {
                    toast(messageOf(response, "Failed to request data download"));
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                toast("Network error. Please try again.");
            }
        });
    }

    private void showChangePasswordDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_change_password, null);
        // The dialog uses its own buttons in the custom view rather than AlertDialog buttons, so
        // it stays open until the code dismisses it and a failed change keeps the typed passwords.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.ModernDialogTheme).setView(view).create();
        EditText current = view.findViewById(R.id.etCurrentPassword);
        EditText newPassword = view.findViewById(R.id.etNewPassword);
        EditText confirm = view.findViewById(R.id.etConfirmPassword);

        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.confirmButton).setOnClickListener(v -> {
            if (!validatePasswords(current, newPassword, confirm)) {
                return;
            }
            // Passwords go untrimmed, so leading or trailing spaces are part of them, as they are
            // in validatePasswords.
            Map<String, Object> body = new HashMap<>();
            body.put("current_password", current.getText().toString());
            body.put("new_password", newPassword.getText().toString());
            body.put("new_password_confirmation", confirm.getText().toString());
            apiService.changePassword(authToken, body).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        toast("Password changed successfully");
                        dialog.dismiss();
                    } else {
                        // The server's message goes on the current-password field and the dialog
                        // stays open for another try.
                        current.setError(messageOf(response, "Failed to change password"));
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    toast("Network error. Please try again.");
                }
            });
        });
        dialog.show();
    }

    /** Each field shows its own error; true when all are filled and the new password is usable. */
    static boolean validatePasswords(EditText current, EditText newPassword, EditText confirm) {
        // Every check runs, so several fields can show errors at once.
        boolean isValid = true;
        if (current.getText().toString().isEmpty()) {
            current.setError("Current password is required");
            isValid = false;
        }
        String next = newPassword.getText().toString();
        // Six characters minimum: "abc12" fails here, and the same-as-current check below runs
        // only once the length passes.
        if (next.length() < 6) {
            newPassword.setError("Password must be at least 6 characters");
            isValid = false;
        } else if (next.equals(current.getText().toString())) {
            newPassword.setError("New password must differ from the current one");
            isValid = false;
        }
        // Checked independently of the length rule, so a short password typed differently in the
        // confirmation marks both fields.
        if (!next.equals(confirm.getText().toString())) {
            confirm.setError("Passwords do not match");
            isValid = false;
        }
        return isValid;
    }

    private void showDeleteAccountDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_delete_account, null);
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.ModernDialogTheme).setView(view).create();
        EditText password = view.findViewById(R.id.etPasswordConfirm);

        view.findViewById(R.id.cancelButton).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.confirmButton).setOnClickListener(v -> {
            // The password is only checked for being non-empty; the server decides whether it is
            // correct.
            if (password.getText().toString().isEmpty()) {
                password.setError("Enter your password");
                return;
            }
            apiService.deleteAccount(authToken, password.getText().toString()).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // A rejection keeps the dialog open and shows the server's message on the
                    // password field.
                    if (!response.isSuccessful()) {
                        password.setError(messageOf(response, "Failed to delete account"));
                        return;
                    }
                    dialog.dismiss();
                    toast("Account deleted");
                    // Clears every key in prefs auth, including the token the other screens read.
                    getSharedPreferences("auth", Context.MODE_PRIVATE).edit().clear().apply();
                    Intent intent = new Intent(PrivacySecurityActivity.this, LoginActivity.class);
                    // NEW_TASK with CLEAR_TASK drops every activity of the task, so Back cannot
                    // return to a signed-in screen.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    toast("Network error. Please try again.");
                }
            });
        });
        dialog.show();
    }

    /** The server's "message" from an error reply, else the fallback. */
    private static String messageOf(Response<ResponseBody> response, String fallback) {
        try {
            // Unlike LoginActivity.errorMessage, a missing "message" key gives the plain fallback
            // with no HTTP code; an error body {"error":"x"} shows just the fallback.
            return new JSONObject(response.errorBody().string()).optString("message", fallback);
        } catch (Exception e) {
            return fallback;
        }
    }

    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
