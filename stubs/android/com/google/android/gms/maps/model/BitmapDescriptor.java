// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptor (not served here).
package com.google.android.gms.maps.model;

/** A marker image; nothing is drawn here, so it keeps nothing. */
public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
