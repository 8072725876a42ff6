// Stand-in for Google Play services' com.google.android.gms.maps.model.CameraPosition (not served here).
package com.google.android.gms.maps.model;

/** An immutable camera: target, zoom, tilt and bearing. */
public final class CameraPosition {
    /** The point at the centre of the view. */
    public final LatLng target;
    /** Zoom level (the world is 256 dp * 2^zoom wide). */
    public final float zoom;
    /** Tilt in degrees. */
    public final float tilt;
    /** Bearing in degrees. */
    public final float bearing;

    /**
     * Creates a camera position.
     * @param target centre of the view
     * @param zoom zoom level
     * @param tilt tilt in degrees
     * @param bearing bearing in degrees
     */
    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }

    /** Builds a {@link CameraPosition}. */
    public static final class Builder {
        private LatLng target;
        private float zoom, tilt, bearing;

        /** @param target centre of the view @return this builder */
        public Builder target(LatLng target) { this.target = target; return this; }

        /** @param zoom zoom level @return this builder */
        public Builder zoom(float zoom) { this.zoom = zoom; return this; }

        /** @param tilt tilt in degrees @return this builder */
        public Builder tilt(float tilt) { this.tilt = tilt; return this; }

        /** @param bearing bearing in degrees @return this builder */
        public Builder bearing(float bearing) { this.bearing = bearing; return this; }

        /** @return the camera position */
        public CameraPosition build() { return new CameraPosition(target, zoom, tilt, bearing); }
    }
}
