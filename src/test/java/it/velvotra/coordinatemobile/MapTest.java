/*
 * Exercises MapFragment inside NavigationActivity across several areas: markers for saved surveys,
 * the user marker and precision meter following GPS fixes, and zoom and filter rules on which
 * layers are drawn. It also covers the map type toggle and taps that open an info window and then
 * LayerInfoActivity. openMap must run first: it delivers a fix, launches the activity and moves
 * the camera to zoom 16 at the same point. Markers and polygons are read from GoogleMap's private
 * fields by reflection. Every camera move waits out the delayed layer refresh before a test checks
 * anything.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.velvotra.coordinatemobile.activity.LayerInfoActivity;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.fragment.MapFragment;
import it.velvotra.coordinatemobile.manager.DataManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** MapFragment in NavigationActivity; shapes read from the GoogleMap stand-in. */
public class MapTest extends AppTest {

    /**
     * Set by openMap; every helper below depends on it.
     */
    private NavigationActivity nav;
    private MapView mapView;
    private GoogleMap gmap;

    private void openMap() throws Exception {
        fix(41.90, 12.50, 10);
        nav = launch(NavigationActivity.class);
        mapView = nav.findViewById(R.id.mapView);
        gmap = mapView.getMap();
        camera(41.90, 12.50, 16);
    }

