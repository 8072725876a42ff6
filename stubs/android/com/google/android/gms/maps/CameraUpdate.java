// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdate (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** A camera move: either a position or bounds to fit; made by {@link CameraUpdateFactory}. */
public final class CameraUpdate {
    final CameraPosition position;
    final LatLngBounds bounds;
    /** Size in pixels to fit the bounds into; 0 means the map view's size. */
    final int width, height, padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int width, int height, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }
}
