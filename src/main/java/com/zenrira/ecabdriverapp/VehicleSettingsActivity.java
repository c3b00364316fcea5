/*
 * Shows a driver's vehicle details and document statuses, lets the driver edit them, save them to
 * the server and upload document photos. onCreate reads the stored token, registers the picker
 * callback, binds views and listeners, then fetches the driver profile and fills the form from it.
 * Saving checks the form, sends every field as one map and closes the screen on success. Tapping a
 * document row records its type in currentDocumentType before the picker opens, and the picker
 * result reads it back to label the upload. The vehicle-type and passenger dialogs write their
 * choices into the selected fields, and saveVehicleSettings sends those fields.
 */
package com.zenrira.ecabdriverapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;
import com.zenrira.ecabdriverapp.Model.VehicleType;
import com.zenrira.ecabdriverapp.utils.ImagePickerHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VehicleSettingsActivity extends AppCompatActivity {

    /**
     * Log tag used for every network and parsing error this screen writes to logcat.
     */
    private static final String TAG = "VehicleSettings";

    /**
     * Text fields for the editable vehicle details; the profile response fills them, and
     * validateInputs and the save map read them.
     */
    private TextInputEditText etVehicleMake, etVehicleModel, etVehicleYear, etLicensePlate;
    /**
     * Status labels for the three documents, each coloured by updateStatusUI.
     */
    private TextView tvRegistrationStatus, tvInsuranceStatus, tvInspectionStatus;
    /**
     * Tappable rows, one per document type; each sets currentDocumentType and opens the image
     * picker.
     */
    private LinearLayout registrationLayout, insuranceLayout, inspectionLayout;
    private MaterialButton btnVehicleType, btnMaxPassengers, btnSave, btnCancel;
    /**
     * Feature toggles; their checked state is sent as booleans on save.
     */
    private Switch switchAirConditioning, switchChildSeat;

    /**
     * Default type and capacity are kept when the profile response has no value for them; the
     * dialogs and the profile load overwrite them, and the save reads them.
     */
    private String selectedVehicleType = "Sedan";
    private int selectedMaxPassengers = 4;
    /**
     * Set by a row's click listener just before the picker opens, and read when the picker
     * returns, so it names the document the chosen image belongs to.
     */
    private String currentDocumentType = "";

    // API Service
    private ApiService apiService;
    private SharedPreferences preferences;
    /**
     * Sent as the authorization header on profile and upload calls; built once in onCreate, so a
     * token stored later is not picked up until the activity is recreated.
     */
    private String authToken;
    private ActivityResultLauncher<Intent> documentPickerLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vehicle_settings);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Enable back button
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Order matters: the launcher must be registered here, before the activity starts, views
        // must be bound before listeners are attached to them, and the profile load comes last
        // because its callback writes into those views.
        apiService = ApiClient.getApiService();
        preferences = getSharedPreferences("auth", MODE_PRIVATE);
        authToken = "Bearer " + preferences.getString("token", "");

        initializeDocumentPicker();
        initializeViews();
        setupClickListeners();
        loadVehicleData();
    }

    private void initializeDocumentPicker() {
        // The callback runs only when the picker returns RESULT_OK with a data Uri; a cancelled
        // pick does nothing.
        documentPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri selectedFileUri = result.getData().getData();
                        if (selectedFileUri != null) {
                            uploadDocument(currentDocumentType, selectedFileUri);
                        }
                    }
                }
        );
    }

    private void initializeViews() {
        etVehicleMake = findViewById(R.id.etVehicleMake);
        etVehicleModel = findViewById(R.id.etVehicleModel);
        etVehicleYear = findViewById(R.id.etVehicleYear);
        etLicensePlate = findViewById(R.id.etLicensePlate);

        tvRegistrationStatus = findViewById(R.id.tvRegistrationStatus);
        tvInsuranceStatus = findViewById(R.id.tvInsuranceStatus);
        tvInspectionStatus = findViewById(R.id.tvInspectionStatus);

        registrationLayout = findViewById(R.id.registrationLayout);
        insuranceLayout = findViewById(R.id.insuranceLayout);
        inspectionLayout = findViewById(R.id.inspectionLayout);

        btnVehicleType = findViewById(R.id.btnVehicleType);
        btnMaxPassengers = findViewById(R.id.btnMaxPassengers);

        switchAirConditioning = findViewById(R.id.switchAirConditioning);
        switchChildSeat = findViewById(R.id.switchChildSeat);

        btnSave = findViewById(R.id.btnSave);
        btnCancel = findViewById(R.id.btnCancel);
    }

    private void setupClickListeners() {
        btnSave.setOnClickListener(v -> saveVehicleSettings());
        btnCancel.setOnClickListener(v -> finish());

        registrationLayout.setOnClickListener(v -> {
            currentDocumentType = "vehicle_registration";
            openDocumentPicker();
        });

        insuranceLayout.setOnClickListener(v -> {
            currentDocumentType = "insurance";
            openDocumentPicker();
        });

        inspectionLayout.setOnClickListener(v -> {
            currentDocumentType = "inspection";
            openDocumentPicker();
        });

        btnVehicleType.setOnClickListener(v -> showVehicleTypeDialog());
        btnMaxPassengers.setOnClickListener(v -> showMaxPassengersDialog());
    }

    /**
     * Retrofit on Android runs these callbacks on the main thread, so the views can be updated
     * directly. A non-successful HTTP status is ignored, so the form keeps its current contents.
     */
    private void loadVehicleData() {
        // Load vehicle information from API
        Call<ResponseBody> call = apiService.getDriverProfile(authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (response.isSuccessful()) {
                    try {
                        // Any parsing failure is caught below. Fields set before the failing key
                        // keep their new values, so the form can end up partly filled.
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        if (jsonResponse.has("driver")) {
                            JSONObject driver = jsonResponse.getJSONObject("driver");

                            // Load vehicle information
                            if (!driver.isNull("vehicle_make")) {
                                etVehicleMake.setText(driver.getString("vehicle_make"));
                            }
                            if (!driver.isNull("vehicle_model")) {
                                etVehicleModel.setText(driver.getString("vehicle_model"));
                            }
                            if (!driver.isNull("vehicle_year")) {
                                etVehicleYear.setText(String.valueOf(driver.getInt("vehicle_year")));
                            }
                            if (!driver.isNull("plate_number")) {
                                etLicensePlate.setText(driver.getString("plate_number"));
                            }
                            // The loaded type is also what the type dialog matches against to
                            // preselect an entry.
                            if (!driver.isNull("vehicle_type")) {
                                selectedVehicleType = driver.getString("vehicle_type");
                                btnVehicleType.setText(selectedVehicleType);
                            }
                            if (!driver.isNull("capacity")) {
                                selectedMaxPassengers = driver.getInt("capacity");
                                btnMaxPassengers.setText(String.valueOf(selectedMaxPassengers));
                            }
                            if (!driver.isNull("has_air_conditioning")) {
                                switchAirConditioning.setChecked(driver.getBoolean("has_air_conditioning"));
                            }
                            if (!driver.isNull("has_child_seat")) {
                                switchChildSeat.setChecked(driver.getBoolean("has_child_seat"));
                            }

                            // Load document statuses
                            if (!driver.isNull("document_statuses")) {
                                JSONObject documentStatuses = driver.getJSONObject("document_statuses");
                                updateStatusUI(tvRegistrationStatus, documentStatuses.optString("vehicle_registration", "not_uploaded"));
                                updateStatusUI(tvInsuranceStatus, documentStatuses.optString("insurance", "not_uploaded"));
                                updateStatusUI(tvInspectionStatus, documentStatuses.optString("inspection", "not_uploaded"));
                            }
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing vehicle data: " + e.getMessage());
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error loading vehicle data: " + t.getMessage());
            }
        });
    }

    private void updateStatusUI(TextView textView, String status) {
        // Capitalises the first character and turns underscores into spaces, e.g. "pending"
        // becomes "Pending". Only the colour switch lowercases the status, so "APPROVED" is shown
        // as "APPROVED" but still turns green.
        String displayStatus = status.substring(0, 1).toUpperCase() + status.substring(1).replace("_", " ");
        textView.setText(displayStatus);

        int color;
        // Unknown statuses, including not_uploaded, fall to the default branch, which replaces the
        // formatted text with "Not Uploaded" and uses grey.
        switch (status.toLowerCase()) {
            case "approved":
                color = getResources().getColor(android.R.color.holo_green_dark, null);
                break;
            case "pending":
                color = getResources().getColor(android.R.color.holo_orange_dark, null);
                break;
            case "rejected":
                color = getResources().getColor(android.R.color.holo_red_dark, null);
                break;
            default:
                color = getResources().getColor(android.R.color.darker_gray, null);
                textView.setText("Not Uploaded");
                break;
        }
        textView.setTextColor(color);
    }

    private void saveVehicleSettings() {
        // Nothing is sent unless every required field passes; validateInputs has already put error
        // messages on the failing fields.
        if (!validateInputs()) {
            return;
        }

        // Prepare vehicle data
        Map<String, Object> vehicleData = new HashMap<>();
        vehicleData.put("vehicle_make", etVehicleMake.getText().toString().trim());
        vehicleData.put("vehicle_model", etVehicleModel.getText().toString().trim());
        // Runs only after validateInputs has rejected an empty or non-numeric year.
        vehicleData.put("vehicle_year", Integer.parseInt(etVehicleYear.getText().toString().trim()));
        vehicleData.put("plate_number", etLicensePlate.getText().toString().trim());
        // Type and capacity come from the dialog-backed fields, not from the button labels.
        vehicleData.put("vehicle_type", selectedVehicleType);
        vehicleData.put("capacity", selectedMaxPassengers);
        vehicleData.put("has_air_conditioning", switchAirConditioning.isChecked());
        vehicleData.put("has_child_seat", switchChildSeat.isChecked());

        Call<ResponseBody> call = apiService.updateDriverProfile(authToken, vehicleData);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only a successful response closes the screen. On an error status or a network
                // failure the activity stays open with the edits kept, so the driver can retry.
                if (response.isSuccessful()) {
                    Toast.makeText(VehicleSettingsActivity.this, "Vehicle settings saved successfully!", Toast.LENGTH_SHORT).show();
                    finish();
                } else {
                    showError("Failed to save vehicle settings");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Log.e(TAG, "Error saving vehicle settings: " + t.getMessage());
                showError("Network error. Please try again.");
            }
        });
    }

    private boolean validateInputs() {
        // Each check runs even after an earlier one fails, so every invalid field shows its error
        // at once instead of one per tap.
        boolean isValid = true;

        if (etVehicleMake.getText().toString().trim().isEmpty()) {
            etVehicleMake.setError("Vehicle make is required");
            isValid = false;
        }

        if (etVehicleModel.getText().toString().trim().isEmpty()) {
            etVehicleModel.setError("Vehicle model is required");
            isValid = false;
        }

        if (etVehicleYear.getText().toString().trim().isEmpty()) {
            etVehicleYear.setError("Vehicle year is required");
            isValid = false;
        } else if (!etVehicleYear.getText().toString().trim().matches("\\d{1,9}")) {
            etVehicleYear.setError("Vehicle year must be a number");
            isValid = false;
        }

        if (etLicensePlate.getText().toString().trim().isEmpty()) {
            etLicensePlate.setError("License plate is required");
            isValid = false;
        }

        return isValid;
    }

    private void openDocumentPicker() {
        // Asks any app that provides content for an image. The result comes back through
        // documentPickerLauncher, not a return value.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        documentPickerLauncher.launch(intent);
    }

    private void uploadDocument(String documentType, Uri documentUri) {
        try {
            // The chosen image is compressed to a local file first, and is then always sent as
            // JPEG. A failure there, or while building the request, is caught below and reported
            // as a processing error.
            File documentFile = ImagePickerHelper.compressImage(this, documentUri);
            RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), documentFile);
            // The multipart form has two parts: the file under the field name "document", and the
            // document type as a plain-text part.
            MultipartBody.Part body = MultipartBody.Part.createFormData("document", documentFile.getName(), requestFile);
            RequestBody docType = RequestBody.create(MediaType.parse("text/plain"), documentType);

            Call<ResponseBody> call = apiService.uploadDocument(authToken, body, docType);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    // Only a toast is shown on success; the status labels still show the values
                    // from the last profile load.
                    if (response.isSuccessful()) {
                        Toast.makeText(VehicleSettingsActivity.this, "Document uploaded successfully!", Toast.LENGTH_SHORT).show();
                    } else {
                        showError("Failed to upload document");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    Log.e(TAG, "Error uploading document: " + t.getMessage());
                    showError("Network error. Please try again.");
                }
            });
        } catch (Exception e) {
            Log.e(TAG, "Error processing document: " + e.getMessage());
            showError("Error processing document");
        }
    }

    private void showVehicleTypeDialog() {
        // Fetch vehicle types from API
        apiService.getVehicleTypes().enqueue(new Callback<List<VehicleType>>() {
            @Override
            public void onResponse(Call<List<VehicleType>> call, Response<List<VehicleType>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<VehicleType> vehicleTypes = response.body();
                    String[] typeNames = new String[vehicleTypes.size()];
                    int selectedIndex = 0;

                    // Names are compared exactly against the current selection. If none match, the
                    // first entry is preselected in the dialog, but selectedVehicleType stays
                    // unchanged until the driver taps an item.
                    for (int i = 0; i < vehicleTypes.size(); i++) {
                        typeNames[i] = vehicleTypes.get(i).getDisplayName();
                        if (typeNames[i].equals(selectedVehicleType)) {
                            selectedIndex = i;
                        }
                    }

                    new AlertDialog.Builder(VehicleSettingsActivity.this)
                            .setTitle("Select Vehicle Type")
                            .setSingleChoiceItems(typeNames, selectedIndex, (dialog, which) -> {
                                selectedVehicleType = typeNames[which];
                                btnVehicleType.setText(selectedVehicleType);
                                dialog.dismiss();
                            })
                            .setNegativeButton("Cancel", null)
                            .show();
                } else {
                    Toast.makeText(VehicleSettingsActivity.this, "Failed to load vehicle types", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<List<VehicleType>> call, Throwable t) {
                Toast.makeText(VehicleSettingsActivity.this, "Network error", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void showMaxPassengersDialog() {
        String[] passengerOptions = {"2", "3", "4", "5", "6", "7", "8"};
        // Options start at 2, so a capacity maps to index capacity minus 2, e.g. 4 gives index 2,
        // which is "4"; the list covers 2 to 8 as indices 0 to 6.
        int selectedIndex = selectedMaxPassengers - 2;

        new AlertDialog.Builder(this)
                .setTitle("Select Maximum Passengers")
                .setSingleChoiceItems(passengerOptions, selectedIndex, (dialog, which) -> {
                    // The number is parsed back from the chosen label, so the stored capacity
                    // always equals the text shown on the button.
                    selectedMaxPassengers = Integer.parseInt(passengerOptions[which]);
                    btnMaxPassengers.setText(String.valueOf(selectedMaxPassengers));
                    dialog.dismiss();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    private void showError(String message) {
        // Errors are shown as a long Snackbar attached to the activity's root content view.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setActionTextColor(getResources().getColor(R.color.primary_orange, null))
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar's up arrow acts like the back key, which closes this screen; returning true
        // marks the navigation as handled.
        onBackPressed();
        return true;
    }
}
