// Stand-in for Google Play services' com.google.android.gms.maps.model.MarkerOptions (not served here).
package com.google.android.gms.maps.model;

/** Describes a marker to add with GoogleMap.addMarker. */
public final class MarkerOptions {
    LatLng position;
    String title, snippet;

    /** @param position where the marker stands @return these options */
    public MarkerOptions position(LatLng position) { this.position = position; return this; }

    /** @param icon the marker image @return these options */
    public MarkerOptions icon(BitmapDescriptor icon) { return this; }

    /** @param u horizontal anchor (0..1) @param v vertical anchor (0..1) @return these options */
    public MarkerOptions anchor(float u, float v) { return this; }

    /** @param title info window title @return these options */
    public MarkerOptions title(String title) { this.title = title; return this; }

    /** @param snippet info window text @return these options */
    public MarkerOptions snippet(String snippet) { this.snippet = snippet; return this; }
}
