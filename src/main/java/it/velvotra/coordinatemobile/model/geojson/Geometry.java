/*
 * Base type for reading and writing GeoJSON geometries with Jackson, as Survey does with
 * TypeReference<Geometry>. When reading, the "type" member picks the subclass; when writing,
 * Jackson emits the subclass name there. Unknown members are skipped.
 */
package it.velvotra.coordinatemobile.model.geojson;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A GeoJSON geometry: the "type" member chooses the class, "coordinates" holds [longitude, latitude] pairs.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
        // Each name must equal the GeoJSON "type" string exactly, because only these four names
        // are registered to a class.
        @JsonSubTypes.Type(value = Point.class, name = "Point"),
        @JsonSubTypes.Type(value = LineString.class, name = "LineString"),
        @JsonSubTypes.Type(value = Polygon.class, name = "Polygon"),
        @JsonSubTypes.Type(value = MultiPolygon.class, name = "MultiPolygon")
})
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class Geometry {
}
