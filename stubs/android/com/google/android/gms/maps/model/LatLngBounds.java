// Stand-in for Google Play services' com.google.android.gms.maps.model.LatLngBounds (not served here).
package com.google.android.gms.maps.model;

/** A latitude/longitude rectangle given by its south-west and north-east corners. */
public final class LatLngBounds {
    /** South-west corner. */
    public final LatLng southwest;
    /** North-east corner. */
    public final LatLng northeast;

    /**
     * Creates the bounds from two corners.
     * @param southwest south-west corner
     * @param northeast north-east corner
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /** Builds the smallest bounds that include every given point (no antimeridian handling). */
    public static final class Builder {
        private double south = Double.NaN, west, north, east;

        /**
         * Extends the bounds to include a point.
         * @param point the point
         * @return this builder
         */
        public Builder include(LatLng point) {
            if (Double.isNaN(south)) {
                south = north = point.latitude;
                west = east = point.longitude;
            } else {
                south = Math.min(south, point.latitude);
                north = Math.max(north, point.latitude);
                west = Math.min(west, point.longitude);
                east = Math.max(east, point.longitude);
            }
            return this;
        }

        /**
         * Builds the bounds.
         * @return the bounds of the included points
         * @throws IllegalStateException when no point was included
         */
        public LatLngBounds build() {
            if (Double.isNaN(south)) throw new IllegalStateException("no included points");
            return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
        }
    }
}
