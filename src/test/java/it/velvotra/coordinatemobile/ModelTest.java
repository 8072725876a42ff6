package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import it.velvotra.coordinatemobile.activity.LoginActivity;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.NotificationManager;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.Geometry;
import it.velvotra.coordinatemobile.model.geojson.LineString;
import it.velvotra.coordinatemobile.model.geojson.MultiPolygon;
import it.velvotra.coordinatemobile.model.geojson.Point;
import it.velvotra.coordinatemobile.model.geojson.Polygon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The models, GeoJSON geometries and event dispatcher the first commit lacked. */
public class ModelTest extends AppTest {

    @Test
    public void everyGeometryTypeSurvivesTheDatabaseGeoJsonRoundTrip() throws Exception {
        LineString ring = new LineString(Arrays.asList(new Point(12.4925, 41.9055), new Point(12.4947, 41.9056),
                new Point(12.4945, 41.9067), new Point(12.4925, 41.9055)));
        MultiPolygon multi = new MultiPolygon();
        multi.getCoordinates().add(new Polygon(Arrays.asList(ring)).getCoordinates());
        List<Geometry> geoms = Arrays.asList(new Point(12.5, 41.9), ring, new Polygon(Arrays.asList(ring)), multi);
        DatabaseManager dbm = DatabaseManager.getInstance();
        dbm.injectDbFromAssets();
        for (Geometry g : geoms) {
            Survey s = new Survey();
            s.setTimestamp(new Date());
            s.setGeometry(g);
            s.setCentroid(new Point(12.4935, 41.906));
            assertTrue(s.serializeGeometry() && dbm.insertSurvey(s));
        }
        List<Survey> read = dbm.getSurveys();
        assertEquals(geoms.size(), read.size());
        for (int i = 0; i < geoms.size(); i++) {
            assertEquals(geoms.get(i).getClass(), read.get(i).getGeometry().getClass());
            assertEquals(DataManager.mapper.writeValueAsString(geoms.get(i)),
                    DataManager.mapper.writeValueAsString(read.get(i).getGeometry()));
            assertEquals(41.906, read.get(i).getCentroid().getLatitude(), 0);
        }
    }

    @Test
    public void surveyGeometryIsWrittenAndReadAsGeoJson() {
        Survey point = new Survey();
        point.setGeometry(new Point(12.5, 41.9));
        point.setCentroid(new Point(12.5, 41.9));
        assertTrue(point.serializeGeometry());
        assertEquals("{\"type\":\"Point\",\"coordinates\":[12.5,41.9]}", point.getGeometryString());
        assertEquals(point.getGeometryString(), point.getCentroidString());

        // MapFragment clears its points pool once the line is built
        List<Point> pool = new ArrayList<>(Arrays.asList(new Point(12.5, 41.9), new Point(12.501, 41.901)));
        Survey line = new Survey();
        line.setGeometry(new LineString(pool));
        pool.clear();
        assertTrue(line.serializeGeometry());
        assertEquals("{\"type\":\"LineString\",\"coordinates\":[[12.5,41.9],[12.501,41.901]]}", line.getGeometryString());

        Survey back = new Survey();
        back.setGeometryString(line.getGeometryString());
        back.setCentroidString(point.getCentroidString());
        assertTrue(back.deserializeGeometry());
        assertEquals(41.901, ((LineString) back.getGeometry()).getCoordinates().get(1)[1], 0);
        assertEquals(12.5, back.getCentroid().getLongitude(), 0);
    }

    @Test
    public void anEventPostedOffTheMainThreadReachesTheStartedActivityOnIt() throws Exception {
        LoginActivity login = launch(LoginActivity.class);
        Thread t = new Thread(() -> NotificationManager.getInstance().dispatch(100, 999));
        t.start();
        t.join();
        assertNull(ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(login.getString(R.string.httpNoNetwork), ShadowToast.getTextOfLatestToast());
    }
}
