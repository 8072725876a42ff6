/*
 * Keeps one shared SQLite database for survey records and map layers, with spatial SQL functions
 * for geometry. The class creates the app's database folder, can overwrite the database file with
 * a copy bundled in the assets, and then opens it. Each layer table has three kinds of read: a
 * bounding-box list for the map, a fetch by id or by tapped point, and a cursor for lists or
 * search; each table also has a batch insert. Geometries travel as GeoJSON text: AsGeoJson turns
 * them into text on read and GeomFromGeoJSON turns text into geometry on write. Callers must get
 * the instance and call getWritableDb or injectDbFromAssets before any query, because the
 * connection field stays null until then.
 */
package it.velvotra.coordinatemobile.manager;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.prinovan.spatialite.orm.CustomOrmLiteSqliteOpenHelper;

import it.velvotra.coordinatemobile.Application;
import it.velvotra.coordinatemobile.model.Allevamento;
import it.velvotra.coordinatemobile.model.Ambito;
import it.velvotra.coordinatemobile.model.AreaDivieto;
import it.velvotra.coordinatemobile.model.BaseObject;
import it.velvotra.coordinatemobile.model.FonteInquinante;
import it.velvotra.coordinatemobile.model.PuntoCampionamento;
import it.velvotra.coordinatemobile.model.StazioneCampionamento;
import it.velvotra.coordinatemobile.model.Survey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteException;
import org.sqlite.database.sqlite.SQLiteStatement;

public class DatabaseManager {

    /**
     * One name serves both as the file name under the app's database path and as the asset name
     * that injectDbFromAssets copies over that file.
     */
    public static final String DB_NAME = "cmDb.sqlite";
    /**
     * Passed to the ORM helper, whose create and upgrade callbacks are empty, so a change here
     * runs no migration.
     */
    public static final Integer DB_VERSION = 1;
    /**
     * Appended to the app's data directory in createDbFolderTree to make the folder that holds
     * DB_NAME.
     */
    public static final String DB_PATH_COMPONENT = "/databases/";
    public static final String WGS84_SRID = "4326";
    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static DatabaseManager instance = null;

    /**
     * The raw connection used by every query, reset and insert here; it stays null until
     * getWritableDb runs, and each call to that method replaces it.
     */
    private SQLiteDatabase db = null;
    /**
     * ORM helper opened on the same file path; among the methods here, only deleteObject and
     * deleteObjects use it.
     */
    private CustomOrmLiteSqliteOpenHelper dbHelper = null;

    /**
     * Table names are joined straight into SQL text, so each must match a table that already
     * exists in the database file.
     */
    public static final String ALLEVAMENTO_TABLE = "allevamento";
    public static final String AMBITO_TABLE = "ambito";
    public static final String AREA_DIVIETO_TABLE = "area_divieto";
    public static final String FONTE_INQUINANTE_TABLE = "fonte_inquinante";
    public static final String PUNTO_CAMPIONAMENTO_TABLE = "punto_campionamento";
    public static final String STAZIONE_CAMPIONAMENTO_TABLE = "stazione_campionamento";
    public static final String SURVEY_TABLE = "survey";

