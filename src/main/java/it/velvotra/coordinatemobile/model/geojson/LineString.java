package it.velvotra.coordinatemobile.model.geojson;

import java.util.ArrayList;
import java.util.List;

/**
 * GeoJSON LineString: a list of [longitude, latitude] positions.
 */
public class LineString extends Geometry {

    private List<double[]> coordinates = new ArrayList<double[]>();

    public LineString() {
    }

    /**
     * Builds the line from the given points; later changes to the list don't touch the line.
     *
     * @param points  the vertices, in order
     */
    public LineString(List<Point> points) {
        for (Point p : points) {
            coordinates.add(p.getCoordinates().clone());
        }
    }

    public List<double[]> getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(List<double[]> coordinates) {
        this.coordinates = coordinates;
    }
}
