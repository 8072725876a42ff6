// Stands in for org.sqlite.database.sqlite.SQLiteException of the SQLite Android bindings (not served by any registry).
package org.sqlite.database.sqlite;

/**
 * An error of the SQLite database, unchecked like android.database.sqlite.SQLiteException.
 */
public class SQLiteException extends RuntimeException {

    /**
     * Creates an exception without a message.
     */
    public SQLiteException() {
    }

    /**
     * Creates an exception for a failure of the underlying driver.
     *
     * @param message what failed
     * @param cause the driver's exception
     */
    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