    /**
     * The folder is made before the helper is built so that the database path under it exists when
     * a connection is opened.
     */
    private DatabaseManager() {

        createDbFolderTree();

        // Both callbacks are left empty, so the helper never creates or changes tables; the schema
        // has to come from the file itself, for example the one copied from assets.
        dbHelper = new CustomOrmLiteSqliteOpenHelper(Application.getContext(), Application.getContext().getDatabasePath(DB_NAME).getPath(), null, DB_VERSION) {

            @Override
            public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) { }

            @Override
            public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) { }

        };

    }

    /**
     * Synchronized, so two threads that call this at the same time on first use still share a
     * single instance.
     */
    public synchronized static DatabaseManager getInstance() {

        if(instance==null) {
            instance = new DatabaseManager();
        }

        return instance;

    }

    /**
     * Builds the folder path from the package's data directory plus DB_PATH_COMPONENT and creates
     * any missing parent folders; mkdirs simply returns false when the folder already exists, and
     * that result is ignored.
     */
    private void createDbFolderTree() {

        PackageManager m = Application.getContext().getPackageManager();
        String packageName = Application.getContext().getPackageName();

        try {

            PackageInfo p = m.getPackageInfo(packageName, 0);
            String path = p.applicationInfo.dataDir;

            if (path != null) {
                path += DB_PATH_COMPONENT;
                File f = new File(path);
                f.mkdirs();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Opens the file at the database path, creating it if absent, and stores the connection in db;
     * the result is true whenever a connection object came back.
     */
    public Boolean getWritableDb() {

        Boolean success = false;

        db = SQLiteDatabase.openOrCreateDatabase(Application.getContext().getDatabasePath(DB_NAME).getPath(), null);

        if (db != null) {
            success = true;
        }

        return success;

    }

    /**
     * Checks only that the file exists, not that it holds the expected tables, so an empty file
     * created by getWritableDb also passes.
     */
    public boolean checkDb() {

        File dbFile = Application.getContext().getDatabasePath(DB_NAME);
        return dbFile.exists();

    }

    /**
     * Replaces the on-disk database with the bundled asset and leaves db open on the new content;
     * it returns false only when the asset cannot be opened or copied.
     */
    public Boolean injectDbFromAssets() {

        Boolean done = true;

        try {

            // Opening first makes sure db refers to a connection that the next step can close, so
            // the file is not held open while it is overwritten.
            getWritableDb();

            if (db != null) {
                if (db.isOpen()) {
                    db.close();
                }
            }

            InputStream is = Application.getContext().getAssets().open(DB_NAME);
            // The copy truncates and rewrites the file in place; without the reopen after it, db
            // would stay closed and every later query would fail.
            replaceDatabase(is);
            getWritableDb();

        } catch (IOException e) {

            done = false;
            e.printStackTrace();
        }

        return done;

    }

    /**
     * Streams the asset into the database file in 1024-byte chunks. For example, a 2500-byte asset
     * is written as 1024, 1024 and 452 bytes before read returns -1 and the loop stops.
     */
    private void replaceDatabase(InputStream input) throws IOException {

        String outFileName = Application.getContext().getDatabasePath(DB_NAME).getPath();
        OutputStream myOutput = null;

        try {

            myOutput = new FileOutputStream(outFileName);
            byte[] buffer = new byte[1024];
            int length;

            while ((length = input.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
            }

        } finally {

            if (myOutput != null) {
                myOutput.flush();
                myOutput.close();
            }

            input.close();

        }

    }

    /**
     * Empties the six layer tables but keeps survey rows. All deletes share one transaction, so an
     * SQLiteException in any of them stops before setTransactionSuccessful and endTransaction
     * rolls every table back.
     */
    public Boolean resetLayers() {

        Boolean success = true;

        db.beginTransactionNonExclusive();

        try {

            db.execSQL("DELETE FROM " + ALLEVAMENTO_TABLE + ";");
            db.execSQL("DELETE FROM " + AMBITO_TABLE + ";");
            db.execSQL("DELETE FROM " + AREA_DIVIETO_TABLE + ";");
            db.execSQL("DELETE FROM " + FONTE_INQUINANTE_TABLE + ";");
            db.execSQL("DELETE FROM " + PUNTO_CAMPIONAMENTO_TABLE + ";");
            db.execSQL("DELETE FROM " + STAZIONE_CAMPIONAMENTO_TABLE + ";");

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            success = false;
            e.printStackTrace();

        }

        // Ends the transaction on both paths: it commits when the success mark was set and rolls
        // back when it was not.
        db.endTransaction();

        return success;

    }

    /**
     * Same as resetLayers, but the survey table is emptied as well, inside the same single
     * transaction.
     */
    public Boolean resetDb() {

        Boolean success = true;

        db.beginTransactionNonExclusive();

        try {

            db.execSQL("DELETE FROM " + SURVEY_TABLE + ";");
            db.execSQL("DELETE FROM " + ALLEVAMENTO_TABLE + ";");
            db.execSQL("DELETE FROM " + AMBITO_TABLE + ";");
            db.execSQL("DELETE FROM " + AREA_DIVIETO_TABLE + ";");
            db.execSQL("DELETE FROM " + FONTE_INQUINANTE_TABLE + ";");
            db.execSQL("DELETE FROM " + PUNTO_CAMPIONAMENTO_TABLE + ";");
            db.execSQL("DELETE FROM " + STAZIONE_CAMPIONAMENTO_TABLE + ";");

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            success = false;
            e.printStackTrace();

        }

        db.endTransaction();

        return success;

    }

    /**
     * Reads every survey into objects. Column indexes 0 to 5 follow the SELECT order, so a new
     * column must be added to both the query and the index list. An empty table yields an empty
     * list.
     */
    public List<Survey> getSurveys() {

        List<Survey> l = new ArrayList<Survey>();
        String query = "SELECT s.id AS id, s.timestamp AS timestamp, s.label AS label, s.mode AS mode, AsGeoJson(s.geometry) AS geometry, AsGeoJson(s.centroid) AS centroid FROM " + SURVEY_TABLE + " AS s;";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                do {

                    Survey s = new Survey();
                    s.setId(c.getLong(0));
                    // Timestamps are stored as text and parsed back through DataManager, the same
                    // helper pair that insertSurvey uses to format them.
                    s.setTimestamp(DataManager.dateFromString(c.getString(1)));
                    s.setLabel(c.getString(2));
                    s.setMode(c.getString(3));
                    s.setGeometryString(c.getString(4));
                    s.setCentroidString(c.getString(5));
                    // Turns the GeoJSON strings set just above into geometry objects, so it has to
                    // run after both setters.
                    s.deserializeGeometry();
                    l.add(s);

                } while (c.moveToNext());

            }

            c.close();

        }

        return l;

    }

    /**
     * The id is joined into the SQL text; a null id produces "s.id = null", which SQL never treats
     * as true, so the method returns null just as for an unknown id.
     */
    public Survey getSurvey(Long id) {

        Survey s = null;
        String query = "SELECT s.id AS id, s.timestamp AS timestamp, s.label AS label, s.mode AS mode, AsGeoJson(s.geometry) AS geometry, AsGeoJson(s.centroid) AS centroid FROM " + SURVEY_TABLE + " AS s WHERE s.id = " + id + ";";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                s = new Survey();
                s.setId(c.getLong(0));
                s.setTimestamp(DataManager.dateFromString(c.getString(1)));
                s.setLabel(c.getString(2));
                s.setMode(c.getString(3));
                s.setGeometryString(c.getString(4));
                s.setCentroidString(c.getString(5));
                s.deserializeGeometry();

            }

            c.close();

        }

        return s;

    }

    /**
     * The rowid is aliased as _id, the column name that Android cursor adapters require. Rows are
     * sorted by the stored timestamp text, newest first. The caller owns the open cursor and must
     * close it.
     */
    public Cursor fetchSurveys() {

        String query = "SELECT s.rowid AS _id, s.id AS id, s.timestamp AS timestamp, s.label AS label, s.mode AS mode, AsGeoJson(s.geometry) AS geometry, AsGeoJson(s.centroid) AS centroid FROM " + SURVEY_TABLE + " AS s ORDER BY s.timestamp DESC;";
        Cursor c = db.rawQuery(query, null);
        return c;

    }

    /**
     * The id column is not in the insert list, so the stored id is not taken from the object. The
     * two geometry strings go through GeomFromGeoJSON, and any null field is bound as SQL NULL.
     */
    public Boolean insertSurvey(Survey s) {

        Boolean success = true;
        String query = "INSERT INTO " + SURVEY_TABLE + " (timestamp, label, mode, geometry, centroid) VALUES (?, ?, ?, GeomFromGeoJSON(?), GeomFromGeoJSON(?))";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);
            bindString(stmt, 1, DataManager.stringFromDate(s.getTimestamp()));
            bindString(stmt, 2, s.getLabel());
            bindString(stmt, 3, s.getMode());
            bindString(stmt, 4, s.getGeometryString());
            bindString(stmt, 5, s.getCentroidString());
            // An SQLiteException thrown here skips setTransactionSuccessful, so the finally block
            // rolls the row back and the method returns false.
            stmt.execute();
            stmt.clearBindings();
            stmt.close();
            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            success = false;
            e.printStackTrace();

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * One compiled statement is reused for the whole list, and clearBindings between rows keeps
     * one survey's values from carrying into the next. If any row fails, every row in the list is
     * rolled back; an empty list commits nothing and returns true.
     */
    public Boolean insertSurveys(List<Survey> l) {

        Boolean success = true;
        String query = "INSERT INTO " + SURVEY_TABLE + " (timestamp, label, mode, geometry, centroid) VALUES (?, ?, ?, GeomFromGeoJSON(?), GeomFromGeoJSON(?))";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);

            for (Survey s : l) {

                bindString(stmt, 1, DataManager.stringFromDate(s.getTimestamp()));
                bindString(stmt, 2, s.getLabel());
                bindString(stmt, 3, s.getMode());
                bindString(stmt, 4, s.getGeometryString());
                bindString(stmt, 5, s.getCentroidString());
                stmt.execute();
                stmt.clearBindings();

            }

            stmt.close();

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            e.printStackTrace();
            success = false;

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * DataManager turns the map bounds into GeoJSON text. When that text is blank, the method
     * returns an empty list without running a query. Otherwise ST_Intersects keeps each row whose
     * geometry touches or overlaps the box.
     */
    public List<Allevamento> getAllevamenti(LatLngBounds bbox) {

        List<Allevamento> l = new ArrayList<Allevamento>();
        String boxJson = DataManager.getGeoJsonBBox(bbox);

        if (StringUtils.isNotBlank(boxJson)) {

            // Column order matters: index 7 is the GeoJSON of geom and index 8 is area, which
            // matches the setter calls below.
            String query = "SELECT a.id, a.codice317, a.nomeall, a.specieall, a.typeofcapture, a.note, a.datecreation, AsGeoJson(a.geom) AS geom, a.area FROM " + ALLEVAMENTO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + boxJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    do {

                        Allevamento a = new Allevamento();
                        a.setId(c.getLong(0));
                        a.setCodice317(c.getString(1));
                        a.setNomeall(c.getString(2));
                        a.setSpecieall(c.getString(3));
                        a.setTypeofcapture(c.getString(4));
                        a.setNote(c.getString(5));
                        a.setDatecreation(c.getString(6));
                        a.setGeomString(c.getString(7));
                        a.setArea(c.getString(8));
                        a.deserializeGeometry();
                        l.add(a);

                    } while (c.moveToNext());

                }

                c.close();

            }

        }

        return l;

    }

    /**
     * Looks up one farm row by id with the same nine columns as the bounds query; the result is
     * null when no row matches.
     */
    public Allevamento getAllevamento(Long id) {

        Allevamento a = null;
        String query = "SELECT a.id, a.codice317, a.nomeall, a.specieall, a.typeofcapture, a.note, a.datecreation, AsGeoJson(a.geom) AS geom, a.area FROM " + ALLEVAMENTO_TABLE + " AS a WHERE a.id = " + id + ";";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                a = new Allevamento();
                a.setId(c.getLong(0));
                a.setCodice317(c.getString(1));
                a.setNomeall(c.getString(2));
                a.setSpecieall(c.getString(3));
                a.setTypeofcapture(c.getString(4));
                a.setNote(c.getString(5));
                a.setDatecreation(c.getString(6));
                a.setGeomString(c.getString(7));
                a.setArea(c.getString(8));
                a.deserializeGeometry();

            }

            c.close();

        }

        return a;

    }

    /**
     * Finds a feature at a tapped map point. Only the first row the cursor returns is used, and
     * without ORDER BY the choice among overlapping features follows SQLite's scan order.
     */
    public Allevamento getAllevamentoFromTap(LatLng point) {

        Allevamento a = null;
        String pointJson = DataManager.getGeoJsonPoint(point);

        if (StringUtils.isNotBlank(pointJson)) {

            String query = "SELECT a.id, a.codice317, a.nomeall, a.specieall, a.typeofcapture, a.note, a.datecreation, AsGeoJson(a.geom) AS geom, a.area FROM " + ALLEVAMENTO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + pointJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    a = new Allevamento();
                    a.setId(c.getLong(0));
                    a.setCodice317(c.getString(1));
                    a.setNomeall(c.getString(2));
                    a.setSpecieall(c.getString(3));
                    a.setTypeofcapture(c.getString(4));
                    a.setNote(c.getString(5));
                    a.setDatecreation(c.getString(6));
                    a.setGeomString(c.getString(7));
                    a.setArea(c.getString(8));
                    a.deserializeGeometry();

                }

                c.close();

            }

        }

        return a;

    }

    /**
     * Builds the search cursor. codice317 and nomeall are aliased as title and snippet, names the
     * list UI can read. A blank search returns every row, sorted by code.
     */
    public Cursor fetchAllevamentiForSearch(String search) {

        String query = "SELECT a.rowid AS _id, a.id, a.codice317 AS title, a.nomeall AS snippet, a.specieall, a.typeofcapture, a.note, a.datecreation, AsGeoJson(a.geom) AS geom, a.area FROM " + ALLEVAMENTO_TABLE + " AS a";
        String[] args = null;

        if (StringUtils.isNotBlank(search)) {
            query += " WHERE (a.codice317 LIKE ? OR a.nomeall LIKE ?)";
            // The search text is wrapped as a substring pattern, so "12" becomes "%12%" and
            // matches a code such as "X12Y". A % or _ typed by the user also works as a wildcard,
            // and SQLite LIKE ignores case for ASCII letters by default.
            String pattern = "%" + search + "%";
            args = new String[] { pattern, pattern };
        }

        query += " ORDER BY a.codice317 ASC;";
        // The query is logged with its placeholders only, because the search value goes through
        // args.
        Log.i(DatabaseManager.class.getSimpleName(), query);

        // The caller receives an open cursor and must close it.
        Cursor c = db.rawQuery(query, args);
        return c;

    }

    /**
     * Loads the ambito rows that intersect the visible bounds; a blank GeoJSON box gives an empty
     * list. Index 5 holds the geometry text.
     */
    public List<Ambito> getAmbiti(LatLngBounds bbox) {

        List<Ambito> l = new ArrayList<Ambito>();
        String boxJson = DataManager.getGeoJsonBBox(bbox);

        if (StringUtils.isNotBlank(boxJson)) {

            String query = "SELECT a.id, a.codamb, a.tipoamb, a.nomeamb, a.note, AsGeoJson(a.geom) AS geom FROM " + AMBITO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + boxJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    do {

                        Ambito a = new Ambito();
                        a.setId(c.getLong(0));
                        a.setCodamb(c.getString(1));
                        a.setTipoamb(c.getString(2));
                        a.setNomeamb(c.getString(3));
                        a.setNote(c.getString(4));
                        a.setGeomString(c.getString(5));
                        a.deserializeGeometry();
                        l.add(a);

                    } while (c.moveToNext());

                }

                c.close();

            }

        }

        return l;

    }

    /**
     * Fetches one ambito row by id, or null when no row has that id.
     */
    public Ambito getAmbito(Long id) {

        Ambito a = null;
        String query = "SELECT a.id, a.codamb, a.tipoamb, a.nomeamb, a.note, AsGeoJson(a.geom) AS geom FROM " + AMBITO_TABLE + " AS a WHERE a.id = " + id + ";";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                a = new Ambito();
                a.setId(c.getLong(0));
                a.setCodamb(c.getString(1));
                a.setTipoamb(c.getString(2));
                a.setNomeamb(c.getString(3));
                a.setNote(c.getString(4));
                a.setGeomString(c.getString(5));
                a.deserializeGeometry();

            }

            c.close();
        }

        return a;

    }

    /**
     * Returns the first ambito under the tapped point, or null when the point's GeoJSON is blank
     * or no polygon contains it.
     */
    public Ambito getAmbitoFromTap(LatLng point) {

        Ambito a = null;
        String pointJson = DataManager.getGeoJsonPoint(point);

        if (StringUtils.isNotBlank(pointJson)) {

            String query = "SELECT a.id, a.codamb, a.tipoamb, a.nomeamb, a.note, AsGeoJson(a.geom) AS geom FROM " + AMBITO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + pointJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    a = new Ambito();
                    a.setId(c.getLong(0));
                    a.setCodamb(c.getString(1));
                    a.setTipoamb(c.getString(2));
                    a.setNomeamb(c.getString(3));
                    a.setNote(c.getString(4));
                    a.setGeomString(c.getString(5));
                    a.deserializeGeometry();

                }

                c.close();

            }

        }

        return a;

    }

    /**
     * Search cursor in which codamb is the title and nomeamb is the snippet; the pattern is bound
     * twice, once for each LIKE.
     */
    public Cursor fetchAmbiti(String search) {

        String query = "SELECT a.rowid AS _id, a.id, a.codamb AS title, a.tipoamb, a.nomeamb AS snippet, a.note, AsGeoJson(a.geom) AS geom FROM " + AMBITO_TABLE + " AS a";
        String[] args = null;

        if (StringUtils.isNotBlank(search)) {
            query += " WHERE (a.codamb LIKE ? OR a.nomeamb LIKE ?)";
            String pattern = "%" + search + "%";
            args = new String[] { pattern, pattern };
        }

        query += " ORDER BY a.codamb ASC;";
        Log.i(DatabaseManager.class.getSimpleName(), query);

        Cursor c = db.rawQuery(query, args);
        return c;

    }

    /**
     * Loads the no-go areas that intersect the bounds; index 3 is the geometry text.
     */
    public List<AreaDivieto> getAreeDivieto(LatLngBounds bbox) {

        List<AreaDivieto> l = new ArrayList<AreaDivieto>();
        String boxJson = DataManager.getGeoJsonBBox(bbox);

        if (StringUtils.isNotBlank(boxJson)) {

            String query = "SELECT a.id, a.num_fonte, a.esclusione, AsGeoJson(a.geom) AS geom FROM " + AREA_DIVIETO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + boxJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    do {

                        AreaDivieto a = new AreaDivieto();
                        a.setId(c.getLong(0));
                        a.setNum_fonte(c.getString(1));
                        a.setEsclusione(c.getString(2));
                        a.setGeomString(c.getString(3));
                        a.deserializeGeometry();
                        l.add(a);

                    } while (c.moveToNext());

                }

                c.close();

            }

        }

        return l;

    }

    /**
     * Single no-go area by id, or null when there is no match.
     */
    public AreaDivieto getAreaDivieto(Long id) {

        AreaDivieto a = null;
        String query = "SELECT a.id, a.num_fonte, a.esclusione, AsGeoJson(a.geom) AS geom FROM " + AREA_DIVIETO_TABLE + " AS a WHERE a.id = " + id + ";";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                a = new AreaDivieto();
                a.setId(c.getLong(0));
                a.setNum_fonte(c.getString(1));
                a.setEsclusione(c.getString(2));
                a.setGeomString(c.getString(3));
                a.deserializeGeometry();

            }

            c.close();

        }

        return a;

    }

    /**
     * First no-go area under the tapped point, or null.
     */
    public AreaDivieto getAreaDivietoFromTap(LatLng point) {

        AreaDivieto a = null;
        String pointJson = DataManager.getGeoJsonPoint(point);

        if (StringUtils.isNotBlank(pointJson)) {

            String query = "SELECT a.id, a.num_fonte, a.esclusione, AsGeoJson(a.geom) AS geom FROM " + AREA_DIVIETO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + pointJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    a = new AreaDivieto();
                    a.setId(c.getLong(0));
                    a.setNum_fonte(c.getString(1));
                    a.setEsclusione(c.getString(2));
                    a.setGeomString(c.getString(3));
                    a.deserializeGeometry();

                }

                c.close();

            }

        }

        return a;

    }

    /**
     * Cursor over every no-go area, with no filter or sort; esclusione is shown as the title and
     * rowid as _id.
     */
    public Cursor fetchAreeDivieto() {

        String query = "SELECT a.rowid AS _id, a.id, a.num_fonte, a.esclusione AS title, AsGeoJson(a.geom) AS geom FROM " + AREA_DIVIETO_TABLE + " AS a;";
        Log.i(DatabaseManager.class.getSimpleName(), query);

        Cursor c = db.rawQuery(query, null);
        return c;

    }

    /**
     * Loads the pollution sources that intersect the bounds. The seventeen columns are read by
     * position from 0 to 16, and gid and asl are read as longs while the rest are text.
     */
    public List<FonteInquinante> getFontiInquinanti(LatLngBounds bbox) {

        List<FonteInquinante> l = new ArrayList<FonteInquinante>();
        String boxJson = DataManager.getGeoJsonBBox(bbox);

        if (StringUtils.isNotBlank(boxJson)) {

            String query = "SELECT a.id, a.gid, a.codice, a.codcom, a.codprov, a.codreg, a.asl, a.descriptiontype, a.descriptionname, a.typeofcapture, a.typeofvalidation, a.datevalidation, a.uservalidation, a.datecreation, a.datelastmod, a.userlastmod, AsGeoJson(a.geom) AS geom FROM " + FONTE_INQUINANTE_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + boxJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    do {

                        FonteInquinante a = new FonteInquinante();
                        a.setId(c.getLong(0));
                        a.setGid(c.getLong(1));
                        a.setCodice(c.getString(2));
                        a.setCodcom(c.getString(3));
                        a.setCodprov(c.getString(4));
                        a.setCodreg(c.getString(5));
                        a.setAsl(c.getLong(6));
                        a.setDescriptiontype(c.getString(7));
                        a.setDescriptionname(c.getString(8));
                        a.setTypeofcapture(c.getString(9));
                        a.setTypeofvalidation(c.getString(10));
                        a.setDatevalidation(c.getString(11));
                        a.setUservalidation(c.getString(12));
                        a.setDatecreation(c.getString(13));
                        a.setDatelastmod(c.getString(14));
                        a.setUserlastmod(c.getString(15));
                        a.setGeomString(c.getString(16));
                        a.deserializeGeometry();
                        l.add(a);

                    } while (c.moveToNext());

                }

                c.close();

            }

        }

        return l;

    }

    /**
     * Single pollution source by id, with the same column positions as the bounds query.
     */
    public FonteInquinante getFonteInquinante(Long id) {

        FonteInquinante a = null;
        String query = "SELECT a.id, a.gid, a.codice, a.codcom, a.codprov, a.codreg, a.asl, a.descriptiontype, a.descriptionname, a.typeofcapture, a.typeofvalidation, a.datevalidation, a.uservalidation, a.datecreation, a.datelastmod, a.userlastmod, AsGeoJson(a.geom) AS geom FROM " + FONTE_INQUINANTE_TABLE + " AS a WHERE a.id = " + id + ";";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                a = new FonteInquinante();
                a.setId(c.getLong(0));
                a.setGid(c.getLong(1));
                a.setCodice(c.getString(2));
                a.setCodcom(c.getString(3));
                a.setCodprov(c.getString(4));
                a.setCodreg(c.getString(5));
                a.setAsl(c.getLong(6));
                a.setDescriptiontype(c.getString(7));
                a.setDescriptionname(c.getString(8));
                a.setTypeofcapture(c.getString(9));
                a.setTypeofvalidation(c.getString(10));
                a.setDatevalidation(c.getString(11));
                a.setUservalidation(c.getString(12));
                a.setDatecreation(c.getString(13));
                a.setDatelastmod(c.getString(14));
                a.setUserlastmod(c.getString(15));
                a.setGeomString(c.getString(16));
                a.deserializeGeometry();

            }

            c.close();

        }

        return a;

    }

    /**
     * Cursor over every pollution source, with descriptionname as the title; it has no search
     * filter.
     */
    public Cursor fetchFontiInquinanti() {

        String query = "SELECT a.rowid AS _id, a.id, a.gid, a.codice, a.codcom, a.codprov, a.codreg, a.asl, a.descriptiontype, a.descriptionname AS title, a.typeofcapture, a.typeofvalidation, a.datevalidation, a.uservalidation, a.datecreation, a.datelastmod, a.userlastmod, AsGeoJson(a.geom) AS geom FROM " + FONTE_INQUINANTE_TABLE + " AS a;";
        Log.i(DatabaseManager.class.getSimpleName(), query);

        Cursor c = db.rawQuery(query, null);
        return c;

    }

    /**
     * Loads the sampling points that intersect the bounds; index 3 is the geometry text.
     */
    public List<PuntoCampionamento> getPuntiCampionamento(LatLngBounds bbox) {

        List<PuntoCampionamento> l = new ArrayList<PuntoCampionamento>();
        String boxJson = DataManager.getGeoJsonBBox(bbox);

        if (StringUtils.isNotBlank(boxJson)) {

            String query = "SELECT a.id, a.nverbale, a.typeofcapture, AsGeoJson(a.geom) AS geom FROM " + PUNTO_CAMPIONAMENTO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + boxJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    do {

                        PuntoCampionamento a = new PuntoCampionamento();
                        a.setId(c.getLong(0));
                        a.setNverbale(c.getString(1));
                        a.setTypeofcapture(c.getString(2));
                        a.setGeomString(c.getString(3));
                        a.deserializeGeometry();
                        l.add(a);

                    } while (c.moveToNext());

                }

                c.close();

            }

        }

        return l;

    }

    /**
     * Single sampling point by id, or null.
     */
    public PuntoCampionamento getPuntoCampionamento(Long id) {

        PuntoCampionamento a = null;
        String query = "SELECT a.id, a.nverbale, a.typeofcapture, AsGeoJson(a.geom) AS geom FROM " + PUNTO_CAMPIONAMENTO_TABLE + " AS a WHERE a.id = " + id + ";";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                a = new PuntoCampionamento();
                a.setId(c.getLong(0));
                a.setNverbale(c.getString(1));
                a.setTypeofcapture(c.getString(2));
                a.setGeomString(c.getString(3));
                a.deserializeGeometry();

            }

            c.close();

        }

        return a;

    }

    /**
     * Cursor over every sampling point, sorted by nverbale, which is also shown as the title.
     */
    public Cursor fetchPuntiCampionamento() {

        String query = "SELECT a.rowid AS _id, a.id, a.nverbale AS title, a.typeofcapture, AsGeoJson(a.geom) AS geom FROM " + PUNTO_CAMPIONAMENTO_TABLE + " AS a ORDER BY a.nverbale ASC;";
        Log.i(DatabaseManager.class.getSimpleName(), query);

        Cursor c = db.rawQuery(query, null);
        return c;

    }

    /**
     * Loads the sampling stations that intersect the bounds; the columns match the sampling point
     * layout.
     */
    public List<StazioneCampionamento> getStazioniCampionamento(LatLngBounds bbox) {

        List<StazioneCampionamento> l = new ArrayList<StazioneCampionamento>();
        String boxJson = DataManager.getGeoJsonBBox(bbox);

        if (StringUtils.isNotBlank(boxJson)) {

            String query = "SELECT a.id, a.nverbale, a.typeofcapture, AsGeoJson(a.geom) AS geom FROM " + STAZIONE_CAMPIONAMENTO_TABLE + " AS a WHERE ST_Intersects(GeomFromGeoJSON('" + boxJson  + "'), a.geom);";
            Cursor c = db.rawQuery(query, null);

            if (!c.isClosed()) {

                if (c.moveToFirst()) {

                    do {

                        StazioneCampionamento a = new StazioneCampionamento();
                        a.setId(c.getLong(0));
                        a.setNverbale(c.getString(1));
                        a.setTypeofcapture(c.getString(2));
                        a.setGeomString(c.getString(3));
                        a.deserializeGeometry();
                        l.add(a);

                    } while (c.moveToNext());

                }

                c.close();

            }

        }

        return l;

    }

    /**
     * Single sampling station by id, or null.
     */
    public StazioneCampionamento getStazioneCampionamento(Long id) {

        StazioneCampionamento a = null;
        String query = "SELECT a.id, a.nverbale, a.typeofcapture, AsGeoJson(a.geom) AS geom FROM " + STAZIONE_CAMPIONAMENTO_TABLE + " AS a WHERE a.id = " + id + ";";
        Cursor c = db.rawQuery(query, null);

        if (!c.isClosed()) {

            if (c.moveToFirst()) {

                a = new StazioneCampionamento();
                a.setId(c.getLong(0));
                a.setNverbale(c.getString(1));
                a.setTypeofcapture(c.getString(2));
                a.setGeomString(c.getString(3));
                a.deserializeGeometry();

            }

            c.close();

        }

        return a;

    }

    /**
     * Search cursor on stations, with one LIKE on nverbale, so args holds one pattern; a blank
     * search lists every station.
     */
    public Cursor fetchStazioniCampionamento(String search) {

        String query = "SELECT a.rowid AS _id, a.id, a.nverbale AS title, a.typeofcapture, AsGeoJson(a.geom) AS geom FROM " + STAZIONE_CAMPIONAMENTO_TABLE + " AS a";
        String[] args = null;

        if (StringUtils.isNotBlank(search)) {
            query += " WHERE a.nverbale LIKE ?";
            args = new String[] { "%" + search + "%" };
        }

        query += " ORDER BY a.nverbale ASC;";
        Log.i(DatabaseManager.class.getSimpleName(), query);

        Cursor c = db.rawQuery(query, args);
        return c;

    }

    /**
     * Batch-inserts farms inside one transaction. Each object must turn its geometry into GeoJSON
     * before it is bound. For example, with three items where the second fails, the first row is
     * rolled back too and the method returns false.
     */
    public Boolean insertAllevamenti(List<Allevamento> l) {

        Boolean success = true;
        String query = "INSERT INTO " + ALLEVAMENTO_TABLE + " (codice317, nomeall, specieall, typeofcapture, note, datecreation, geom, area) VALUES (?, ?, ?, ?, ?, ?, GeomFromGeoJSON(?), ?)";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);

            for (Allevamento a : l) {

                // A failed serialization becomes an SQLiteException so that it takes the same
                // rollback path as a database error.
                if (!a.serializeGeometry()) {
                    throw new SQLiteException();
                }

                bindString(stmt, 1, a.getCodice317());
                bindString(stmt, 2, a.getNomeall());
                bindString(stmt, 3, a.getSpecieall());
                bindString(stmt, 4, a.getTypeofcapture());
                bindString(stmt, 5, a.getNote());
                bindString(stmt, 6, a.getDatecreation());
                bindString(stmt, 7, a.getGeomString());
                bindString(stmt, 8, a.getArea());
                stmt.execute();
                stmt.clearBindings();

            }

            stmt.close();

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            e.printStackTrace();
            success = false;

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * Batch insert for ambiti, with the same all-or-nothing rule and the same serialization check.
     */
    public Boolean insertAmbiti(List<Ambito> l) {

        Boolean success = true;
        String query = "INSERT INTO " + AMBITO_TABLE + " (codamb, tipoamb, nomeamb, note, geom) VALUES (?, ?, ?, ?, GeomFromGeoJSON(?))";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);

            for (Ambito a : l) {

                if (!a.serializeGeometry()) {
                    throw new SQLiteException();
                }

                bindString(stmt, 1, a.getCodamb());
                bindString(stmt, 2, a.getTipoamb());
                bindString(stmt, 3, a.getNomeamb());
                bindString(stmt, 4, a.getNote());
                bindString(stmt, 5, a.getGeomString());
                stmt.execute();
                stmt.clearBindings();

            }

            stmt.close();

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            e.printStackTrace();
            success = false;

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * Unlike the other batch inserts, this one writes each object's own id into the id column; a
     * null id is bound as SQL NULL.
     */
    public Boolean insertAreeDivieto(List<AreaDivieto> l) {

        Boolean success = true;
        String query = "INSERT INTO " + AREA_DIVIETO_TABLE + " (id, num_fonte, esclusione, geom) VALUES (?, ?, ?, GeomFromGeoJSON(?))";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);

            for (AreaDivieto a : l) {

                if (!a.serializeGeometry()) {
                    throw new SQLiteException();
                }

                bindLong(stmt, 1, a.getId());
                bindString(stmt, 2, a.getNum_fonte());
                bindString(stmt, 3, a.getEsclusione());
                bindString(stmt, 4, a.getGeomString());
                stmt.execute();
                stmt.clearBindings();

            }

            stmt.close();

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            e.printStackTrace();
            success = false;

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * Batch insert for pollution sources. gid and asl go through bindLong, so a null Long becomes
     * SQL NULL instead of failing when it is unboxed. The placeholder positions from 1 to 16 must
     * match the column list.
     */
    public Boolean insertFontiInquinanti(List<FonteInquinante> l) {

        Boolean success = true;
        String query = "INSERT INTO " + FONTE_INQUINANTE_TABLE + " (gid, codice, codcom, codprov, codreg, asl, descriptiontype, descriptionname, typeofcapture, typeofvalidation, datevalidation, uservalidation, datecreation, datelastmod, userlastmod, geom) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, GeomFromGeoJSON(?))";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);

            for (FonteInquinante f : l) {

                if (!f.serializeGeometry()) {
                    throw new SQLiteException();
                }

                bindLong(stmt, 1, f.getGid());
                bindString(stmt, 2, f.getCodice());
                bindString(stmt, 3, f.getCodcom());
                bindString(stmt, 4, f.getCodprov());
                bindString(stmt, 5, f.getCodreg());
                bindLong(stmt, 6, f.getAsl());
                bindString(stmt, 7, f.getDescriptiontype());
                bindString(stmt, 8, f.getDescriptionname());
                bindString(stmt, 9, f.getTypeofcapture());
                bindString(stmt, 10, f.getTypeofvalidation());
                bindString(stmt, 11, f.getDatevalidation());
                bindString(stmt, 12, f.getUservalidation());
                bindString(stmt, 13, f.getDatecreation());
                bindString(stmt, 14, f.getDatelastmod());
                bindString(stmt, 15, f.getUserlastmod());
                bindString(stmt, 16, f.getGeomString());
                stmt.execute();
                stmt.clearBindings();

            }

            stmt.close();

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            e.printStackTrace();
            success = false;

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * Batch insert for sampling points, storing only nverbale, typeofcapture and geometry.
     */
    public Boolean insertPuntiCampionamento(List<PuntoCampionamento> l) {

        Boolean success = true;
        String query = "INSERT INTO " + PUNTO_CAMPIONAMENTO_TABLE + " (nverbale, typeofcapture, geom) VALUES (?, ?, GeomFromGeoJSON(?))";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);

            for (PuntoCampionamento p : l) {

                if (!p.serializeGeometry()) {
                    throw new SQLiteException();
                }

                bindString(stmt, 1, p.getNverbale());
                bindString(stmt, 2, p.getTypeofcapture());
                bindString(stmt, 3, p.getGeomString());
                stmt.execute();
                stmt.clearBindings();

            }

            stmt.close();

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            e.printStackTrace();
            success = false;

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * Batch insert for sampling stations, laid out the same way as the sampling point insert.
     */
    public Boolean insertStazioniCampionamento(List<StazioneCampionamento> l) {

        Boolean success = true;
        String query = "INSERT INTO " + STAZIONE_CAMPIONAMENTO_TABLE + " (nverbale, typeofcapture, geom) VALUES (?, ?, GeomFromGeoJSON(?))";
        db.beginTransactionNonExclusive();

        try {

            SQLiteStatement stmt = db.compileStatement(query);

            for (StazioneCampionamento s : l) {

                if (!s.serializeGeometry()) {
                    throw new SQLiteException();
                }

                bindString(stmt, 1, s.getNverbale());
                bindString(stmt, 2, s.getTypeofcapture());
                bindString(stmt, 3, s.getGeomString());

                stmt.execute();
                stmt.clearBindings();

            }

            stmt.close();

            db.setTransactionSuccessful();

        } catch (SQLiteException e) {

            e.printStackTrace();
            success = false;

        } finally {

            db.endTransaction();

        }

        return success;

    }

    /**
     * Deletes through the ORM DAO for the given class. The method returns true even when no row
     * had that id, because the delete count is not checked.
     */
    public Boolean deleteObject(Class objClass, Long objId) {

        Boolean success = false;

        try {

            Dao dao = dbHelper.getDao(objClass);
            dao.deleteById(objId);
            success = true;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return success;

    }

    /**
     * Deletes a list through the ORM batch call. Each element must be a BaseObject; any other
     * element causes a ClassCastException, which the broad catch turns into a false result.
     */
    public Boolean deleteObjects(Class objClass, final List<?> objs) {

        Boolean success = false;

        try {

            final Dao dao = dbHelper.getDao(objClass);

            // callBatchTasks runs the whole loop as one ORM batch rather than as separate calls.
            dao.callBatchTasks(new Callable<Void>() {
                @Override
                public Void call() throws Exception {

                    for (int i=0; i<objs.size(); i++) {
                        BaseObject obj = (BaseObject) objs.get(i);
                        dao.deleteById(obj.getId());
                    }

                    return null;

                }
            });

            success = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return success;

    }

    /**
     * Binds SQL NULL for a null string, so the SQLiteStatement string binder never receives null.
     */
    private void bindString(SQLiteStatement stmt, int index, String string) {
        if (string != null) {
            stmt.bindString(index, string);
        } else {
            stmt.bindNull(index);
        }
    }

    /**
     * Checks for null before the Long is unboxed, which would otherwise throw a
     * NullPointerException, and binds SQL NULL in its place.
     */
    private void bindLong(SQLiteStatement stmt, int index, Long value) {
        if (value != null) {
            stmt.bindLong(index, value);
        } else {
            stmt.bindNull(index);
        }
    }

}
