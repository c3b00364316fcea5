/*
 * Fetches the driver approval status with the stored token and shows the driver object's
 * reject_message in rejectionReason, or a prompt to resubmit when there is none.
 */
package com.zenrira.ecabdriverapp;

import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONObject;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/** Tells the driver the application was rejected, with the reason the approval status gives. */
public class RejectedActivity extends AppCompatActivity {

    private TextView rejectionReason;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rejected);
        rejectionReason = findViewById(R.id.rejectionReason);

        // With no stored token the header is just "Bearer ".
        String token = getSharedPreferences("auth", MODE_PRIVATE).getString("token", "");
        ApiClient.getApiService().getDriverApprovalStatus("Bearer " + token).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                String reason = "";
                try {
                    // Any reply is parsed, including one with a failed status code; a null body or
                    // non-JSON text throws, which shows the toast with the HTTP code.
                    JSONObject driver = new JSONObject(response.body().string()).optJSONObject("driver");
                    if (driver != null) reason = driver.optString("reject_message", "");
                } catch (Exception e) {
                    Toast.makeText(RejectedActivity.this,
                            "Unable to fetch status (" + response.code() + ")", Toast.LENGTH_LONG).show();
                }
                // Runs after parse errors too, so the resubmit prompt replaces a missing or empty
                // reason; on a network failure the text stays as the layout set it.
                rejectionReason.setText(reason.isEmpty() ? "Please resubmit your details to continue." : reason);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                Toast.makeText(RejectedActivity.this, "Error: " + t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
