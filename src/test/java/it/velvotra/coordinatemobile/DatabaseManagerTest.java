package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.model.Ambito;
import it.velvotra.coordinatemobile.model.geojson.Geometry;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.LineString;
import it.velvotra.coordinatemobile.model.geojson.Point;
import it.velvotra.coordinatemobile.model.geojson.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The local SpatiaLite database through DatabaseManager, on the database copied from the assets. */
public class DatabaseManagerTest extends AppTest {

    // the western part of the example data: one feature of each layer, the other ones lie east of 12.498
    private static final LatLngBounds WEST = new LatLngBounds(new LatLng(41.894, 12.488), new LatLng(41.907, 12.498));
    private static final LatLngBounds FAR = new LatLngBounds(new LatLng(45.0, 9.0), new LatLng(45.1, 9.1));

    private DatabaseManager dbm;

    @Test
    public void downloadedLayersAreFoundByBoxTapAndId() throws Exception {
        loggedIn();
        dbm = DatabaseManager.getInstance();
        assertEquals("IT091RM017", one(dbm.getAllevamenti(WEST)).getCodice317());
        assertEquals("L01", dbm.getAmbito(one(dbm.getAmbiti(WEST)).getId()).getCodamb());
        assertEquals("FI-058091-001", dbm.getAreaDivieto(one(dbm.getAreeDivieto(WEST)).getId()).getNum_fonte());
        assertArrayEquals(new double[] { 12.4905, 41.897 },
                dbm.getFonteInquinante(one(dbm.getFontiInquinanti(WEST)).getId()).getGeom().getCoordinates(), 1e-12);
        assertEquals("PC-2018/014", dbm.getPuntoCampionamento(one(dbm.getPuntiCampionamento(WEST)).getId()).getNverbale());
        assertEquals("SC-2018/004", dbm.getStazioneCampionamento(one(dbm.getStazioniCampionamento(WEST)).getId()).getNverbale());
        assertEquals(0, dbm.getAllevamenti(FAR).size() + dbm.getAmbiti(FAR).size() + dbm.getAreeDivieto(FAR).size()
                + dbm.getFontiInquinanti(FAR).size() + dbm.getPuntiCampionamento(FAR).size() + dbm.getStazioniCampionamento(FAR).size());
        assertNull(dbm.getAmbito(99L));

        LatLng centre = new LatLng(41.90, 12.50);
        assertEquals("L01", dbm.getAmbitoFromTap(centre).getCodamb());
        assertEquals(5, dbm.getAmbitoFromTap(centre).getGeom().getCoordinates().get(0).size());
        assertNull(dbm.getAmbitoFromTap(new LatLng(41.90, 12.52)));
        assertEquals("IT091RM017", dbm.getAllevamentoFromTap(new LatLng(41.906, 12.4936)).getCodice317());
        assertNull(dbm.getAllevamentoFromTap(centre));
        assertEquals("FI-058091-001", dbm.getAreaDivietoFromTap(new LatLng(41.897, 12.4905)).getNum_fonte());
        assertNull(dbm.getAreaDivietoFromTap(centre));
    }

    @Test
    public void searchTextMatchesCodeOrNameAndBlankListsAll() throws Exception {
        loggedIn();
        dbm = DatabaseManager.getInstance();
        assertEquals(Arrays.asList("IT091RM017"), titles(dbm.fetchAllevamentiForSearch("rm017")));
        assertEquals(Arrays.asList("IT091RM017"), titles(dbm.fetchAllevamentiForSearch("colle oppio")));
        assertEquals(Arrays.asList(), titles(dbm.fetchAllevamentiForSearch("IT999")));
        assertEquals(Arrays.asList("M01"), titles(dbm.fetchAmbiti("M01")));
        assertEquals(Arrays.asList("L01"), titles(dbm.fetchAmbiti("esquilino")));
        assertEquals(Arrays.asList("L01", "M01"), titles(dbm.fetchAmbiti(" ")));
        assertEquals(Arrays.asList("L01", "M01"), titles(dbm.fetchAmbiti(null)));
        assertEquals(Arrays.asList("SC-2018/003"), titles(dbm.fetchStazioniCampionamento("/003")));
        assertEquals(Arrays.asList("SC-2018/003", "SC-2018/004"), titles(dbm.fetchStazioniCampionamento(null)));
    }

