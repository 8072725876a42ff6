package com.prinovan.spatialite.orm;

import com.j256.ormlite.db.BaseSqliteDatabaseType;
import com.j256.ormlite.field.DataPersister;
import com.j256.ormlite.field.FieldConverter;
import com.j256.ormlite.field.types.DateStringType;

/**
 * ORMLite's view of the SQLite Android bindings (org.sqlite.database.sqlite): no JDBC driver, dates kept as strings,
 * batch tasks run in a transaction.
 */
public class CustomSqliteAndroidDatabaseType extends BaseSqliteDatabaseType {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isDatabaseUrlThisType(String url, String dbTypePart) {
		return true;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getDriverClassName() {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDatabaseName() {
		return "Android SQLite (SpatiaLite)";
	}

	/**
	 * Dates are stored as strings; the other types as in SQLite.
	 */
	@Override
	public FieldConverter getFieldConverter(DataPersister dataPersister) {
		switch (dataPersister.getSqlType()) {
			case DATE:
				return DateStringType.getSingleton();
			default:
				return super.getFieldConverter(dataPersister);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isBatchUseTransaction() {
		return true;
	}
}
