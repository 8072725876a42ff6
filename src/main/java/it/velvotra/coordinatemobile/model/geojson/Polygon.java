package it.velvotra.coordinatemobile.model.geojson;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoJSON Polygon: a list of linear rings, the first being the exterior one.
 */
public class Polygon extends Geometry {

    private List<List<double[]>> coordinates = new ArrayList<List<double[]>>();

    public Polygon() {
    }

    /**
     * @param rings  the closed rings, exterior first
     */
    public Polygon(List<LineString> rings) {
        for (LineString ring : rings) {
            coordinates.add(ring.getCoordinates());
        }
    }

    public List<List<double[]>> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<List<double[]>> coordinates) {
        this.coordinates = coordinates;
    }
}
