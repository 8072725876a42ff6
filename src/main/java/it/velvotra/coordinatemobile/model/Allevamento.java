/*
 * Represents one stored record whose polygon geometry exists in two forms: a Polygon object bound
 * to the JSON key geom_wgs84, and its JSON text kept in the database column geom. The other fields
 * map straight to ORMLite columns. serializeGeometry copies the object into text before saving,
 * and deserializeGeometry copies the text back into an object after loading; both go through the
 * shared DataManager.mapper.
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
import it.velvotra.coordinatemobile.model.geojson.Polygon;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

public class Allevamento extends BaseObject {

	@DatabaseField
    private String area;
	
	@DatabaseField
    private String codice317 = null;
	
	@DatabaseField
    private String nomeall = null;
	
	@DatabaseField
	private String specieall = null;
	
	@DatabaseField
    private String typeofcapture = null;
	
	@DatabaseField
    private String note = null;
	
	@DatabaseField
    private String datecreation = null;
	
	/**
	 * Not an ORMLite column, so an object loaded from the database has geom null until
	 * deserializeGeometry runs.
	 */
	@JsonProperty("geom_wgs84")
    private Polygon geom = null;
	
	/**
	 * Hidden from Jackson, so the geometry is written to JSON only once, under geom_wgs84.
	 */
	@JsonIgnore
    @DatabaseField(columnName="geom")
    private String geomString = null;

	public String getCodice317() {
		return codice317;
	}

	public void setCodice317(String codice317) {
		this.codice317 = codice317;
	}

	public String getNomeall() {
		return nomeall;
	}

	public void setNomeall(String nomeall) {
		this.nomeall = nomeall;
	}

	public String getSpecieall() {
		return specieall;
	}

	public void setSpecieall(String specieall) {
		this.specieall = specieall;
	}

	public String getTypeofcapture() {
		return typeofcapture;
	}

	public void setTypeofcapture(String typeofcapture) {
		this.typeofcapture = typeofcapture;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public String getDatecreation() {
		return datecreation;
	}

	public void setDatecreation(String datecreation) {
		this.datecreation = datecreation;
	}

	public Polygon getGeom() {
		return geom;
	}

	public void setGeom(Polygon geom) {
		this.geom = geom;
	}

	public String getGeomString() {
		return geomString;
	}

	public void setGeomString(String geomString) {
		this.geomString = geomString;
	}
	 
	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
	
	/**
	 * Writes geom as JSON into geomString only when the string is blank and geom exists. A
	 * non-blank string is left as it is, even if geom has changed since. Returns false only when
	 * the mapper fails to write.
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
     * Fills geom only while it is null and geomString has text, so an existing geom takes
     * precedence. Any parse or mapping error leaves geom null and returns false.
     */
    public Boolean deserializeGeometry () {
    	
    	Boolean success = true;
    	
    	if (this.geom == null) {
    	    	
    		try {
    			if (StringUtils.isNotBlank(this.geomString)) {
    				this.geom = DataManager.mapper.readValue(this.geomString, new TypeReference<Polygon>() {});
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
