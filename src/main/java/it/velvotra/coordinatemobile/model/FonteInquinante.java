/*
 * Carries a stored record with many text columns, two Long columns and a Point geometry kept in
 * two forms. Jackson reads and writes the geometry under the key geom_wgs84, while ORMLite stores
 * only its JSON text in column geom. serializeGeometry turns the Point into that text before a
 * save. deserializeGeometry turns the text back into a Point after a load. Both use
 * DataManager.mapper.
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

public class FonteInquinante extends BaseObject {

	/**
	 * Boxed Long, like asl below, so it may be null; code that unboxes it into a long must check
	 * first.
	 */
	@DatabaseField
	private Long gid = null;
	
	@DatabaseField
	private String codice = null;
	
	@DatabaseField
	private String codcom = null;
	
	@DatabaseField
    private String codprov = null;
	
	@DatabaseField
    private String codreg = null;
	
	@DatabaseField
	private Long asl = null;
	
	@DatabaseField
    private String descriptiontype = null;
	
	@DatabaseField
    private String descriptionname = null;
	
	@DatabaseField
	private String typeofcapture = null;
	
	@DatabaseField
    private String typeofvalidation = null;
	
	@DatabaseField
    private String datevalidation = null;
	
	@DatabaseField
    private String uservalidation = null;
	
	@DatabaseField
	private String datecreation = null;
	
	@DatabaseField
    private String datelastmod = null;
	
	@DatabaseField
    private String userlastmod = null;
	
	/**
	 * Absent from the table; only JSON binding, setGeom or deserializeGeometry set it.
	 */
	@JsonProperty("geom_wgs84")
    private Point geom = null;
	
	/**
	 * Excluded from JSON, so an object sent or received as JSON carries the point only in geom.
	 */
	@JsonIgnore
    @DatabaseField(columnName="geom")
    private String geomString = null;
	

	public Long getGid() {
		return gid;
	}

	public void setGid(Long gid) {
		this.gid = gid;
	}
	
	public String getCodice() {
		return codice;
	}

	public void setCodice(String codice) {
		this.codice = codice;
	}

	public String getCodcom() {
		return codcom;
	}

	public void setCodcom(String codcom) {
		this.codcom = codcom;
	}

	public String getCodprov() {
		return codprov;
	}

	public void setCodprov(String codprov) {
		this.codprov = codprov;
	}

	public String getCodreg() {
		return codreg;
	}

	public void setCodreg(String codreg) {
		this.codreg = codreg;
	}

	public Long getAsl() {
		return asl;
	}

	public void setAsl(Long asl) {
		this.asl = asl;
	}
	
	public String getDescriptiontype() {
		return descriptiontype;
	}

	public void setDescriptiontype(String descriptiontype) {
		this.descriptiontype = descriptiontype;
	}

	public String getDescriptionname() {
		return descriptionname;
	}

	public void setDescriptionname(String descriptionname) {
		this.descriptionname = descriptionname;
	}

	public String getTypeofcapture() {
		return typeofcapture;
	}

	public void setTypeofcapture(String typeofcapture) {
		this.typeofcapture = typeofcapture;
	}

	public String getTypeofvalidation() {
		return typeofvalidation;
	}

	public void setTypeofvalidation(String typeofvalidation) {
		this.typeofvalidation = typeofvalidation;
	}

	public String getDatevalidation() {
		return datevalidation;
	}

	public void setDatevalidation(String datevalidation) {
		this.datevalidation = datevalidation;
	}

	public String getUservalidation() {
		return uservalidation;
	}

	public void setUservalidation(String uservalidation) {
		this.uservalidation = uservalidation;
	}

	public String getDatecreation() {
		return datecreation;
	}

	public void setDatecreation(String datecreation) {
		this.datecreation = datecreation;
	}

	public String getDatelastmod() {
		return datelastmod;
	}

	public void setDatelastmod(String datelastmod) {
		this.datelastmod = datelastmod;
	}

	public String getUserlastmod() {
		return userlastmod;
	}

	public void setUserlastmod(String userlastmod) {
		this.userlastmod = userlastmod;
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
	 * Blank includes whitespace. If geomString is two spaces and geom is set, the spaces are
	 * replaced by the mapper's JSON. If geom is null too, the spaces stay and true is returned. A
	 * geomString that already has text is not refreshed from geom.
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
     * A true result does not mean geom is set: with geomString null or whitespace only, nothing is
     * parsed and geom stays null. When geom is already present it is kept and the stored text is
     * not read.
     */
    public Boolean deserializeGeometry () {
    	
    	Boolean success = true;
    	
    	if (this.geom == null) {
    	    	
    		// The narrower Jackson exceptions must come before IOException, their superclass, or
    		// the compiler rejects them as already caught.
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
