// Stand-in for Google Play services location (reads the platform LocationManager): request
// priorities. Every request is served by the GPS provider.
package com.google.android.gms.location;

public final class Priority {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private Priority() {}
}
