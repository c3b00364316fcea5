/*
 * Registers a driver: register() checks the form, posts a RegisterRequest through ApiClient and,
 * on a successful reply, stores the token in prefs auth, records the name and email in the static
 * user field and hands over to SubmitDetailsActivity, closing this screen. The button is disabled
 * for the life of each request and enabled again on both success and failure.
 */
package com.zenrira.ecabdriverapp;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Creates a driver account, keeps its token in prefs auth and goes on to the onboarding form. */
public class RegisterActivity extends AppCompatActivity {

    /** The driver registered last; SubmitDetailsActivity saves it as the session's user. */
    public static RegisterUser user;

    private EditText name, email, phone, password, confirmPassword;
    private Button registerButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        name = findViewById(R.id.name);
        email = findViewById(R.id.email);
        phone = findViewById(R.id.phone);
        password = findViewById(R.id.password);
        confirmPassword = findViewById(R.id.confirmPassword);
        registerButton = findViewById(R.id.registerButton);

        registerButton.setOnClickListener(v -> register());
    }

    private void register() {
        // Fields are checked in form order and the check stops at the first blank one, so only
        // that field shows "Required"; a value made only of spaces counts as blank.
        for (EditText field : new EditText[]{name, email, phone, password, confirmPassword}) {
            if (field.getText().toString().trim().isEmpty()) {
                field.setError("Required");
                return;
            }
        }
        // Passwords are compared untrimmed, so "abc " and "abc" do not match.
        if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
            confirmPassword.setError("Passwords do not match");
            return;
        }

        String userName = name.getText().toString().trim();
        String userEmail = email.getText().toString().trim();
        // Disabled so a second tap cannot send a second registration while this one is pending.
        registerButton.setEnabled(false);
        RegisterRequest request = new RegisterRequest(userName, userEmail,
                phone.getText().toString().trim(), password.getText().toString());
        ApiClient.getApiService().registerUser(request).enqueue(new Callback<RegisterResponse>() {
            @Override
            public void onResponse(Call<RegisterResponse> call, Response<RegisterResponse> response) {
                registerButton.setEnabled(true);
                if (response.isSuccessful() && response.body() != null) {
                    // commit writes synchronously, so the token is on disk before
                    // SubmitDetailsActivity starts.
                    getSharedPreferences("auth", MODE_PRIVATE).edit()
                            .putString("token", response.body().getToken()).commit();
                    // Set before startActivity so the next screen finds it already filled in.
                    user = new RegisterUser(userName, userEmail);
                    startActivity(new Intent(RegisterActivity.this, SubmitDetailsActivity.class));
                    finish();
                } else {
                    Toast.makeText(RegisterActivity.this,
                            LoginActivity.errorMessage(response, "Registration failed"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<RegisterResponse> call, Throwable t) {
                registerButton.setEnabled(true);
                Toast.makeText(RegisterActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
