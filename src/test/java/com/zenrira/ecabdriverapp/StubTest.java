package com.zenrira.ecabdriverapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import ecabstub.StubServer;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.After;
import org.junit.Before;

/** Runs each test against a fresh stand-in server that the app's settings point at. */
public abstract class StubTest {
    protected static final StubServer server = new StubServer();
    private static final OkHttpClient http = new OkHttpClient();

    static {
        try {
            server.start(0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        System.setProperty("ecab.api.url", server.apiUrl());
        System.setProperty("ecab.pusher.host", "127.0.0.1");
        System.setProperty("ecab.pusher.port", String.valueOf(server.pusherPort()));
        System.setProperty("ecab.pusher.tls", "false");
        System.setProperty("ecab.pusher.auth.url", server.apiUrl() + "broadcasting/auth");
        System.setProperty("ecab.directions.url", server.apiUrl().replace("/api/", "/maps/api/directions/json"));
    }

    protected Context context;

    @Before
    public void setUpStub() {
        context = RuntimeEnvironment.getApplication();
        // The Application may have set up the client before the settings above were made, and an
        // earlier test may have pointed it elsewhere (apiAt).
        System.setProperty("ecab.api.url", server.apiUrl());
        ApiClient.init(context);
        synchronized (server.state) {
            server.state.drivers.clear();
            server.state.rides.clear();
        }
    }

    @After
    public void tearDownStub() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Points the app's client at a backend on this machine's port, until the next test's setup. */
    protected void apiAt(int port) {
        System.setProperty("ecab.api.url", "http://127.0.0.1:" + port + "/api/");
        ApiClient.init(context);
    }

    /** A port of this machine where nothing listens. */
    protected static int closedPort() throws java.io.IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** A call to the stand-in's control API, as another party makes it. */
    protected JsonObject control(String path, Map<String, Object> body) {
        String url = server.apiUrl().replace("/api/", path);
        Request request = new Request.Builder().url(url)
                .post(RequestBody.create(new Gson().toJson(body), MediaType.get("application/json"))).build();
        try (okhttp3.Response response = http.newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), JsonObject.class);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** An approved driver, signed in as the app keeps a session (prefs auth). */
    protected JsonObject signIn(String name, String email) {
        JsonObject d = control("/stub/drivers", Map.of("name", name, "email", email,
                "phone", "0911000001", "password", "secret1", "approval_state", "approved"));
        context.getSharedPreferences("auth", Context.MODE_PRIVATE).edit()
                .putString("token", d.get("token").getAsString())
                .putString("driver_id", d.get("id").getAsString())
                .putString("user", "{\"name\":\"" + name + "\",\"email\":\"" + email + "\"}")
                .commit();
        return d;
    }

    /** Idles the main looper until the condition holds, waiting for the stand-in's replies. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Pulls the SwipeRefreshLayout down as a finger does. */
    protected static void pullToRefresh(View swipe) throws Exception {
        long t = SystemClock.uptimeMillis();
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, 50, 0));
        for (int y = 100; y <= 900; y += 100) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 300, y, 0));
        }
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 300, 900, 0));
        // Android ends the spinner's animation as it draws, which tells the refresh listener;
        // Robolectric's animation runner doesn't, so the spinner's (child 1) end is called here.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(((ViewGroup) swipe).getChildAt(1));
    }

    /** The location permission granted and location services on, as a driver's phone has them. */
    protected ShadowLocationManager locationOn() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return locations;
    }
}
