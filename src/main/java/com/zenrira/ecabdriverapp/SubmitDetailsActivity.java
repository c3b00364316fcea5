/*
 * Collects a driver's licence, vehicle and photo details and sends them as one multipart request.
 * On creation it wires up the form: a plate formatter, colour swatches that write into colorInput,
 * and a vehicle-type dropdown. The dropdown is filled asynchronously from the API or, on any
 * failure, from three local types. Choosing a type sets selectedVehicleTypeId and the capacity
 * field, and validateInputs blocks submission until that id, both images and each text field pass.
 * Submitting reads the bearer token from the "auth" preferences and recompresses both picked
 * images as JPEG into the cache directory. On success it stores driver_id and the user JSON in
 * those same preferences, then opens the waiting screen.
 */
package com.zenrira.ecabdriverapp;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.gson.Gson;
import com.zenrira.ecabdriverapp.Model.VehicleType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubmitDetailsActivity extends AppCompatActivity {

    private EditText licenseNumberInput, modelInput, makeInput, plateNumberInput,
            colorInput, capacityInput, yearInput;

    private AutoCompleteTextView typeSpinner;
    private ImageView licenseImageView, profileImageView;
    private Button submitButton;
    /**
     * Both stay null until the picker returns a picture, and validateInputs refuses submission
     * while either is null.
     */
    private Uri licenseImageUri, profileImageUri;
    private ImageButton btnBack;

    /**
     * Request code for the storage permission request made from checkPermissions.
     */
    private static final int REQUEST_PERMISSIONS = 200;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell which URI
     * and ImageView a returned picture belongs to.
     */
    private static final int REQUEST_LICENSE_IMAGE = 101;
    private static final int REQUEST_PROFILE_PICTURE = 102;

    /**
     * Replaced as a whole by either the server list or the fallback list, and the dropdown's item
     * listener searches whichever list is current at tap time.
     */
    private List<VehicleType> fetchedVehicleTypes = new ArrayList<>();
    /**
     * -1 means no type chosen. Only a tap on a dropdown item changes it, so typing a name without
     * tapping one leaves it at -1 and validation fails.
     */
    private int selectedVehicleTypeId = -1;

    private FrameLayout colorWhite, colorBlack, colorSilver, colorBlue, colorRed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_details);

        EdgeToEdge.enable(this);
        // The permission request is only started here, and the rest of the form is wired without
        // waiting for the user's answer.
        checkPermissions();

        licenseNumberInput = findViewById(R.id.licenseNumberInput);
        modelInput = findViewById(R.id.modelInput);
        makeInput = findViewById(R.id.makeInput);
        plateNumberInput = findViewById(R.id.plateNumberInput);
        colorInput = findViewById(R.id.colorInput);
        capacityInput = findViewById(R.id.capacityInput);
        yearInput = findViewById(R.id.yearInput);
        typeSpinner = findViewById(R.id.typeSpinnerInput);
        licenseImageView = findViewById(R.id.licenseImageView);
        profileImageView = findViewById(R.id.profileImageView);
        submitButton = findViewById(R.id.submitButton);
        btnBack = findViewById(R.id.btnBack);

        colorWhite = findViewById(R.id.colorWhite);
        colorBlack = findViewById(R.id.colorBlack);
        colorSilver = findViewById(R.id.colorSilver);
        colorBlue = findViewById(R.id.colorBlue);
        colorRed = findViewById(R.id.colorRed);

        btnBack.setOnClickListener(v -> onBackPressed());

        plateNumberInput.addTextChangedListener(new android.text.TextWatcher() {
            private boolean isDeleting = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // A deletion replaces more characters than it inserts, so backspacing over a
                // hyphen is not immediately undone by afterTextChanged appending it again.
                isDeleting = count > after;
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(android.text.Editable s) {
                if (isDeleting) return;

                String str = s.toString();
                // Typing "AB" gives length 2 and becomes "AB-", and typing "12" after that gives
                // "AB-12", length 5, which becomes "AB-12-". The append fires this watcher again,
                // but the new length is then 3 or 6, so nothing more is added.
                if (str.length() == 2 || str.length() == 5) {
                    s.append("-");
                }
            }
        });


        // Maps the tapped swatch's view id to a colour name, and an id outside the five swatches
        // writes an empty string.
        View.OnClickListener colorListener = v -> {
            String colorName = "";
            if (v.getId() == R.id.colorWhite) colorName = "White";
            else if (v.getId() == R.id.colorBlack) colorName = "Black";
            else if (v.getId() == R.id.colorSilver) colorName = "Silver";
            else if (v.getId() == R.id.colorBlue) colorName = "Blue";
            else if (v.getId() == R.id.colorRed) colorName = "Red";

            colorInput.setText(colorName);
            // The reset runs before the highlight so that only the tapped swatch keeps the
            // selected background.
            resetColorSelection();
            v.setBackgroundResource(R.drawable.bg_color_selected);
        };

        colorWhite.setOnClickListener(colorListener);
        colorBlack.setOnClickListener(colorListener);
        colorSilver.setOnClickListener(colorListener);
        colorBlue.setOnClickListener(colorListener);
        colorRed.setOnClickListener(colorListener);
        // The simulated tap preselects White, so colorInput starts non-empty on a fresh form.
        colorWhite.performClick();
        // The request is asynchronous, so the item listener below is attached before any response
        // can fill the adapter.
        fetchVehicleTypes();

        typeSpinner.setOnItemClickListener((parent, view, position, id) -> {
            // Position counts within the dropdown's list, which typing may have filtered, so the
            // tapped name is looked up in fetchedVehicleTypes.
            VehicleType selectedType = fetchedVehicleTypes.get(position);
            for (VehicleType type : fetchedVehicleTypes) {
                if (type.getDisplayName().equals(parent.getItemAtPosition(position))) {
                    selectedType = type;
                    break;
                }
            }
            selectedVehicleTypeId = selectedType.getId();
            // Capacity is prefilled from the chosen type, and the user can still edit it before
            // validation parses it.
            capacityInput.setText(String.valueOf(selectedType.getCapacity()));
        });

        // Both the container and the image view open the same licence picker.
        findViewById(R.id.licenseUploadContainer).setOnClickListener(v -> pickImage(REQUEST_LICENSE_IMAGE));
        licenseImageView.setOnClickListener(v -> pickImage(REQUEST_LICENSE_IMAGE));
        profileImageView.setOnClickListener(v -> pickImage(REQUEST_PROFILE_PICTURE));
        submitButton.setOnClickListener(v -> uploadDriverDetails());
    }

    /**
     * Clears every swatch's highlight by removing its background resource, then gives each a
     * uniform padding again.
     */
    private void resetColorSelection() {
        colorWhite.setBackgroundResource(0);
        colorBlack.setBackgroundResource(0);
        colorSilver.setBackgroundResource(0);
        colorBlue.setBackgroundResource(0);
        colorRed.setBackgroundResource(0);

        // Converts 4 dp to pixels and truncates, e.g. at density 2.75 the product 11.0 gives 11
        // px.
        int paddingPx = (int) (4 * getResources().getDisplayMetrics().density);
        colorWhite.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        colorBlack.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        colorSilver.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        colorBlue.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
        colorRed.setPadding(paddingPx, paddingPx, paddingPx, paddingPx);
    }

    /**
     * Loads the dropdown entries through Retrofit; on Android, Retrofit delivers these callbacks
     * on the main thread, so the adapter can be set directly.
     */
    private void fetchVehicleTypes() {
        ApiService apiService = ApiClient.getApiService();
        apiService.getVehicleTypes().enqueue(new Callback<List<VehicleType>>() {
            @Override
            public void onResponse(Call<List<VehicleType>> call, Response<List<VehicleType>> response) {
                // Needs both a 2xx code and a non-null body. An empty list still counts as success
                // and leaves the dropdown with no items.
                if (response.isSuccessful() && response.body() != null) {
                    fetchedVehicleTypes = response.body();
                    List<String> typeNames = new ArrayList<>();
                    for (VehicleType type : fetchedVehicleTypes) {
                        typeNames.add(type.getDisplayName());
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(
                            SubmitDetailsActivity.this,
                            R.layout.dropdown_menu_popup_item,
                            typeNames);
                    typeSpinner.setAdapter(adapter);
                } else {
                    String errorMsg = "Failed to load vehicle types (" + response.code() + ")";
                    Log.e("SubmitDetails", errorMsg);
                    // A non-2xx code or a null body falls through to the same local list as a
                    // network failure.
                    useFallbackVehicleTypes();
                }
            }

            @Override
            public void onFailure(Call<List<VehicleType>> call, Throwable t) {
                Log.e("SubmitDetails", "Network error: " + t.getMessage());
                useFallbackVehicleTypes();
            }
        });
    }

    /**
     * Installs three local types and rebuilds the adapter from them, replacing whatever the
     * dropdown held before.
     */
    private void useFallbackVehicleTypes() {
        Log.i("SubmitDetails", "Using fallback vehicle types");

        // Create fallback vehicle types using Gson
        fetchedVehicleTypes = new ArrayList<>();
        // These ids are what gets submitted as the type id when the user picks a fallback entry.
        fetchedVehicleTypes.add(createVehicleType(1, "Economy", 4));
        fetchedVehicleTypes.add(createVehicleType(2, "Comfort", 4));
        fetchedVehicleTypes.add(createVehicleType(3, "Luxury", 4));

        List<String> typeNames = new ArrayList<>();
        for (VehicleType type : fetchedVehicleTypes) {
            typeNames.add(type.getDisplayName());
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                R.layout.dropdown_menu_popup_item,
                typeNames);
        typeSpinner.setAdapter(adapter);

        Toast.makeText(this, "Loaded default vehicle types", Toast.LENGTH_SHORT).show();
    }

    // Helper method to create VehicleType objects
    private VehicleType createVehicleType(int id, String displayName, int capacity) {
        // Build the object from JSON so Gson fills its fields
        Gson gson = new Gson();
        // For example, (1, "Economy", 4) yields {"id":1,"display_name":"Economy","capacity":4}.
        String json = "{\"id\":" + id + ",\"display_name\":\"" + displayName + "\",\"capacity\":" + capacity + "}";
        return gson.fromJson(json, VehicleType.class);
    }

    /**
     * Asks for read access to external storage only when it is not already granted.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_PERMISSIONS);
        }
    }

    private void pickImage(int requestCode) {
        // ACTION_PICK over the external image collection returns a content URI, which
        // compressToCacheFile later opens through the content resolver.
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a null intent leaves the earlier URI and preview unchanged.
        if (resultCode == RESULT_OK && data != null) {
            Uri imageUri = data.getData();
            if (requestCode == REQUEST_LICENSE_IMAGE) {
                licenseImageUri = imageUri;
                licenseImageView.setImageURI(imageUri);
            } else if (requestCode == REQUEST_PROFILE_PICTURE) {
                profileImageUri = imageUri;
                profileImageView.setImageURI(imageUri);
            }
        }
    }

    /**
     * Runs validation, token lookup, button lock, image compression and the request, in that
     * order, stopping at the first step that fails.
     */
    private void uploadDriverDetails() {
        if (!validateInputs()) return;

        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        // The empty default means a missing key reaches the isEmpty check and stops the
        // submission.
        String token = prefs.getString("token", "");

        if (token == null || token.isEmpty()) {
            Toast.makeText(this, "Missing auth token. Please login again.", Toast.LENGTH_LONG).show();
            return;
        }
        // The server receives the stored token in the standard bearer-scheme form.
        token = "Bearer " + token;

        // Disabled before compression so repeated taps can't queue duplicate requests, and every
        // exit path after this re-enables it.
        submitButton.setEnabled(false);
        submitButton.setText("Submitting...");

        ApiService apiService = ApiClient.getApiService();

        // Compression happens here on the calling thread, before the request is queued.
        MultipartBody.Part licensePart = prepareFilePart("license_image", licenseImageUri, "license.jpg");
        MultipartBody.Part profilePart = prepareFilePart("profile_picture", profileImageUri, "profile.jpg");

        if (licensePart == null || profilePart == null) {
            Toast.makeText(this, "Failed to process images. Please try again.", Toast.LENGTH_SHORT).show();
            submitButton.setEnabled(true);
            submitButton.setText("Submit Application");
            return;
        }

        String license = licenseNumberInput.getText().toString().trim();
        // The type is sent twice, as the visible name here and as selectedVehicleTypeId in the
        // last argument.
        String vehicleType = typeSpinner.getText().toString().trim();
        String make = makeInput.getText().toString().trim();
        String model = modelInput.getText().toString().trim();
        String plate = plateNumberInput.getText().toString().trim();
        String color = colorInput.getText().toString().trim();
        String capacity = capacityInput.getText().toString().trim();
        String year = yearInput.getText().toString().trim();

        Log.d("SubmitDetails", "Sending data: \n" +
                "License: " + license + "\n" +
                "Type: " + vehicleType + "\n" +
                "Make: " + make + "\n" +
                "Model: " + model + "\n" +
                "Plate: " + plate + "\n" +
                "Color: " + color + "\n" +
                "Capacity: " + capacity + "\n" +
                "Year: " + year);

        // The arguments go in this order: token, licence image, profile image, licence number,
        // type, make, model, plate, colour, capacity, year, type id. It must match the parameter
        // order of the ApiService method.
        Call<SubmitDriverResponse> call = apiService.submitDriverDetails(
                token,
                licensePart,
                profilePart,
                toRequestBody(license),
                toRequestBody(vehicleType),
                toRequestBody(make),
                toRequestBody(model),
                toRequestBody(plate),
                toRequestBody(color),
                toRequestBody(capacity),
                toRequestBody(year),
                toRequestBody(String.valueOf(selectedVehicleTypeId))
        );

        call.enqueue(new Callback<SubmitDriverResponse>() {
            @Override
            public void onResponse(Call<SubmitDriverResponse> call, Response<SubmitDriverResponse> response) {
                submitButton.setEnabled(true);
                submitButton.setText("Submit Application");
                if (response.isSuccessful() && response.body() != null) {
                    // Save driver_id to SharedPreferences
                    SubmitDriverResponse.DriverData data = response.body().getData();
                    if (data != null) {
                        // driver_id is stored as a string in the same "auth" preferences that hold
                        // the token.
                        prefs.edit()
                                .putString("driver_id", String.valueOf(data.getDriverId()))
                                .apply();
                        Log.d("SubmitDetails", "Saved driver_id: " + data.getDriverId());
                    }

                    Toast.makeText(SubmitDetailsActivity.this, "Submitted successfully!", Toast.LENGTH_LONG).show();
                    // The waiting screen is started and this screen is then finished, so Back does
                    // not return to the submitted form.
                    startActivity(new Intent(SubmitDetailsActivity.this, WaitingForApprovalActivity.class));
                    // Also save the user object from RegisterActivity if any
                    if (RegisterActivity.user != null) {
                        saveAuthUser(RegisterActivity.user);
                    }
                    finish();
                } else {
                    String errorMessage = "Submission failed: " + response.code();
                    try {
                        if (response.errorBody() != null) {
                            // Reading the error body can throw IOException, and in that case the
                            // message still carries the status code.
                            errorMessage += "\n" + response.errorBody().string();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Toast.makeText(SubmitDetailsActivity.this, errorMessage, Toast.LENGTH_LONG).show();
                    Log.e("Submission Failed", response.toString());
                }
            }

            @Override
            public void onFailure(Call<SubmitDriverResponse> call, Throwable t) {
                submitButton.setEnabled(true);
                submitButton.setText("Submit Application");
                Toast.makeText(SubmitDetailsActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
                Log.e("Submission Error", t.getMessage(), t);
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one error shows at a
     * time. Missing images get a toast, and text fields get an inline error.
     */
    private boolean validateInputs() {
        if (licenseImageUri == null) {
            Toast.makeText(this, "Please upload your driver license", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (profileImageUri == null) {
            Toast.makeText(this, "Please upload your profile photo", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (licenseNumberInput.getText().toString().trim().isEmpty()) {
            licenseNumberInput.setError("Required");
            return false;
        }

        if (plateNumberInput.getText().toString().trim().isEmpty()) {
            plateNumberInput.setError("Required");
            return false;
        }

        // -1 means no dropdown item was tapped, even if the field shows typed text.
        if (selectedVehicleTypeId == -1) {
            typeSpinner.setError("Please select a vehicle type");
            return false;
        }

        if (makeInput.getText().toString().trim().isEmpty()) {
            makeInput.setError("Required");
            return false;
        }

        if (modelInput.getText().toString().trim().isEmpty()) {
            modelInput.setError("Required");
            return false;
        }

        if (colorInput.getText().toString().trim().isEmpty()) {
            colorInput.setError("Required");
            return false;
        }

        if (capacityInput.getText().toString().trim().isEmpty()) {
            capacityInput.setError("Required");
            return false;
        } else {
            try {
                // "0" or "-2" fails the minimum check, while "abc" or "4.5" throws
                // NumberFormatException and gets "Must be a number".
                int capacity = Integer.parseInt(capacityInput.getText().toString().trim());
                if (capacity < 1) {
                    capacityInput.setError("Minimum capacity is 1");
                    return false;
                }
            } catch (NumberFormatException e) {
                capacityInput.setError("Must be a number");
                return false;
            }
        }

        if (yearInput.getText().toString().trim().isEmpty()) {
            yearInput.setError("Required");
            return false;
        } else {
            try {
                int year = Integer.parseInt(yearInput.getText().toString().trim());
                int currentYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR);
                // The range is inclusive at both ends, with the upper bound taken from the device
                // calendar, so 1990 and the current year pass but 1989 and next year fail.
                if (year < 1990 || year > currentYear) {
                    yearInput.setError("Year must be between 1990 and " + currentYear);
                    return false;
                }
            } catch (NumberFormatException e) {
                yearInput.setError("Must be a number");
                return false;
            }
        }

        return true;
    }

    /**
     * Wraps each text field as a text/plain part so it travels alongside the image parts in the
     * multipart request.
     */
    private RequestBody toRequestBody(String value) {
        return RequestBody.create(MediaType.parse("text/plain"), value);
    }

    /**
     * Returns null when compression fails. The part's filename comes from the cache file, e.g.
     * "compressed_<millis>_license.jpg", not from defaultFileName alone.
     */
    private MultipartBody.Part prepareFilePart(String partName, Uri fileUri, String defaultFileName) {
        String filePath = compressToCacheFile(fileUri, defaultFileName);
        if (filePath == null) return null;

        File file = new File(filePath);
        RequestBody requestFile = RequestBody.create(MediaType.parse("image/jpeg"), file);
        return MultipartBody.Part.createFormData(partName, file.getName(), requestFile);
    }

    /**
     * Decodes the picked image into a Bitmap and re-encodes it as JPEG in the app cache directory.
     * Returns the file's absolute path, or null for a null URI, an unopenable stream, undecodable
     * data or an I/O error.
     */
    private String compressToCacheFile(Uri uri, String defaultFileName) {
        if (uri == null) return null;

        File cacheDir = getCacheDir();
        // The timestamp prefix keeps repeated submissions from overwriting each other, and the
        // differing default names keep the licence and profile files apart.
        File compressedFile = new File(cacheDir, "compressed_" +
                System.currentTimeMillis() + "_" + defaultFileName);

        try (InputStream inputStream = getContentResolver().openInputStream(uri)) {
            if (inputStream == null) return null;

            // decodeStream returns null when the data is not a decodable image.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) return null;

            try (FileOutputStream fos = new FileOutputStream(compressedFile)) {
                // Quality 70 re-encodes whatever format was picked as JPEG, and both
                // try-with-resources blocks close their streams even on early return.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                return compressedFile.getAbsolutePath();
            }
        } catch (IOException e) {
            Log.e("SubmitDetails", "Error processing image", e);
            return null;
        }
    }

    /**
     * Serializes the user with Gson and stores it under "user" in the "auth" preferences. apply()
     * writes to disk asynchronously.
     */
    private void saveAuthUser(RegisterUser user) {
        SharedPreferences prefs = getSharedPreferences("auth", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String json = gson.toJson(user);
        editor.putString("user", json);
        editor.apply();
    }
}
