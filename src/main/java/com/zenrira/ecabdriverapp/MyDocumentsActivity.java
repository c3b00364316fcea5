/*
 * Lists the driver's four required documents with their review state and lets the driver upload or
 * replace each one. A button press records the document type in currentDocumentType and opens a
 * system picker. The picker result reads that field to know which type the chosen file belongs to,
 * so the field is the only link between the two steps. An upload turns the file into a multipart
 * request. A successful upload marks the row pending and reloads the list from the server, which
 * loadDocuments also does from onCreate and from every error snackbar's Retry.
 */
package com.zenrira.ecabdriverapp;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.snackbar.Snackbar;
import com.zenrira.ecabdriverapp.utils.ImagePickerHelper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MyDocumentsActivity extends AppCompatActivity {

    private static final String TAG = "MyDocumentsActivity";

    private MaterialButton btnUploadLicense;
    private MaterialButton btnUploadRegistration;
    private MaterialButton btnUploadInsurance;
    private MaterialButton btnUploadInspection;

    private TextView tvLicenseStatus;
    private TextView tvRegistrationStatus;
    private TextView tvInsuranceStatus;
    private TextView tvInspectionStatus;

    private FrameLayout loadingOverlay;
    private ProgressBar progressBar;

    private ApiService apiService;
    private String authToken;
    /**
     * Registered in initializeDocumentPicker; launched only from openDocumentPicker.
     */
    private ActivityResultLauncher<Intent> documentPickerLauncher;
    /**
     * Written by each upload button just before the picker opens. The picker is launched only
     * after such a write, so the result callback never sees the initial empty value in the shown
     * flow.
     */
    private String currentDocumentType = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_documents);

        // Setup Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Initialize API service
        apiService = ApiClient.getApiService();

        // Get auth token
        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        authToken = "Bearer " + prefs.getString("token", "");

        // Initialize activity result launcher for document picker
        initializeDocumentPicker();

        // Initialize views
        initializeViews();

        // Setup click listeners
        setupClickListeners();

        // Load existing documents
        loadDocuments();
    }

    /**
     * registerForActivityResult must be called before the activity is started, which is why
     * onCreate registers it early.
     */
    private void initializeDocumentPicker() {
        documentPickerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled pick or a result without data does nothing; no overlay is shown
                    // and no request is sent.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Uri documentUri = result.getData().getData();
                        if (documentUri != null) {
                            uploadDocument(currentDocumentType, documentUri);
                        }
                    }
                }
        );
    }

    private void initializeViews() {
        btnUploadLicense = findViewById(R.id.btnUploadLicense);
        btnUploadRegistration = findViewById(R.id.btnUploadRegistration);
        btnUploadInsurance = findViewById(R.id.btnUploadInsurance);
        btnUploadInspection = findViewById(R.id.btnUploadInspection);

        tvLicenseStatus = findViewById(R.id.tvLicenseStatus);
        tvRegistrationStatus = findViewById(R.id.tvRegistrationStatus);
        tvInsuranceStatus = findViewById(R.id.tvInsuranceStatus);
        tvInspectionStatus = findViewById(R.id.tvInspectionStatus);

        loadingOverlay = findViewById(R.id.loadingOverlay);
        progressBar = findViewById(R.id.progressBar);
    }

    private void setupClickListeners() {
        btnUploadLicense.setOnClickListener(v -> {
            currentDocumentType = "driver_license";
            openDocumentPicker();
        });

        btnUploadRegistration.setOnClickListener(v -> {
            currentDocumentType = "vehicle_registration";
            openDocumentPicker();
        });

        btnUploadInsurance.setOnClickListener(v -> {
            currentDocumentType = "insurance";
            openDocumentPicker();
        });

        btnUploadInspection.setOnClickListener(v -> {
            currentDocumentType = "inspection";
            openDocumentPicker();
        });
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "application/pdf"});
        documentPickerLauncher.launch(intent);
    }

    /**
     * Fetches the uploaded documents asynchronously and repaints the four status rows from the
     * reply.
     */
    private void loadDocuments() {
        showLoading(true);

        Call<ResponseBody> call = apiService.getDriverDocuments(authToken);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                showLoading(false);
                if (response.isSuccessful()) {
                    try {
                        String responseBody = response.body().string();
                        JSONObject jsonResponse = new JSONObject(responseBody);

                        // If the reply has no "documents" array, the rows keep whatever they
                        // showed before.
                        if (jsonResponse.has("documents")) {
                            JSONArray documents = jsonResponse.getJSONArray("documents");
                            
                            // Reset all statuses
                            tvLicenseStatus.setText("Not uploaded");
                            // All four texts are reset first, so a type missing from the list
                            // shows "Not uploaded". Text colour and button label are not reset, so
                            // they keep the values from earlier loads.
                            tvRegistrationStatus.setText("Not uploaded");
                            tvInsuranceStatus.setText("Not uploaded");
                            tvInspectionStatus.setText("Not uploaded");

                            // Update statuses based on uploaded documents
                            for (int i = 0; i < documents.length(); i++) {
                                // Entries are applied in array order; if two entries share a type,
                                // the later one wins.
                                JSONObject doc = documents.getJSONObject(i);
                                // A missing document_type throws into the catch below, after the
                                // rows have already been reset.
                                String docType = doc.getString("document_type");
                                // An entry without a status is shown as pending.
                                String status = doc.optString("status", "pending");

                                updateDocumentStatus(docType, status);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing documents response: " + e.getMessage());
                        showError("Error loading documents");
                    }
                } else {
                    // A non-2xx reply is only logged, so no snackbar and no Retry appear.
                    Log.e(TAG, "Failed to load documents");
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                showLoading(false);
                Log.e(TAG, "Error loading documents: " + t.getMessage());
                showError("Network error. Please try again.");
            }
        });
    }

    /**
     * Example: ("insurance", "rejected") sets "✗ Rejected" in red and relabels the insurance
     * button "Re-upload". An unknown type changes nothing. An unknown status on a known type shows
     * "Not uploaded" in gray, but the button still reads "Re-upload".
     */
    private void updateDocumentStatus(String docType, String status) {
        String statusText = getStatusText(status);
        int statusColor = getStatusColor(status);

        switch (docType) {
            case "driver_license":
                tvLicenseStatus.setText(statusText);
                tvLicenseStatus.setTextColor(statusColor);
                btnUploadLicense.setText("Re-upload");
                break;
            case "vehicle_registration":
                tvRegistrationStatus.setText(statusText);
                tvRegistrationStatus.setTextColor(statusColor);
                btnUploadRegistration.setText("Re-upload");
                break;
            case "insurance":
                tvInsuranceStatus.setText(statusText);
                tvInsuranceStatus.setTextColor(statusColor);
                btnUploadInsurance.setText("Re-upload");
                break;
            case "inspection":
                tvInspectionStatus.setText(statusText);
                tvInspectionStatus.setTextColor(statusColor);
                btnUploadInspection.setText("Re-upload");
                break;
        }
    }

    /**
     * Matches the same three values as getStatusColor; a value added to one switch needs the same
     * case in the other, or text and colour disagree.
     */
    private String getStatusText(String status) {
        switch (status) {
            case "approved":
                return "✓ Approved";
            case "pending":
                return "⏳ Pending Review";
            case "rejected":
                return "✗ Rejected";
            default:
                return "Not uploaded";
        }
    }

    private int getStatusColor(String status) {
        switch (status) {
            case "approved":
                return getResources().getColor(R.color.success_green, null);
            case "pending":
                return getResources().getColor(R.color.warning_orange, null);
            case "rejected":
                return getResources().getColor(R.color.error_red, null);
            default:
                return getResources().getColor(R.color.gray, null);
        }
    }

    /**
     * Turns the picked file into a multipart upload tagged with the document type. Failures before
     * sending land in the outer catch; failures of the request land in its callbacks.
     */
    private void uploadDocument(String documentType, Uri documentUri) {
        showLoading(true);

        try {
            // Compress and prepare the image. A PDF, which the picker also allows, is sent as it is.
            String mimeType = getContentResolver().getType(documentUri);
            boolean isPdf = "application/pdf".equals(mimeType);
            // A PDF is copied byte for byte into a cache file named with the current time in
            // milliseconds. Any other file is handed to ImagePickerHelper.compressImage, whose
            // returned file is what gets sent.
            File documentFile = isPdf ? new File(getCacheDir(), "document_" + System.currentTimeMillis() + ".pdf")
                    : ImagePickerHelper.compressImage(this, documentUri);
            if (isPdf) {
                try (InputStream in = getContentResolver().openInputStream(documentUri)) {
                    Files.copy(in, documentFile.toPath());
                }
            }
            // A PDF keeps its resolved type, while everything from the image path is labelled
            // image/jpeg.
            RequestBody requestFile = RequestBody.create(MediaType.parse(isPdf ? mimeType : "image/jpeg"), documentFile);
            // The server receives the file under the form field "document", with the cache file's
            // name as the filename.
            MultipartBody.Part body = MultipartBody.Part.createFormData("document", documentFile.getName(), requestFile);

            // The document type travels as a separate plain-text part next to the file.
            RequestBody docType = RequestBody.create(MediaType.parse("text/plain"), documentType);

            Call<ResponseBody> call = apiService.uploadDocument(authToken, body, docType);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    showLoading(false);
                    if (response.isSuccessful()) {
                        Toast.makeText(MyDocumentsActivity.this, "Document uploaded successfully!", Toast.LENGTH_SHORT).show();
                        // The row shows pending at once. loadDocuments then shows the overlay
                        // again and replaces the row with the server's state.
                        updateDocumentStatus(documentType, "pending");
                        loadDocuments(); // Reload to get updated status
                    } else {
                        // The snackbar's Retry reloads the list and does not repeat the upload;
                        // the driver must pick the file again.
                        showError("Failed to upload document");
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    showLoading(false);
                    Log.e(TAG, "Error uploading document: " + t.getMessage());
                    showError("Network error. Please try again.");
                }
            });
        } catch (Exception e) {
            // Reached when resolving, copying or compressing the file fails; no request has been
            // sent at this point.
            showLoading(false);
            Log.e(TAG, "Error processing document: " + e.getMessage());
            showError("Error processing document");
        }
    }

    private void showLoading(boolean show) {
        if (loadingOverlay != null) {
            loadingOverlay.setVisibility(show ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    private void showError(String message) {
        // Retry reloads the document list, whichever operation failed.
        Snackbar.make(findViewById(android.R.id.content), message, Snackbar.LENGTH_LONG)
                .setAction("Retry", v -> loadDocuments())
                .setActionTextColor(getResources().getColor(R.color.primary_orange, null))
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like the back button and closes this screen.
        onBackPressed();
        return true;
    }

}
