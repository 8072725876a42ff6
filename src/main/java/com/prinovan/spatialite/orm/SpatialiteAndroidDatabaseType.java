package com.prinovan.spatialite.orm;

import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.FieldConverter;

public class SpatialiteAndroidDatabaseType extends CustomSqliteAndroidDatabaseType {

	@Override
	public FieldConverter getFieldConverter(DataPersister dataPersister) {
        FieldConverter converter;
        
        // lookup the field-converter for this type
        switch (dataPersister.getSqlType()) {
	        case OTHER: // geometry columns are mapped to SqlType.OTHER
                converter = GeometryType.getSingleton();
                break;
	        default:
	        	converter = super.getFieldConverter(dataPersister);//all the rest in this case are mapped in superclass 
        }
        
        return converter;
    }
}
