package com.zenrira.ecabdriverapp;

import android.content.Context;
import android.content.SharedPreferences;

/** Reads the signed-in session from prefs auth, where every screen keeps it. */
public class SessionManager {
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // Same file name every screen writes to, so this reads the live session.
        prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    /** The raw token, without "Bearer "; empty when signed out. */
    public String fetchAuthToken() {
        return prefs.getString("token", "");
    }
}
