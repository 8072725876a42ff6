// Stand-in for Google Play services' com.google.android.gms.maps.Projection (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

/** Snapshot of the map's projection, taken by GoogleMap.getProjection. */
public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    /** @return the area shown when the projection was taken */
    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
