// Stand-in for Google Play services' com.google.android.gms.maps.CameraUpdateFactory (not served here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

/** Creates {@link CameraUpdate}s. */
public final class CameraUpdateFactory {
    private CameraUpdateFactory() {}

    /**
     * @param position the new camera
     * @return an update moving the camera there
     */
    public static CameraUpdate newCameraPosition(CameraPosition position) {
        return new CameraUpdate(position, null, 0, 0, 0);
    }

    /**
     * @param bounds area to show
     * @param padding free pixels on each side
     * @return an update centring the bounds at the largest zoom that fits them in the map view
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(null, bounds, 0, 0, padding);
    }

    /**
     * @param bounds area to show
     * @param width width in pixels of the box to fit
     * @param height height in pixels of the box to fit
     * @param padding free pixels on each side
     * @return an update centring the bounds at the largest zoom that fits them in width x height
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(null, bounds, width, height, padding);
    }
}
