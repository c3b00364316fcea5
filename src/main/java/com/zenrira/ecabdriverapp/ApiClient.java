/*
 * Builds one shared Retrofit ApiService in init and hands the same instance out from
 * getApiService, which returns null until init has run.
 */
package com.zenrira.ecabdriverapp;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/** The one Retrofit client of the app, on the ecab.api.url setting (default BuildConfig.API_BASE_URL). */
public class ApiClient {
    private static ApiService apiService;

    /**
     * Each call replaces the stored service with a new one. Both timeouts are 30 seconds, and
     * callbacks are posted to the main looper, so Retrofit callbacks may touch views directly.
     */
    public static void init(Context context) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build();
        apiService = new Retrofit.Builder()
                .baseUrl(System.getProperty("ecab.api.url", BuildConfig.API_BASE_URL))
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    public static ApiService getApiService() {
        return apiService;
    }
}
