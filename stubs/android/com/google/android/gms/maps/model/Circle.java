// Stand-in for Google Play services' com.google.android.gms.maps.model.Circle (not served here).
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a map. */
public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private final double radius;

    /**
     * Created by GoogleMap.addCircle.
     * @param options the circle's options
     * @param owner the map's circle list
     */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.owner = owner;
        center = options.center;
        radius = options.radius;
    }

    /** @param center the new centre */
    public void setCenter(LatLng center) { this.center = center; }

    /** Takes the circle off its map. */
    public void remove() { owner.remove(this); }
}
