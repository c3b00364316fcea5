// Stand-in for Google Play services maps (draws nothing): a marker icon, which nothing draws.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {}
}
