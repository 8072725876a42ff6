// Stand-in for Google Play services' com.google.android.gms.maps.model.PolylineOptions (not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Describes a polyline to add with GoogleMap.addPolyline. */
public final class PolylineOptions {
    final List<LatLng> points = new ArrayList<>();

    /** @param point next vertex @return these options */
    public PolylineOptions add(LatLng point) { points.add(point); return this; }

    /** @param width line width in pixels @return these options */
    public PolylineOptions width(float width) { return this; }

    /** @param color ARGB colour @return these options */
    public PolylineOptions color(int color) { return this; }
}
