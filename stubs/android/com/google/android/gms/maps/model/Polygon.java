// Stand-in for Google Play services' com.google.android.gms.maps.model.Polygon (not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polygon on a map. */
public final class Polygon {
    private final List<Polygon> owner;
    private final List<LatLng> points;

    /**
     * Created by GoogleMap.addPolygon.
     * @param options the polygon's options
     * @param owner the map's polygon list
     */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
    }

    /** Takes the polygon off its map. */
    public void remove() { owner.remove(this); }
}
