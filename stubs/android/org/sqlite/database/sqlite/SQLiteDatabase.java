// Stands in for org.sqlite.database.sqlite.SQLiteDatabase of the SQLite Android bindings built with SpatiaLite (native
// library "sqliteX"): one org.xerial:sqlite-jdbc connection with Debian's mod_spatialite loaded, used by one thread at a
// time like Android's primary connection.
package org.sqlite.database.sqlite;

import android.database.Cursor;
import android.database.MatrixCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.concurrent.locks.ReentrantLock;

import org.sqlite.SQLiteConfig;

/**
 * A SpatiaLite database file. A reentrant lock is held around every statement and from the beginning of a transaction
 * to its end, so another thread waits instead of seeing or breaking a half-done transaction.
 */
public class SQLiteDatabase {

    /**
     * Makes the cursors of queries; accepted and ignored, as every caller passes null.
     */
    public interface CursorFactory {
    }

    private static final int BUSY_TIMEOUT_MS = 30000;

    final ReentrantLock lock = new ReentrantLock();
    private final Connection connection;
    // one entry per open transaction level: {marked successful, an inner level failed}
    private final ArrayDeque<boolean[]> transactions = new ArrayDeque<boolean[]>();

    private SQLiteDatabase(String path) throws SQLException {
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        config.setBusyTimeout(BUSY_TIMEOUT_MS);
        connection = config.createConnection("jdbc:sqlite:" + path);
        execSQL("SELECT load_extension('mod_spatialite')");
    }

    /**
     * Opens the database file, creating it when missing, with SpatiaLite loaded.
     *
     * @param path the file's path
     * @param factory ignored
     * @return the open database
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, CursorFactory factory) {
        try {
            return new SQLiteDatabase(path);
        } catch (SQLException e) {
            throw new SQLiteException("cannot open " + path, e);
        }
    }

    /**
     * Runs one SQL statement that returns no rows.
     *
     * @param sql the statement
     */
    public void execSQL(String sql) {
        lock.lock();
        try (Statement statement = connection.createStatement()) {
            statement.execute(sql);
        } catch (SQLException e) {
            throw new SQLiteException(sql, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs a query and reads all its rows into a cursor holding typed values (Integer/Long, Double, String, byte[],
     * null).
     *
     * @param sql the query
     * @param selectionArgs values bound as strings to its ?s, or null
     * @return a cursor before the first row
     */
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        lock.lock();
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; selectionArgs != null && i < selectionArgs.length; i++) {
                statement.setString(i + 1, selectionArgs[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                String[] columns = new String[meta.getColumnCount()];
                for (int i = 0; i < columns.length; i++) {
                    columns[i] = meta.getColumnLabel(i + 1);
                }
                MatrixCursor cursor = new MatrixCursor(columns);
                while (rs.next()) {
                    Object[] row = new Object[columns.length];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    cursor.addRow(row);
                }
                return cursor;
            }
        } catch (SQLException e) {
            throw new SQLiteException(sql, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Compiles a statement to bind and run more than once.
     *
     * @param sql the statement, with ? for its values
     * @return the compiled statement
     */
    public SQLiteStatement compileStatement(String sql) {
        lock.lock();
        try {
            return new SQLiteStatement(this, connection.prepareStatement(sql));
        } catch (SQLException e) {
            throw new SQLiteException(sql, e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Begins an exclusive transaction, or a nested one inside the current thread's transaction.
     */
    public void beginTransaction() {
        begin("BEGIN EXCLUSIVE");
    }

    /**
     * Begins an immediate transaction (readers on other connections go on), or a nested one.
     */
    public void beginTransactionNonExclusive() {
        begin("BEGIN IMMEDIATE");
    }

    private void begin(String sql) {
        lock.lock();
        if (transactions.isEmpty()) {
            try {
                execSQL(sql);
            } catch (SQLiteException e) {
                lock.unlock();
                throw e;
            }
        }
        transactions.push(new boolean[2]);
    }

    /**
     * Marks the innermost transaction successful.
     */
    public void setTransactionSuccessful() {
        transactions.peek()[0] = true;
    }

    /**
     * Ends the innermost transaction: the outermost one commits only when every level was marked successful, else
     * it rolls back.
     */
    public void endTransaction() {
        try {
            boolean[] level = transactions.pop();
            boolean successful = level[0] && !level[1];
            if (!transactions.isEmpty()) {
                transactions.peek()[1] |= !successful;
            } else {
                execSQL(successful ? "COMMIT" : "ROLLBACK");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Tells whether the current thread has a transaction open.
     *
     * @return true inside a transaction
     */
    public boolean inTransaction() {
        return lock.isHeldByCurrentThread() && !transactions.isEmpty();
    }

    /**
     * Reads PRAGMA user_version.
     *
     * @return the schema version
     */
    public int getVersion() {
        Cursor c = rawQuery("PRAGMA user_version", null);
        c.moveToFirst();
        int version = c.getInt(0);
        c.close();
        return version;
    }

    /**
     * Writes PRAGMA user_version (a pragma takes no bound values).
     *
     * @param version the schema version
     */
    public void setVersion(int version) {
        execSQL("PRAGMA user_version = " + version);
    }

    /**
     * Tells whether the connection is open.
     *
     * @return true until closed
     */
    public boolean isOpen() {
        try {
            return !connection.isClosed();
        } catch (SQLException e) {
            throw new SQLiteException("isOpen", e);
        }
    }

    /**
     * Closes the connection, waiting for a running statement or transaction of another thread.
     */
    public void close() {
        lock.lock();
        try {
            connection.close();
        } catch (SQLException e) {
            throw new SQLiteException("close", e);
        } finally {
            lock.unlock();
        }
    }
}
