// Stand-in for Google Play services' com.google.android.gms.maps.model.Marker (not served here).
package com.google.android.gms.maps.model;

import java.util.List;

/** A marker on a map; at most one marker of a map shows its info window. */
public final class Marker {
    private final List<Marker> owner;
    private LatLng position;
    private final String title;
    private String snippet;
    private boolean infoWindowShown;

    /**
     * Created by GoogleMap.addMarker.
     * @param options the marker's options
     * @param owner the map's marker list, which already holds or will hold this marker
     */
    public Marker(MarkerOptions options, List<Marker> owner) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
    }

    /** @return where the marker stands */
    public LatLng getPosition() { return position; }

    /** @param position the new position */
    public void setPosition(LatLng position) { this.position = position; }

    /** @param snippet the new info window text */
    public void setSnippet(String snippet) { this.snippet = snippet; }

    /** Shows this marker's info window, hiding any other of the same map. */
    public void showInfoWindow() {
        for (Marker m : owner) m.infoWindowShown = false;
        infoWindowShown = true;
    }

    /** Hides this marker's info window. */
    public void hideInfoWindow() { infoWindowShown = false; }

    /** @return whether the info window is shown */
    public boolean isInfoWindowShown() { return infoWindowShown; }

    /** Takes the marker off its map. */
    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }
}
