// Stand-in for Google Play services' com.google.android.gms.maps.model.PolygonOptions (not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Describes a polygon to add with GoogleMap.addPolygon. */
public final class PolygonOptions {
    final List<LatLng> points = new ArrayList<>();

    /** @param point next vertex @return these options */
    public PolygonOptions add(LatLng point) { points.add(point); return this; }

    /** @param width outline width in pixels @return these options */
    public PolygonOptions strokeWidth(float width) { return this; }

    /** @param color outline ARGB colour @return these options */
    public PolygonOptions strokeColor(int color) { return this; }

    /** @param color fill ARGB colour @return these options */
    public PolygonOptions fillColor(int color) { return this; }
}
