/*
 * Gates entry to the company rides screen on a server-side agreement. On creation it reads the
 * bearer token from the "auth" preferences, hides the content view and asks the server whether the
 * driver has already agreed. A driver who has agreed is forwarded straight to CompanyRides;
 * otherwise the content is revealed. Tapping agree posts the acceptance, and on success stores a
 * corporate-mode flag in the "corporate" preferences and forwards the same way. Both requests run
 * as asynchronous Retrofit callbacks, so the screen stays hidden until the status reply or a
 * failure arrives.
 */
package com.zenrira.ecabdriverapp.Test;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.zenrira.ecabdriverapp.ApiClient;
import com.zenrira.ecabdriverapp.R;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CompanyAgreement extends AppCompatActivity {

    /**
     * Read once in onCreate; both requests send it with a "Bearer " prefix.
     */
    private String token;
    private View mainLayout; // Reference to the layout to toggle visibility

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_company_agreement);

        // Setup Initial UI State (Hidden to prevent accidental clicks/flash)
        mainLayout = findViewById(android.R.id.content);
        // The content root stays invisible until verifyAgreementStatus decides, so a driver who
        // has already agreed is forwarded without the agreement ever showing.
        mainLayout.setVisibility(View.INVISIBLE);

        // Setup Token & Verify Agreement
        SharedPreferences prefs = getSharedPreferences("auth", Context.MODE_PRIVATE);
        token = prefs.getString("token", null);

        // Both endpoints need the token, so a missing or empty value ends the activity instead of
        // starting the status check.
        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Authentication error", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            verifyAgreementStatus();
        }

        // Setup Buttons
            MaterialButton btnAgree = findViewById(R.id.btnAgree);
            MaterialButton btnCancel = findViewById(R.id.btnCancel);
            btnAgree.setOnClickListener(v -> {
                // The button is disabled while the accept request is in flight so repeated taps
                // don't queue duplicate requests; both callbacks enable it again.
                btnAgree.setEnabled(false);
                // Call the accept endpoint
                ApiClient.getApiService().acceptAgreement("Bearer " + token).enqueue(new Callback<ResponseBody>() {
                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        btnAgree.setEnabled(true);
                        if (response.isSuccessful()) {
                            SharedPreferences prefs = getSharedPreferences("corporate", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            // The flag is written only after a successful reply; apply() saves in
                            // the background, and nothing in this class reads the flag back.
                            editor.putBoolean("is_corporate_mode_active", true);
                            editor.apply();
                            startActivity(new Intent(CompanyAgreement.this, CompanyRides.class));
                            // Finishing removes the agreement screen from the back stack, so Back
                            // from CompanyRides does not return here.
                            finish();
                        } else {
                            Toast.makeText(CompanyAgreement.this, "Failed to accept agreement", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        btnAgree.setEnabled(true);
                        Toast.makeText(CompanyAgreement.this, "Network error", Toast.LENGTH_SHORT).show();
                    }
                });
            });
            btnCancel.setOnClickListener(v -> {
                // Cancel takes the same path as the system Back action.
                onBackPressed(); // Cancel exits
            });
    }

    /**
     * Calls the check status API to see if agreement is already signed.
     */
    private void verifyAgreementStatus() {
        // Any outcome other than a parsed "has_agreed" of true ends in the content being shown, so
        // the driver can still reach the agree and cancel buttons.
        ApiClient.getApiService().checkAgreementStatus("Bearer " + token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful() && response.body() != null) {
                    try {
                        // OkHttp lets a response body be read only once, so the text is taken into
                        // a local before parsing.
                        String jsonString = response.body().string();
                        JSONObject jsonObject = new JSONObject(jsonString);

                        // optBoolean yields false when the key is missing or not a boolean, so a
                        // reply such as {} shows the agreement.
                        boolean hasAgreed = jsonObject.optBoolean("has_agreed", false);

                        if (hasAgreed) {
                            // User already agreed -> Skip this screen
                            startActivity(new Intent(CompanyAgreement.this, CompanyRides.class));
                            finish();
                        } else {
                            // User hasn't agreed -> Show the UI
                            mainLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        // Malformed JSON lands here and still makes the screen visible below.
                        e.printStackTrace();
                        // Show UI if parsing fails so the user isn't stuck
                        mainLayout.setVisibility(View.VISIBLE);
                    }
                } else {
                    // API error -> Show UI to be safe
                    mainLayout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Network error -> Show UI to be safe
                mainLayout.setVisibility(View.VISIBLE);
                // Only the failure path tells the driver something went wrong; unsuccessful HTTP
                // replies reveal the screen silently.
                Toast.makeText(CompanyAgreement.this, "Network error checking status", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Defers to the default back handling, which finishes this activity.
        super.onBackPressed();
    }
}
