// Stand-in for Google Play services' com.google.android.gms.maps.model.Polyline (not served here).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A polyline on a map. */
public final class Polyline {
    private final List<Polyline> owner;
    private final List<LatLng> points;

    /**
     * Created by GoogleMap.addPolyline.
     * @param options the polyline's options
     * @param owner the map's polyline list
     */
    public Polyline(PolylineOptions options, List<Polyline> owner) {
        this.owner = owner;
        points = new ArrayList<>(options.points);
    }

    /** @return a copy of the vertices */
    public List<LatLng> getPoints() { return new ArrayList<>(points); }

    /** Takes the polyline off its map. */
    public void remove() { owner.remove(this); }
}
