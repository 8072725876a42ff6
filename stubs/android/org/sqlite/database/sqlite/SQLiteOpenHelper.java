// Stands in for org.sqlite.database.sqlite.SQLiteOpenHelper of the SQLite Android bindings: opens the file once and
// creates or upgrades it by PRAGMA user_version.
package org.sqlite.database.sqlite;

import android.content.Context;

/**
 * Opens a database file on first use and keeps it open, calling onCreate (version 0) or onUpgrade when its
 * user_version differs from the wanted one.
 */
public abstract class SQLiteOpenHelper {

    private final String path;
    private final SQLiteDatabase.CursorFactory factory;
    private final int version;
    private SQLiteDatabase database = null;

    /**
     * Creates the helper; nothing is opened yet.
     *
     * @param context unused here
     * @param name the full path of the database file
     * @param factory passed on to openOrCreateDatabase
     * @param version the wanted schema version
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        this.path = name;
        this.factory = factory;
        this.version = version;
    }

    /**
     * Opens the database (first call, or after it was closed), creating or upgrading it in a transaction.
     *
     * @return the open database
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (database == null || !database.isOpen()) {
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path, factory);
            int current = db.getVersion();
            if (current != version) {
                db.beginTransaction();
                try {
                    if (current == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, current, version);
                    }
                    db.setVersion(version);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
            database = db;
        }
        return database;
    }

    /**
     * Called in a transaction when the file has user_version 0.
     *
     * @param db the database being opened
     */
    public abstract void onCreate(SQLiteDatabase db);

    /**
     * Called in a transaction when the file has another user_version than the wanted one.
     *
     * @param db the database being opened
     * @param oldVersion the file's version
     * @param newVersion the wanted version
     */
    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
