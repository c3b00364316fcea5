// Stand-in for Google Play services location (reads the platform LocationManager): the location
// settings a SettingsClient is asked about.
package com.google.android.gms.location;

/** Every request is served by the GPS provider, so the requests themselves are taken and dropped. */
public final class LocationSettingsRequest {
    private LocationSettingsRequest() {}

    public static final class Builder {
        public Builder addLocationRequest(LocationRequest request) {
            return this;
        }

        public Builder setAlwaysShow(boolean alwaysShow) {
            return this;
        }

        public LocationSettingsRequest build() {
            return new LocationSettingsRequest();
        }
    }
}
