// Stand-in for Google Play services location (reads the platform LocationManager): the answer
// that the location settings allow the requests.
package com.google.android.gms.location;

public final class LocationSettingsResponse {
    LocationSettingsResponse() {}
}
