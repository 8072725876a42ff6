/*
 * Records surveys on NavigationActivity's map under Robolectric and checks the geometry kept on
 * the current survey. open stores the survey mode and the 300 m and 1200 m circle radii, sets a
 * starting fix and launches the activity. click presses the survey button and idles the looper:
 * the first press starts recording, a later press with points asks Punto or Linea in a
 * MaterialDialog that choose answers, and in the GPS test a further press opens SurveyActivity.
 * Map contents are read from the map's polylines and circles lists through the inherited get
 * helper.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.activity.SurveyActivity;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.LineString;
import it.velvotra.coordinatemobile.model.geojson.Point;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Recording a survey on the map, by GPS and by taps. */
public class RecordSurveyTest extends AppTest {

    /**
     * Set by open; map is the MapView's map, whose shape lists the tests read.
     */
    private NavigationActivity nav;
    private GoogleMap map;

    @Test
    public void gpsSurveyBecomesALineWithCentroidAndCircles() throws Exception {
        open("gps");
        click();
        // Each pair is longitude then latitude, passed to fix in latitude-first order, after the
        // starting point 12.50, 41.90, so the line holds three points.
        for (double[] p : new double[][] { { 12.502, 41.901 }, { 12.504, 41.899 } }) {
            fix(p[1], p[0], 5);
        }
        assertEquals(3, get(get(map, "polylines", List.class).get(0), "points", List.class).size());
        click();
        choose(1);
        Point c = DataManager.getInstance().getCurrentSurvey().getCentroid();
        // The centroid is the mean of the three points: (12.50 + 12.502 + 12.504) / 3 = 12.502 and
        // (41.90 + 41.901 + 41.899) / 3 = 41.900.
        assertArrayEquals(new double[] { 12.502, 41.900 }, c.getCoordinates(), 1e-5);
        List<?> circles = get(map, "circles", List.class);
        assertEquals(2, circles.size());
        for (int i = 0; i < 2; i++) {
            // The first circle has the inner radius 300 and the second the outer radius 1200, both
            // centred on the centroid.
            assertEquals(i == 0 ? 300 : 1200, get(circles.get(i), "radius", Double.class), 0);
            assertAt(c.getLatitude(), c.getLongitude(), get(circles.get(i), "center", LatLng.class));
        }
        // A press after the line was chosen ends recording and opens SurveyActivity.
        click();
        next(nav, SurveyActivity.class);
        assertEquals(DataManager.STATUS_IDLE, DataManager.getInstance().getCurrentStatus());
        // the map has cleared its points: the line keeps them
        List<double[]> line = ((LineString) DataManager.getInstance().getCurrentSurvey().getGeometry()).getCoordinates();
        assertEquals(3, line.size());
        // Coordinates are in GeoJSON order, longitude first.
        assertArrayEquals(new double[] { 12.50, 41.90 }, line.get(0), 1e-9);
        assertArrayEquals(new double[] { 12.504, 41.899 }, line.get(2), 1e-9);
    }

    @Test
    public void tapSurveyNeedsAPointAndBecomesTheLastPointTapped() throws Exception {
        open("video");
        MapView mv = nav.findViewById(R.id.mapView);
        click();
        click();
        assertEquals("Inserisci almeno un punto di rilievo per proseguire", ShadowToast.getTextOfLatestToast());
        // Stopping with no tapped point only shows a toast and keeps recording.
        assertEquals(DataManager.STATUS_RECORDING, DataManager.getInstance().getCurrentStatus());
        // This tap lands 80 px right of and 40 px below the centre, away from the user marker at
        // the centre.
        tap(mv, mv.getWidth() / 2f + 80, mv.getHeight() / 2f + 40);
        // a pan off the user marker, which a tap would open instead
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(41.905, 12.505), map.getCameraPosition().zoom, 0, 0)));
        LatLng target = map.getCameraPosition().target;
        tap(mv, mv.getWidth() / 2f, mv.getHeight() / 2f);
        // Two taps give a two-point line, so the start press added no point in this mode.
        assertEquals(2, get(get(map, "polylines", List.class).get(0), "points", List.class).size());
        click();
        // Picking Punto keeps only the last tap, at the camera target, as a Point that is also its
        // own centroid.
        choose(0);
        Survey s = DataManager.getInstance().getCurrentSurvey();
        assertArrayEquals(new double[] { target.longitude, target.latitude }, ((Point) s.getGeometry()).getCoordinates(), 1e-9);
        assertArrayEquals(((Point) s.getGeometry()).getCoordinates(), s.getCentroid().getCoordinates(), 0);
        // After the choice the line is gone from the map and the two circles are drawn.
        assertTrue(get(map, "polylines", List.class).isEmpty());
        assertEquals(2, get(map, "circles", List.class).size());
    }

    /** The map, with the user at the centre and the settings' survey mode and radii. */
    private void open(String mode) throws Exception {
        loggedIn();
        SettingsManager sm = SettingsManager.getInstance();
        sm.setSurveyMode(mode);
        sm.setInnerCircleRadius(300);
        sm.setOuterCircleRadius(1200);
        sm.save();
        // The starting fix at 41.90, 12.50 with 5 m accuracy is set before launch, so the user is
        // at the map centre and a GPS survey begins from it.
        fix(41.90, 12.50, 5);
        nav = launch(NavigationActivity.class);
        map = ((MapView) nav.findViewById(R.id.mapView)).getMap();
    }

    private void click() {
        nav.findViewById(R.id.surveyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks "Punto" (0) or "Linea" (1) in the dialog. */
    private void choose(int item) {
        RecyclerView rv = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // Measuring and laying out the list at 1000 px creates its row view holders; without a
        // layout findViewHolderForAdapterPosition can return null.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1000, 1000);
        rv.findViewHolderForAdapterPosition(item).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
