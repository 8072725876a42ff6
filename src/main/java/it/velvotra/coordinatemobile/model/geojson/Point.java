package it.velvotra.coordinatemobile.model.geojson;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * GeoJSON Point: coordinates are [longitude, latitude].
 */
public class Point extends Geometry {

    private double[] coordinates = null;

    public Point() {
    }

    /**
     * @param longitude  the longitude in degrees
     * @param latitude   the latitude in degrees
     */
    public Point(double longitude, double latitude) {
        this.coordinates = new double[] { longitude, latitude };
    }

    public double[] getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(double[] coordinates) {
        this.coordinates = coordinates;
    }

    /**
     * @return the latitude in degrees
     */
    @JsonIgnore
    public double getLatitude() {
        return coordinates[1];
    }

    /**
     * @return the longitude in degrees
     */
    @JsonIgnore
    public double getLongitude() {
        return coordinates[0];
    }
}
