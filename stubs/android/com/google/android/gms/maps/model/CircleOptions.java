// Stand-in for Google Play services' com.google.android.gms.maps.model.CircleOptions (not served here).
package com.google.android.gms.maps.model;

/** Describes a circle to add with GoogleMap.addCircle. */
public final class CircleOptions {
    LatLng center;
    double radius;

    /** @param center the centre @return these options */
    public CircleOptions center(LatLng center) { this.center = center; return this; }

    /** @param radius radius in metres @return these options */
    public CircleOptions radius(double radius) { this.radius = radius; return this; }

    /** @param width outline width in pixels @return these options */
    public CircleOptions strokeWidth(float width) { return this; }

    /** @param color outline ARGB colour @return these options */
    public CircleOptions strokeColor(int color) { return this; }

    /** @param color fill ARGB colour @return these options */
    public CircleOptions fillColor(int color) { return this; }
}
