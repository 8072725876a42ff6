// Stand-in for Google Play services' com.google.android.gms.location.LocationServices (not served here).
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/** Entry point of the location services. */
public final class LocationServices {
    /** The API to add to a GoogleApiClient. */
    public static final Api API = new Api();
    /** Fused location provider, backed here by the GPS provider. */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {}
}
