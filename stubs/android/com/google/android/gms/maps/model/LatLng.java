// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLng (not served here).
package com.google.android.gms.maps.model;

/** An immutable geographic point in degrees. */
public final class LatLng {
    /** Latitude in degrees, clamped to [-90, 90]. */
    public final double latitude;
    /** Longitude in degrees, wrapped into [-180, 180). */
    public final double longitude;

    /**
     * Creates a point.
     * @param latitude latitude in degrees (clamped to [-90, 90])
     * @param longitude longitude in degrees (wrapped into [-180, 180))
     */
    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90, Math.min(90, latitude));
        this.longitude = longitude >= -180 && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
    }
}