    @Test
    public void surveysAreStoredListedNewestFirstAndDeletedThroughTheOrm() {
        dbm = DatabaseManager.getInstance();
        dbm.injectDbFromAssets();
        Survey line = survey("linea", 2000, new LineString(Arrays.asList(new Point(12.5, 41.9), new Point(12.501, 41.901))));
        assertTrue(dbm.insertSurvey(line));
        assertTrue(dbm.insertSurveys(Arrays.asList(survey("vecchio", 1000, new Point(12.49, 41.89)),
                survey("nuovo", 3000, new Point(12.51, 41.91)))));
        assertEquals(Arrays.asList("nuovo", "linea", "vecchio"), column(dbm.fetchSurveys(), "label"));

        List<Survey> all = dbm.getSurveys();
        assertEquals(3, all.size());
        Survey stored = all.get(0);
        assertEquals("linea", stored.getLabel());
        Survey read = dbm.getSurvey(stored.getId());
        assertEquals(line.getTimestamp(), read.getTimestamp());
        assertEquals("gps", read.getMode());
        assertEquals(2, ((LineString) read.getGeometry()).getCoordinates().size());

        assertTrue(dbm.deleteObject(Survey.class, stored.getId()));
        assertNull(dbm.getSurvey(stored.getId()));
        assertEquals(Arrays.asList("nuovo", "vecchio"), column(dbm.fetchSurveys(), "label"));
        assertTrue(dbm.deleteObjects(Survey.class, dbm.getSurveys()));
        assertTrue(dbm.getSurveys().isEmpty());
    }

    @Test
    public void resetLayersKeepsSurveysAndResetDbEmptiesAll() throws Exception {
        loggedIn();
        dbm = DatabaseManager.getInstance();
        assertTrue(dbm.insertSurvey(survey("rilievo", 1000, new Point(12.5, 41.9))));
        assertTrue(dbm.resetLayers());
        assertEquals(0, dbm.fetchAmbiti(null).getCount() + dbm.fetchAllevamentiForSearch(null).getCount()
                + dbm.fetchAreeDivieto().getCount() + dbm.fetchFontiInquinanti().getCount()
                + dbm.fetchPuntiCampionamento().getCount() + dbm.fetchStazioniCampionamento(null).getCount());
        assertEquals(1, dbm.getSurveys().size());
        assertTrue(dbm.resetDb());
        assertTrue(dbm.getSurveys().isEmpty());
    }

    @Test
    public void anUnserializableGeometryRollsBackTheWholeInsert() throws Exception {
        dbm = DatabaseManager.getInstance();
        dbm.injectDbFromAssets();
        Ambito good = new Ambito();
        good.setCodamb("A1");
        good.setGeom(new Polygon(Arrays.asList(new LineString(Arrays.asList(new Point(12.5, 41.9),
                new Point(12.6, 41.9), new Point(12.6, 42.0), new Point(12.5, 41.9))))));
        Ambito bad = new Ambito();
        bad.setCodamb("A2");
        bad.setGeom(new Polygon() {
            @Override
            public List<List<double[]>> getCoordinates() {
                throw new IllegalStateException("not writable");
            }
        });
        assertFalse(dbm.insertAmbiti(Arrays.asList(good, bad)));
        assertEquals(0, dbm.fetchAmbiti(null).getCount());
        assertTrue(dbm.insertAmbiti(Arrays.asList(good)));
        assertEquals(Arrays.asList("A1"), titles(dbm.fetchAmbiti(null)));
    }

    private static Survey survey(String label, long seconds, Geometry geom) {
        Survey s = new Survey();
        s.setLabel(label);
        s.setMode("gps");
        s.setTimestamp(new Date(1_530_000_000_000L + seconds * 1000));
        s.setGeometry(geom);
        s.setCentroid(geom instanceof Point ? (Point) geom : new Point(12.5005, 41.9005));
        assertTrue(s.serializeGeometry());
        return s;
    }

    private static <T> T one(List<T> l) {
        assertEquals(1, l.size());
        return l.get(0);
    }

    private static List<String> titles(Cursor c) {
        return column(c, "title");
    }

    private static List<String> column(Cursor c, String name) {
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) {
            l.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return l;
    }
}
