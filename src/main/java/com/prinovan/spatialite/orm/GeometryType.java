package com.prinovan.spatialite.orm;

import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.ByteArrayType;

/**
 * Persister of geometry columns (SqlType.OTHER): the SpatiaLite geometry BLOB passed through as byte[].
 */
public class GeometryType extends ByteArrayType {

	private static final GeometryType singleton = new GeometryType();

	private GeometryType() {
		super(SqlType.OTHER, new Class<?>[0]);
	}

	/**
	 * @return the one instance, as ORMLite expects of a persister class
	 */
	public static GeometryType getSingleton() {
		return singleton;
	}
}
