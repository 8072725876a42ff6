// Stand-in for Google Play services' com.google.android.gms.location.LocationListener (not served here).
package com.google.android.gms.location;

import android.location.Location;

/** Receives location fixes requested through FusedLocationApi. */
public interface LocationListener {
    /** @param location the new fix */
    void onLocationChanged(Location location);
}
