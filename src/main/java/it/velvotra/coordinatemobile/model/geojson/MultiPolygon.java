package it.velvotra.coordinatemobile.model.geojson;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoJSON MultiPolygon: a list of polygons, each a list of linear rings.
 */
public class MultiPolygon extends Geometry {

    private List<List<List<double[]>>> coordinates = new ArrayList<List<List<double[]>>>();

    public List<List<List<double[]>>> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<List<List<double[]>>> coordinates) {
        this.coordinates = coordinates;
    }
}
