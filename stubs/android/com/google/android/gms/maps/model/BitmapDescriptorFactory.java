// Stand-in for Google Play services' com.google.android.gms.maps.model.BitmapDescriptorFactory (not served here).
package com.google.android.gms.maps.model;

/** Creates {@link BitmapDescriptor}s. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {}

    /**
     * @param resourceId a drawable resource id
     * @return a descriptor of that image
     */
    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
