/*
 * Models a stored record with two text columns and a Point geometry, held as an object under the
 * JSON key geom_wgs84 and as JSON text in the database column geom. Before saving,
 * serializeGeometry derives the text from the Point; after loading, deserializeGeometry rebuilds
 * the Point from the text. Both use DataManager.mapper.
 */
package it.velvotra.coordinatemobile.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.j256.ormlite.field.DatabaseField;

import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.model.geojson.Point;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class StazioneCampionamento extends BaseObject {

	@DatabaseField
	private String nverbale = null;
	
	@DatabaseField
    private String typeofcapture = null;
	
	
	@JsonProperty("geom_wgs84")
    private Point geom = null;
	
	/**
	 * JsonIgnore keeps this text out of JSON output and input, leaving geom as the JSON-facing
	 * copy.
	 */
	@JsonIgnore
    @DatabaseField(columnName="geom")
    private String geomString = null;

	public String getNverbale() {
		return nverbale;
	}

	public void setNverbale(String nverbale) {
		this.nverbale = nverbale;
	}

	public String getTypeofcapture() {
		return typeofcapture;
	}

	public void setTypeofcapture(String typeofcapture) {
		this.typeofcapture = typeofcapture;
	}

	public Point getGeom() {
		return geom;
	}

	public void setGeom(Point geom) {
		this.geom = geom;
	}

	public String getGeomString() {
		return geomString;
	}

	public void setGeomString(String geomString) {
		this.geomString = geomString;
	}
	
	/**
	 * Skips when geomString has non-whitespace text. Replacing geom with setGeom after a first
	 * call therefore does not update the stored text unless geomString is cleared first.
	 */
	public Boolean serializeGeometry () {
    	
    	Boolean success = true;
    	
    	if (StringUtils.isBlank(geomString)) {
    		
    		try {    		
	    		if (geom != null) {    			
	    			this.geomString = DataManager.mapper.writeValueAsString(this.geom);
	    		}
    		}
    		catch (JsonProcessingException e) {
    			e.printStackTrace();
    			success = false;
    		}		
    	}
    	
    	return success;
    }
    
    /**
     * A true result covers both a successful parse and the cases where nothing was parsed, so
     * check geom for null afterwards.
     */
    public Boolean deserializeGeometry () {
    	
    	Boolean success = true;
    	
    	if (this.geom == null) {
    	    	
    		try {
    			if (StringUtils.isNotBlank(this.geomString)) {
    				this.geom = DataManager.mapper.readValue(this.geomString, new TypeReference<Point>() {});
    			}
    		}
    		catch (JsonParseException e) {
    			e.printStackTrace();
    			success = false;
    		}
    		catch (JsonMappingException e) {
    			e.printStackTrace();
    			success = false;
    		}
    		catch (IOException e) {
    			e.printStackTrace();
    			success = false;
    		}		
    	}
    	
    	return success;    	

    }
	
}
