/*
 * Keeps a stored record with two text columns and a MultiPolygon geometry, which appears in JSON
 * as geom_wgs84 and in the database as JSON text in column geom. serializeGeometry and
 * deserializeGeometry move the geometry between these two forms through DataManager.mapper. Each
 * one touches only a side that is still empty.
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
import it.velvotra.coordinatemobile.model.geojson.MultiPolygon;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class AreaDivieto extends BaseObject {

	@DatabaseField
	private String num_fonte = null;
	
	@DatabaseField
	private String esclusione = null;
	
	/**
	 * A MultiPolygon rather than a Polygon, so the text in column geom must decode into that type.
	 */
	@JsonProperty("geom_wgs84")
    private MultiPolygon geom = null;
	
	@JsonIgnore
    @DatabaseField(columnName="geom")
    private String geomString = null;

	public String getNum_fonte() {
		return num_fonte;
	}

	public void setNum_fonte(String num_fonte) {
		this.num_fonte = num_fonte;
	}

	public String getEsclusione() {
		return esclusione;
	}

	public void setEsclusione(String esclusione) {
		this.esclusione = esclusione;
	}

	public MultiPolygon getGeom() {
		return geom;
	}

	public void setGeom(MultiPolygon geom) {
		this.geom = geom;
	}

	public String getGeomString() {
		return geomString;
	}

	public void setGeomString(String geomString) {
		this.geomString = geomString;
	}
	
	/**
	 * Success means no write error occurred, not that geomString now holds text: with geom null it
	 * stays blank and true is still returned.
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
     * Parses only when geom is null and geomString is not blank. On any Jackson or I/O error geom
     * stays null and false is returned.
     */
    public Boolean deserializeGeometry () {
    	
    	Boolean success = true;
    	
    	if (this.geom == null) {
    	    	
    		try {
    			if (StringUtils.isNotBlank(this.geomString)) {
    				this.geom = DataManager.mapper.readValue(this.geomString, new TypeReference<MultiPolygon>() {});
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
