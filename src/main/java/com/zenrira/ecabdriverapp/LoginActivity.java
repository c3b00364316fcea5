/*
 * Validates the two fields, sends them to the login endpoint and, on a 2xx reply with a body,
 * stores the session and opens the screen that matches the approval state. Errors and network
 * failures show as toasts, while the progress bar and disabled button cover the time the request
 * is in flight.
 */
package com.zenrira.ecabdriverapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The launcher: signs the driver in with email and password, keeps the session in prefs auth
 * (token, driver_id, user) and goes on by the driver's approval state.
 */
public class LoginActivity extends AppCompatActivity {

    private EditText email, password;
    private Button loginButton;
    private ProgressBar loginProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        loginButton = findViewById(R.id.loginButton);
        loginProgress = findViewById(R.id.loginProgress);

        loginButton.setOnClickListener(v -> login());
        findViewById(R.id.btn_register).setOnClickListener(v ->
                startActivity(new Intent(this, RegisterActivity.class)));
    }

    /**
     * Email is trimmed but the password is sent exactly as typed; the first empty field gets
     * "Required" and nothing is sent.
     */
    private void login() {
        String mail = email.getText().toString().trim();
        String pass = password.getText().toString();
        if (mail.isEmpty()) {
            email.setError("Required");
            return;
        }
        if (pass.isEmpty()) {
            password.setError("Required");
            return;
        }

        // Turned off first in both callbacks, so the button comes back whatever the outcome.
        setLoading(true);
        ApiClient.getApiService().loginUser(new LoginRequest(mail, pass)).enqueue(new Callback<LoginResponse>() {
            @Override
            public void onResponse(Call<LoginResponse> call, Response<LoginResponse> response) {
                setLoading(false);
                // A 2xx reply with no body counts as a failure here.
                if (response.isSuccessful() && response.body() != null) {
                    onSignedIn(response.body());
                } else {
                    Toast.makeText(LoginActivity.this, errorMessage(response, "Sign in failed"), Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(Call<LoginResponse> call, Throwable t) {
                setLoading(false);
                Toast.makeText(LoginActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }

    private void onSignedIn(LoginResponse body) {
        // Committed before the next screen starts: every screen, and the background service on the
        // start command MainActivity sends it, read this driver from here.
        getSharedPreferences("auth", MODE_PRIVATE).edit()
                .putString("token", body.getToken())
                .putString("driver_id", body.getDriverId())
                .putString("user", new Gson().toJson(body.getUser()))
                .commit();

        // "approved" opens MainActivity, "rejected" RejectedActivity and "not_submitted"
        // SubmitDetailsActivity; any other value, including a missing one, opens
        // WaitingForApprovalActivity.
        Class<?> next;
        String state = body.getApprovalState();
        if ("approved".equals(state)) next = MainActivity.class;
        else if ("rejected".equals(state)) next = RejectedActivity.class;
        else if ("not_submitted".equals(state)) next = SubmitDetailsActivity.class;
        else next = WaitingForApprovalActivity.class;
        startActivity(new Intent(this, next));
        // Finishing removes the login screen from the back stack, so Back from the next screen
        // does not return here.
        finish();
    }

    private void setLoading(boolean loading) {
        loginProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        loginButton.setEnabled(!loading);
    }

    /** The server's "message" from an error reply, or the fallback with the HTTP code. */
    static String errorMessage(Response<?> response, String fallback) {
        // A missing error body, one that is not JSON, or one without "message" throws and gives
        // e.g. "Sign in failed (401)"; getString, unlike optString, throws on a missing key, so
        // the code gets appended.
        try {
            return new JSONObject(response.errorBody().string()).getString("message");
        } catch (Exception e) {
            return fallback + " (" + response.code() + ")";
        }
    }
}
