// Stands in for org.sqlite.database.sqlite.SQLiteStatement of the SQLite Android bindings: a sqlite-jdbc
// PreparedStatement run under its SQLiteDatabase's lock.
package org.sqlite.database.sqlite;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * A compiled statement: values are bound by 1-based index and kept until clearBindings; unbound ones are NULL.
 */
public class SQLiteStatement {

    private final SQLiteDatabase db;
    private final PreparedStatement statement;
    private final Map<Integer, Object> bindings = new HashMap<Integer, Object>();

    SQLiteStatement(SQLiteDatabase db, PreparedStatement statement) {
        this.db = db;
        this.statement = statement;
    }

    /**
     * Binds a text value.
     *
     * @param index 1-based parameter index
     * @param value the value
     */
    public void bindString(int index, String value) {
        bindings.put(index, value);
    }

    /**
     * Binds an integer value.
     *
     * @param index 1-based parameter index
     * @param value the value
     */
    public void bindLong(int index, long value) {
        bindings.put(index, value);
    }

    /**
     * Binds a real value.
     *
     * @param index 1-based parameter index
     * @param value the value
     */
    public void bindDouble(int index, double value) {
        bindings.put(index, value);
    }

    /**
     * Binds a BLOB value.
     *
     * @param index 1-based parameter index
     * @param value the bytes
     */
    public void bindBlob(int index, byte[] value) {
        bindings.put(index, value);
    }

    /**
     * Binds NULL.
     *
     * @param index 1-based parameter index
     */
    public void bindNull(int index) {
        bindings.put(index, null);
    }

    /**
     * Forgets every bound value.
     */
    public void clearBindings() {
        bindings.clear();
    }

    /**
     * Runs the statement with the bound values.
     */
    public void execute() {
        executeUpdateDelete();
    }

    /**
     * Runs an INSERT, UPDATE or DELETE with the bound values.
     *
     * @return the number of rows changed
     */
    public int executeUpdateDelete() {
        db.lock.lock();
        try {
            statement.clearParameters();
            for (Map.Entry<Integer, Object> binding : bindings.entrySet()) {
                statement.setObject(binding.getKey(), binding.getValue());
            }
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new SQLiteException(e.getMessage(), e);
        } finally {
            db.lock.unlock();
        }
    }

    /**
     * Releases the compiled statement.
     */
    public void close() {
        db.lock.lock();
        try {
            statement.close();
        } catch (SQLException e) {
            throw new SQLiteException("close", e);
        } finally {
            db.lock.unlock();
        }
    }
}
