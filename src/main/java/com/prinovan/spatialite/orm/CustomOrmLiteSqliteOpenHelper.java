package com.prinovan.spatialite.orm;

import java.sql.SQLException;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;

/**
 * Open helper of a SpatiaLite database that also gives ORMLite DAOs over it, through a SpatialiteAndroidDatabaseType
 * connection source.
 */
public abstract class CustomOrmLiteSqliteOpenHelper extends SQLiteOpenHelper {

	/**
	 * The ORMLite view of this helper's database.
	 */
	protected final CustomAndroidConnectionSource connectionSource = new CustomAndroidConnectionSource(this);

	/**
	 * @param context the application context
	 * @param databasePath the full path of the database file
	 * @param factory passed on to the bindings (null)
	 * @param databaseVersion the wanted schema version
	 */
	public CustomOrmLiteSqliteOpenHelper(Context context, String databasePath, SQLiteDatabase.CursorFactory factory,
			int databaseVersion) {
		super(context, databasePath, factory, databaseVersion);
	}

	/**
	 * Called when the database has no version yet.
	 *
	 * @param database the database being opened
	 * @param connectionSource this helper's connection source
	 */
	public abstract void onCreate(SQLiteDatabase database, ConnectionSource connectionSource);

	/**
	 * Called when the database has another version than the wanted one.
	 *
	 * @param database the database being opened
	 * @param connectionSource this helper's connection source
	 * @param oldVersion the file's version
	 * @param newVersion the wanted version
	 */
	public abstract void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion,
			int newVersion);

	/**
	 * Hands on to onCreate(SQLiteDatabase, ConnectionSource).
	 */
	@Override
	public final void onCreate(SQLiteDatabase db) {
		onCreate(db, connectionSource);
	}

	/**
	 * Hands on to onUpgrade(SQLiteDatabase, ConnectionSource, int, int).
	 */
	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		onUpgrade(db, connectionSource, oldVersion, newVersion);
	}

	/**
	 * @return the connection source the DAOs use
	 */
	public ConnectionSource getConnectionSource() {
		return connectionSource;
	}

	/**
	 * Gives the (cached) DAO of an ORMLite entity class.
	 *
	 * @param clazz the entity class
	 * @return its DAO
	 * @throws SQLException when the class cannot be mapped
	 */
	public <D extends Dao<T, ?>, T> D getDao(Class<T> clazz) throws SQLException {
		@SuppressWarnings("unchecked")
		D dao = (D) DaoManager.createDao(getConnectionSource(), clazz);
		return dao;
	}
}
