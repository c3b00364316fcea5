/*
 * Loads the driver's profile from the server into seven text fields, lets the driver edit them,
 * and sends them back as one map. Both requests use the Bearer header built in onCreate from the
 * stored token. Their callbacks run on the main thread, so they set fields and show snackbars
 * directly. The name travels as one string: it is split into first and last on load and joined
 * again on save, which runs only after validateInputs passes.
 */
package com.zenrira.ecabdriverapp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.util.Patterns;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Personal details of the driver, filled from the profile and saved back to it. */
public class EditProfileActivity extends AppCompatActivity {

    private static final String TAG = "EditProfile";

    private TextInputEditText etFirstName;
    private TextInputEditText etLastName;
    private TextInputEditText etEmail;
    private TextInputEditText etPhone;
    private TextInputEditText etDriverLicense;
    private TextInputEditText etEmergencyName;
    private TextInputEditText etEmergencyPhone;
    private MaterialButton btnSave;

    private ApiService apiService;
    /**
     * Built once in onCreate from prefs auth/token with the Bearer prefix, and sent unchanged with
     * both the load and the save request.
     */
    private String authToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // ApiClient.init must have run earlier in the process; otherwise this is null and the
        // first request call throws.
        apiService = ApiClient.getApiService();
        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        authToken = "Bearer " + prefs.getString("token", "");

        etFirstName = findViewById(R.id.etFirstName);
        etLastName = findViewById(R.id.etLastName);
        etEmail = findViewById(R.id.etEmail);
        etPhone = findViewById(R.id.etPhone);
        etDriverLicense = findViewById(R.id.etDriverLicense);
        etEmergencyName = findViewById(R.id.etEmergencyName);
        etEmergencyPhone = findViewById(R.id.etEmergencyPhone);
        btnSave = findViewById(R.id.btnSave);

        btnSave.setOnClickListener(v -> saveProfile());
        findViewById(R.id.btnCancel).setOnClickListener(v -> finish());

        // Called last, after every field is bound, because the reply fills these fields.
        loadProfile();
    }

    private void loadProfile() {
        apiService.getDriverProfile(authToken).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A non-2xx status or a missing body both end here with a snackbar, leaving the
                // fields as the layout had them.
                if (!response.isSuccessful() || response.body() == null) {
                    showError("Failed to load profile data");
                    return;
                }
                try {
                    // The reply must hold a "driver" object; its absence, or a body that is not
                    // JSON, throws into the catch below. The body stream is read once here.
                    JSONObject driver = new JSONObject(response.body().string()).getJSONObject("driver");
                    String name = driver.optString("name", "").trim();
                    // Splits at the first space only: "Jo Ann Smith" gives first name "Jo" and
                    // last name "Ann Smith", while a single word fills only the first name.
                    int space = name.indexOf(' ');
                    etFirstName.setText(space < 0 ? name : name.substring(0, space));
                    etLastName.setText(space < 0 ? "" : name.substring(space + 1));
                    // optString with a default makes a missing key leave the field empty instead
                    // of throwing.
                    etEmail.setText(driver.optString("email", ""));
                    etPhone.setText(driver.optString("phone", ""));
                    etDriverLicense.setText(driver.optString("license_number", ""));
                    etEmergencyName.setText(driver.optString("emergency_contact_name", ""));
                    etEmergencyPhone.setText(driver.optString("emergency_contact_phone", ""));
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing profile response: " + e.getMessage());
                    showError("Error loading profile data");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error loading profile: " + t.getMessage());
                showError("Network error. Please try again.");
            }
        });
    }

    private void saveProfile() {
        if (!validateInputs()) {
            return;
        }

        // Keys mirror those read in loadProfile, so an unchanged profile sends its values back,
        // except that the name is rebuilt from the two fields.
        Map<String, Object> profile = new HashMap<>();
        // Joined with one space and trimmed, so an empty last name sends "Jo" rather than "Jo ".
        profile.put("name", (text(etFirstName) + " " + text(etLastName)).trim());
        profile.put("email", text(etEmail));
        profile.put("phone", text(etPhone));
        profile.put("license_number", text(etDriverLicense));
        profile.put("emergency_contact_name", text(etEmergencyName));
        profile.put("emergency_contact_phone", text(etEmergencyPhone));

        // Disabled until a reply or failure arrives, so a second tap cannot send a duplicate
        // update; both callbacks enable it again.
        btnSave.setEnabled(false);
        apiService.updateDriverProfile(authToken, profile).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                btnSave.setEnabled(true);
                if (response.isSuccessful()) {
                    Toast.makeText(EditProfileActivity.this, "Profile updated successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showError("Failed to update profile");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                btnSave.setEnabled(true);
                Log.e(TAG, "Error saving profile: " + t.getMessage());
                showError("Network error. Please try again.");
            }
        });
    }

    /**
     * Every check runs rather than stopping at the first, so each invalid field shows its own
     * error at once.
     */
    private boolean validateInputs() {
        boolean isValid = true;
        if (text(etFirstName).isEmpty()) {
            etFirstName.setError("First name is required");
            isValid = false;
        }
        // Android's email pattern; an empty field fails it, so email is required.
        if (!Patterns.EMAIL_ADDRESS.matcher(text(etEmail)).matches()) {
            etEmail.setError("Enter a valid email");
            isValid = false;
        }
        // An optional plus, then 9 to 15 digits and nothing else: "+12345678901" passes, while
        // "069 123 4567" fails on its spaces.
        if (!text(etPhone).matches("\\+?\\d{9,15}")) {
            etPhone.setError("Enter a valid phone number");
            isValid = false;
        }
        // The emergency phone may be left empty; only a filled one must match the same pattern.
        if (!text(etEmergencyPhone).isEmpty() && !text(etEmergencyPhone).matches("\\+?\\d{9,15}")) {
            etEmergencyPhone.setError("Enter a valid phone number");
            isValid = false;
        }
        return isValid;
    }

    /**
     * Null text counts as empty, and surrounding spaces are removed before both validation and
     * saving.
     */
    private static String text(TextInputEditText field) {
        return field.getText() == null ? "" : field.getText().toString().trim();
    }

    private void showError(String message) {
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG).show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
