// Stand-in for Google Play services' com.google.android.gms.maps.model.VisibleRegion (not served here).
package com.google.android.gms.maps.model;

/** The part of the world shown by the map view. */
public final class VisibleRegion {
    /** Bounds of the visible area. */
    public final LatLngBounds latLngBounds;

    /**
     * Creates the region.
     * @param latLngBounds bounds of the visible area
     */
    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
