package com.prinovan.spatialite.orm;

import java.sql.SQLException;
import java.sql.Savepoint;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteStatement;

import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.StatementBuilder.StatementType;
import com.j256.ormlite.support.CompiledStatement;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.GeneratedKeyHolder;

/**
 * ORMLite connection over a bindings SQLiteDatabase: updates, deletes and transactions (Android-style nested
 * transactions stand for save points). Queries and inserts are not used by the app and are not supported.
 */
public class CustomAndroidDatabaseConnection implements DatabaseConnection {

	private final SQLiteDatabase db;

	/**
	 * @param db the open database
	 */
	public CustomAndroidDatabaseConnection(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isAutoCommitSupported() {
		return true;
	}

	/**
	 * @return true when the current thread has no transaction open
	 */
	@Override
	public boolean isAutoCommit() {
		return !db.inTransaction();
	}

	/**
	 * false begins a transaction; true commits the open one.
	 */
	@Override
	public void setAutoCommit(boolean autoCommit) {
		if (autoCommit && db.inTransaction()) {
			db.setTransactionSuccessful();
			db.endTransaction();
		} else if (!autoCommit && !db.inTransaction()) {
			db.beginTransaction();
		}
	}

	/**
	 * Begins a (nested) transaction.
	 */
	@Override
	public Savepoint setSavePoint(final String name) {
		db.beginTransaction();
		return new Savepoint() {
			public int getSavepointId() {
				return 0;
			}

			public String getSavepointName() {
				return name;
			}
		};
	}

	/**
	 * Ends the innermost transaction as successful.
	 */
	@Override
	public void commit(Savepoint savePoint) {
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Ends the innermost transaction unmarked, so the whole transaction rolls back.
	 */
	@Override
	public void rollback(Savepoint savePoint) {
		db.endTransaction();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int update(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		SQLiteStatement stmt = null;
		try {
			stmt = db.compileStatement(statement);
			for (int i = 0; i < args.length; i++) {
				Object arg = args[i];
				if (arg == null) {
					stmt.bindNull(i + 1);
				} else if (arg instanceof byte[]) {
					stmt.bindBlob(i + 1, (byte[]) arg);
				} else if (arg instanceof Float || arg instanceof Double) {
					stmt.bindDouble(i + 1, ((Number) arg).doubleValue());
				} else if (arg instanceof Number) {
					stmt.bindLong(i + 1, ((Number) arg).longValue());
				} else {
					stmt.bindString(i + 1, arg.toString());
				}
			}
			return stmt.executeUpdateDelete();
		} catch (SQLiteException e) {
			throw SqlExceptionUtil.create("running " + statement + " failed", e);
		} finally {
			if (stmt != null) {
				stmt.close();
			}
		}
	}

	/**
	 * Same as update.
	 */
	@Override
	public int delete(String statement, Object[] args, FieldType[] argFieldTypes) throws SQLException {
		return update(statement, args, argFieldTypes);
	}

	/**
	 * Closes the database.
	 */
	@Override
	public void close() {
		db.close();
	}

	/**
	 * Same as close().
	 */
	@Override
	public void closeQuietly() {
		close();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isClosed() {
		return !db.isOpen();
	}

	/**
	 * Not supported.
	 */
	@Override
	public int executeStatement(String statementStr, int resultFlags) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	@Override
	public CompiledStatement compileStatement(String statement, StatementType type, FieldType[] argFieldTypes,
			int resultFlags) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	@Override
	public int insert(String statement, Object[] args, FieldType[] argfieldTypes, GeneratedKeyHolder keyHolder) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	@Override
	public <T> Object queryForOne(String statement, Object[] args, FieldType[] argfieldTypes,
			GenericRowMapper<T> rowMapper, ObjectCache objectCache) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	@Override
	public long queryForLong(String statement) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	@Override
	public long queryForLong(String statement, Object[] args, FieldType[] argFieldTypes) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not supported.
	 */
	@Override
	public boolean isTableExists(String tableName) {
		throw new UnsupportedOperationException();
	}
}
