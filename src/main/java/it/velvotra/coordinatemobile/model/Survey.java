package it.velvotra.coordinatemobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.model.geojson.Geometry;
import it.velvotra.coordinatemobile.model.geojson.Point;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * A survey recorded on the map: a point or a line, its centroid, label and mode ("gps" or "video").
 */
@DatabaseTable(tableName = DatabaseManager.SURVEY_TABLE)
public class Survey extends BaseObject {

	@DatabaseField
	private Date timestamp = null;

	@DatabaseField
	private String label = null;

	@DatabaseField
	private String mode = null;

	private Geometry geometry = null;

	private Point centroid = null;

	@JsonIgnore
	private String geometryString = null;

	@JsonIgnore
	private String centroidString = null;

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;
	}

	public Point getCentroid() {
		return centroid;
	}

	public void setCentroid(Point centroid) {
		this.centroid = centroid;
	}

	public String getGeometryString() {
		return geometryString;
	}

	public void setGeometryString(String geometryString) {
		this.geometryString = geometryString;
	}

	public String getCentroidString() {
		return centroidString;
	}

	public void setCentroidString(String centroidString) {
		this.centroidString = centroidString;
	}

	/**
	 * Writes the geometry and the centroid as GeoJSON text, where not already set.
	 *
	 * @return false if either could not be written
	 */
	public Boolean serializeGeometry() {
		Boolean success = true;
		try {
			if (StringUtils.isBlank(geometryString) && geometry != null) {
				this.geometryString = DataManager.mapper.writeValueAsString(this.geometry);
			}
			if (StringUtils.isBlank(centroidString) && centroid != null) {
				this.centroidString = DataManager.mapper.writeValueAsString(this.centroid);
			}
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Reads the geometry and the centroid from their GeoJSON text, where not already set.
	 *
	 * @return false if either could not be read
	 */
	public Boolean deserializeGeometry() {
		Boolean success = true;
		try {
			if (this.geometry == null && StringUtils.isNotBlank(this.geometryString)) {
				this.geometry = DataManager.mapper.readValue(this.geometryString, new TypeReference<Geometry>() {});
			}
			if (this.centroid == null && StringUtils.isNotBlank(this.centroidString)) {
				this.centroid = DataManager.mapper.readValue(this.centroidString, new TypeReference<Point>() {});
			}
		} catch (IOException e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}
}
