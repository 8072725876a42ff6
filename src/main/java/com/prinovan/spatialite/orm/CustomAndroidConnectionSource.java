package com.prinovan.spatialite.orm;

import java.sql.SQLException;

import org.sqlite.database.sqlite.SQLiteOpenHelper;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.logger.Logger;
import com.j256.ormlite.logger.LoggerFactory;
import com.j256.ormlite.support.BaseConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;

/**
 * ORMLite connection source over a helper's writable database: one connection, opened on first use.
 */
public class CustomAndroidConnectionSource extends BaseConnectionSource {

	private static final Logger logger = LoggerFactory.getLogger(CustomAndroidConnectionSource.class);

	private final SQLiteOpenHelper helper;
	private final DatabaseType databaseType = new SpatialiteAndroidDatabaseType();
	private DatabaseConnection connection = null;
	private volatile boolean open = true;

	/**
	 * @param helper opens the database when a connection is first asked for
	 */
	public CustomAndroidConnectionSource(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * The same connection as for writing.
	 */
	@Override
	public DatabaseConnection getReadOnlyConnection() throws SQLException {
		return getReadWriteConnection();
	}

	/**
	 * The connection saved by the current thread (batch tasks), else the one connection.
	 */
	@Override
	public DatabaseConnection getReadWriteConnection() throws SQLException {
		DatabaseConnection saved = getSavedConnection();
		if (saved != null) {
			return saved;
		}
		if (connection == null) {
			connection = new CustomAndroidDatabaseConnection(helper.getWritableDatabase());
		}
		return connection;
	}

	/**
	 * Nothing to do: the helper keeps the database open.
	 */
	@Override
	public void releaseConnection(DatabaseConnection connection) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean saveSpecialConnection(DatabaseConnection connection) throws SQLException {
		return saveSpecial(connection);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearSpecialConnection(DatabaseConnection connection) {
		clearSpecial(connection, logger);
	}

	/**
	 * Marks the source closed; the database itself belongs to the helper.
	 */
	@Override
	public void close() {
		open = false;
	}

	/**
	 * Same as close().
	 */
	@Override
	public void closeQuietly() {
		close();
	}

	/**
	 * @return a SpatialiteAndroidDatabaseType
	 */
	@Override
	public DatabaseType getDatabaseType() {
		return databaseType;
	}

	/**
	 * @return false once closed
	 */
	@Override
	public boolean isOpen() {
		return open;
	}
}
