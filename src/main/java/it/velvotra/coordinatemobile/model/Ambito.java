/*
 * Holds a stored record with four text columns and a polygon geometry kept twice: as a Polygon
 * under the JSON key geom_wgs84, and as JSON text in the database column geom. Callers convert
 * between the two with serializeGeometry before saving and deserializeGeometry after loading, both
 * using DataManager.mapper.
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

public class Ambito extends BaseObject {

	@DatabaseField
    private String codamb = null;
	
	@DatabaseField
    private String tipoamb = null;
		
	@DatabaseField
    private String nomeamb = null;
	
	@DatabaseField
	private String note = null;
	
	/**
	 * Populated by JSON binding or setGeom; ORMLite ignores it because it carries no DatabaseField
	 * annotation.
	 */
	@JsonProperty("geom_wgs84")
    private Polygon geom = null;
	
	/**
	 * The only copy of the geometry that reaches the database; JsonIgnore excludes it from JSON.
	 */
	@JsonIgnore
    @DatabaseField(columnName="geom")
    private String geomString = null;

	public String getCodamb() {
		return codamb;
	}

	public void setCodamb(String codamb) {
		this.codamb = codamb;
	}
	
	public String getTipoamb() {
		return tipoamb;
	}

	public void setTipoamb(String tipoamb) {
		this.tipoamb = tipoamb;
	}

	public String getNomeamb() {
		return nomeamb;
	}

	public void setNomeamb(String nomeamb) {
		this.nomeamb = nomeamb;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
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
	
	/**
	 * Returns true without doing anything when geomString already has non-whitespace text or geom
	 * is null.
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
    
    public Boolean deserializeGeometry () {
    	
    	Boolean success = true;
    	
    	if (this.geom == null) {
    	    	
    		// JsonParseException and JsonMappingException are caught ahead of IOException because
    		// both extend it, and Java rejects a catch clause for a subclass placed after its
    		// superclass.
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