    /** Moves the camera as a pan would; the layers are refreshed 1 s later. */
    private void camera(double lat, double lon, float zoom) throws Exception {
        gmap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(lat, lon), zoom, 0, 0)));
        // Advancing the looper clock by 1 s starts the delayed refresh; the wait then lasts while
        // the progress bar shows the background work running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        waitFor(() -> nav.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
    }

    private void tapCentre() {
        tap(0);
    }

    /** A tap dy dp below the centre. */
    private void tap(float dy) {
        // dy is converted from dp to pixels using the display density; for example, tap(-70) at
        // density 2 lands 140 px above the centre.
        tap(mapView, mapView.getWidth() / 2f, mapView.getHeight() / 2f + dy * nav.getResources().getDisplayMetrics().density);
    }

    @SuppressWarnings("unchecked")
    private List<Marker> markers() {
        return get(gmap, "markers", List.class);
    }

    private int polygons() {
        return get(gmap, "polygons", List.class).size();
    }

    private Marker marker(String title) {
        // Matches on the marker's private title field and returns null when no marker has that
        // title.
        return markers().stream().filter(m -> title.equals(get(m, "title", String.class))).findFirst().orElse(null);
    }

    private Marker shown() {
        // Returns the marker whose info window is open, or null if none is.
        return markers().stream().filter(Marker::isInfoWindowShown).findFirst().orElse(null);
    }

    private void precision(float accuracy, String label, int drawable) throws Exception {
        // fix advances the clock 6 s on each call, so successive precision checks are all
        // delivered.
        fix(41.901, 12.501, accuracy);
        // The label ends with the accuracy in metres; the calls below show 15 is high, 50 is still
        // medium and 51 is low.
        assertEquals("Precisione\n" + label, ((TextView) nav.findViewById(R.id.precisionLabel)).getText().toString());
        assertEquals(drawable, shadowOf(((ImageView) nav.findViewById(R.id.precisionMeter)).getDrawable()).getCreatedFromResId());
    }

    private void filter(Integer... layers) {
        ((MapFragment) nav.getSupportFragmentManager().findFragmentById(R.id.contentContainer)).onOptionsItemSelected(new RoboMenuItem(R.id.filter));
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        d.setSelectedIndices(layers);
        d.getActionButton(DialogAction.POSITIVE).performClick();
    }

    @Test
    public void savedSurveysAndTheUserMarkerFollowingGpsWithItsPrecision() throws Exception {
        loggedIn();
        insertSurvey("Pozzo 7", "gps", new Date(), 12.503, 41.902);
        openMap();
        assertAt(41.902, 12.503, marker("Pozzo 7").getPosition());
        Marker user = marker("La tua posizione");
        // user is fetched before the fixes, so the later position check shows this same marker
        // object is moved rather than replaced.
        precision(15, "alta\n15 m", R.drawable.precision_high);
        assertAt(41.901, 12.501, user.getPosition());
        // The snippet is latitude, then longitude, separated by a slash.
        assertEquals("41.901 / 12.501", get(user, "snippet", String.class));
        precision(50, "media\n50 m", R.drawable.precision_medium);
        precision(51, "bassa\n51 m", R.drawable.precision_low);
    }

    @Test
    public void visibleLayersFollowZoomAndFilterAndTheMapTypeSwitches() throws Exception {
        loggedIn();
        openMap();
        View hint = nav.findViewById(R.id.layersZoomHint);
        assertEquals("only the Ambito around the centre is in view", 1, polygons());
        // Zoom 12 still draws layers, while 11.9 below drops every shape, leaving one marker, and
        // shows the hint.
        camera(41.90, 12.50, 12);
        assertEquals("both Ambiti and the area di divieto", 3, polygons());
        assertEquals(1, markers().size());
        assertEquals(View.GONE, hint.getVisibility());

        // This filter leaves two polygons and adds six layer markers next to the user's.
        filter(1, 3, 4, 5);
        // Confirming the filter starts a refresh, so the wait covers it as camera does.
        waitFor(() -> nav.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
        assertEquals(2, polygons());
        assertEquals("user, 2 fonti, 2 punti, 2 stazioni", 7, markers().size());

        camera(41.90, 12.50, 11.9f);
        assertEquals(0, polygons());
        assertEquals(1, markers().size());
        assertEquals(View.VISIBLE, hint.getVisibility());
        filter();
        // Clearing the filter hides the hint even at the same low zoom.
        assertEquals(View.GONE, hint.getVisibility());

        MapFragment map = (MapFragment) nav.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
        // Each press of mapType toggles between hybrid and normal.
        map.onOptionsItemSelected(new RoboMenuItem(R.id.mapType));
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, gmap.getMapType());
        map.onOptionsItemSelected(new RoboMenuItem(R.id.mapType));
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, gmap.getMapType());
    }

    /** Two filter changes close together: the layers of the later one are drawn, once. */
    @Test
    public void aRefreshStartedBeforeTheLastOneIsDrawnKeepsTheLayers() throws Exception {
        loggedIn();
        openMap();
        // The completed-task count is taken before both filters, so afterBackground waits for
        // exactly their two refreshes.
        long done = backgroundDone();
        filter(1);
        filter(1, 2);
        afterBackground(done, 2);
        // One polygon matches what the later filter gives at zoom 16 around this centre.
        assertEquals("the Ambito around the centre", 1, polygons());
    }

    private void tapAndOpen(double lat, double lon, String title, String snippet, String key) throws Exception {
        camera(lat, lon, 16);
        tapCentre();
        assertEquals(title, get(shown(), "title", String.class));
        assertEquals(snippet, get(shown(), "snippet", String.class));
        tap(-70); // on the info window
        // Tapping the info window must start LayerInfoActivity, with the snippet appearing inside
        // the JSON passed under key.
        Intent i = shadowOf(nav).getNextStartedActivity();
        assertEquals(LayerInfoActivity.class.getName(), i.getComponent().getClassName());
        assertTrue(i.getStringExtra(key).contains(snippet));
    }

    /** A tap on an area, an allevamento or an ambito shows an info marker; one on a marker shows its own window. */
    @Test
    public void aTapShowsTheLayerUnderItAndItsInfoWindowOpensTheDetails() throws Exception {
        loggedIn();
        openMap();
        // A tap on this allevamento spot shows nothing while layer 0 is out of the filter.
        camera(41.9061, 12.4936, 16);
        tapCentre();
        assertNull("allevamenti are not in the default filter", shown());
        // The filter set is changed directly; the camera move inside tapAndOpen triggers the
        // refresh that draws the layer.
        DataManager.getInstance().getLayersFilterSet().add(0);
        tapAndOpen(41.9061, 12.4936, "Allevamento", "IT091RM017", "ALLEVAMENTO_KEY");
        tapAndOpen(41.902, 12.502, "Ambito", "L01", "AMBITO_KEY");
        tapAndOpen(41.897, 12.4905, "Area di divieto", "Zona di rispetto di 150 m: divieto di campionamento", "AREA_DIVIETO_KEY");
        DataManager.getInstance().getLayersFilterSet().addAll(Arrays.asList(DataManager.FONTE_INQUINANTE_LAYER_INDEX, DataManager.STAZIONE_CAMPIONAMENTO_LAYER_INDEX));
        // Same spot as the area di divieto; with the fonte layer enabled, the tap must pick the
        // fonte marker.
        tapAndOpen(41.897, 12.4905, "Fonte inquinante", "Autofficina via Labicana", "FONTE_INQUINANTE_KEY");
        tapAndOpen(41.903, 12.4915, "Stazione di campionamento", "SC-2018/004", "STAZIONE_CAMPIONAMENTO_KEY");
        camera(41.91, 12.52, 16);
        tapCentre();
        assertNull("nothing there", shown());
        // Moving the user marker away means only the zoom level can explain why the next tap shows
        // nothing.
        fix(41.95, 12.60, 10); // the user marker leaves the centre
        camera(41.90, 12.50, 11);
        tapCentre();
        assertNull("zoomed out", shown());
        // tapAndOpen consumed the earlier started activities, so this checks that the last taps
        // started none.
        assertNull(shadowOf(nav).getNextStartedActivity());
    }
}
