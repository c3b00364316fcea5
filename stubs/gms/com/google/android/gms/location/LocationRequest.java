// Stand-in for Google Play services location (reads the platform LocationManager): which fixes are
// wanted.
package com.google.android.gms.location;

/**
 * A run makes each fix itself (ShadowLocationManager.simulateLocation), so every one is delivered
 * unless it lies closer than the smallest displacement to the last one delivered; priority and
 * intervals are taken and dropped.
 */
public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = Priority.PRIORITY_HIGH_ACCURACY;

    private float smallestDisplacementMeters;

    private LocationRequest() {}

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setSmallestDisplacement(float meters) {
        smallestDisplacementMeters = meters;
        return this;
    }

    float getSmallestDisplacement() {
        return smallestDisplacementMeters;
    }

    public static final class Builder {
        public Builder(int priority, long intervalMillis) {
        }

        public Builder setMinUpdateIntervalMillis(long millis) {
            return this;
        }

        /**
         * The builder keeps nothing, so a built request has displacement 0 and gets every fix.
         */
        public LocationRequest build() {
            return new LocationRequest();
        }
    }
}
