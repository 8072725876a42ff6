/*
 * Opens LayerInfoActivity with a layer model written to JSON by DataManager.mapper and passed
 * under a per-layer extra key, then checks what the screen shows. One test walks a table with one
 * case per layer type, checking the header text and colour, one field row, and that the feature's
 * coordinates reach the map. The other test checks the location button with the GPS provider off
 * and then on. Polygons and markers are read from the GoogleMap's private fields by reflection.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import it.velvotra.coordinatemobile.activity.LayerInfoActivity;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** A feature's details, as the search list and the map open them. */
public class LayerInfoTest extends AppTest {

    private static long id(Cursor c) {
        // Takes the id of the first row. column closes the cursor after reading it, and an empty
        // result throws IndexOutOfBoundsException.
        return Long.parseLong(column(c, "id").get(0));
    }

    private LayerInfoActivity open(String key, Object model) throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LayerInfoActivity.class);
        // The model reaches the activity only as the JSON string DataManager.mapper writes, stored
        // under the given key.
        return launch(LayerInfoActivity.class, i.putExtra(key, DataManager.mapper.writeValueAsString(model)));
    }

    @Test
    public void eachLayerShowsItsTypeFieldsAndGeometry() throws Exception {
        loggedIn();
        DatabaseManager db = DatabaseManager.getInstance();
        // key, model, header, its colour, a row and its text, a vertex or the point (lon, lat)
        Object[][] cases = {
                { "ALLEVAMENTO_KEY", db.getAllevamento(id(db.fetchAllevamentiForSearch(null))), "Allevamento", R.color.allevamento,
                        R.id.nomeall, "Azienda Agricola Colle Oppio", 12.4925, 41.9055 },
                { "AMBITO_KEY", db.getAmbito(id(db.fetchAmbiti("L01"))), "Ambito", R.color.ambitoL, R.id.codamb, "L01", 12.494, 41.895 },
                { "AMBITO_KEY", db.getAmbito(id(db.fetchAmbiti("M01"))), "Ambito", R.color.ambitoM, R.id.nomeamb, "Castro Pretorio", 12.507, 41.896 },
                { "AREA_DIVIETO_KEY", db.getAreaDivieto(id(db.fetchAreeDivieto())), "Area di divieto", R.color.areaDivieto,
                        R.id.esclusione, "Zona di rispetto di 150 m: divieto di campionamento", 12.49231, 41.897 },
                { "FONTE_INQUINANTE_KEY", db.getFonteInquinante(id(db.fetchFontiInquinanti())), "Fonte inquinante", R.color.fonteInquinante,
                        R.id.descriptionname, "Autofficina via Labicana", 12.4905, 41.897 },
                { "PUNTO_CAMPIONAMENTO_KEY", db.getPuntoCampionamento(id(db.fetchPuntiCampionamento())), "Punto di campionamento",
                        R.color.puntoCampionamento, R.id.codice, "PC-2018/014", 12.4975, 41.9015 },
                { "STAZIONE_CAMPIONAMENTO_KEY", db.getStazioneCampionamento(id(db.fetchStazioniCampionamento(null))), "Stazione di campionamento",
                        R.color.stazioneCampionamento, R.id.nverbale, "SC-2018/003", 12.51, 41.8985 } };
        // Each case launches its own activity; launch records the controller, so every activity is
        // closed after the test.
        for (Object[] c : cases) {
            LayerInfoActivity a = open((String) c[0], c[1]);
            TextView header = a.findViewById(R.id.layerType);
            assertEquals(c[2], header.getText().toString());
            // The header background must be a ColorDrawable, or the cast fails the test.
            assertEquals(a.getResources().getColor((Integer) c[3]), ((ColorDrawable) header.getBackground()).getColor());
            // Row c[4] contains an inner view with id text, and the text of that inner view is
            // what gets compared.
            assertEquals(c[5], ((TextView) a.findViewById((Integer) c[4]).findViewById(R.id.text)).getText().toString());
            GoogleMap map = ((MapView) a.findViewById(R.id.mapView)).getMap();
            List<?> polygons = get(map, "polygons", List.class);
            List<LatLng> points = new ArrayList<>();
            // Polygon vertices and marker positions go into one list, so a case passes whether the
            // feature is drawn as a shape or as a marker.
            for (Object p : polygons) points.addAll(get(p, "points", List.class));
            for (Object m : get(map, "markers", List.class)) points.add(((Marker) m).getPosition());
            // Keys that start with A (ALLEVAMENTO, AMBITO, AREA_DIVIETO) expect exactly one
            // polygon and the others expect none; for example, FONTE_INQUINANTE_KEY gives 0.
            assertEquals(c[0].toString().startsWith("A") ? 1 : 0, polygons.size());
            // Coordinates are compared for exact equality. In the table, c[6] is longitude and
            // c[7] is latitude, and the header text labels a failing case.
            assertTrue(c[2].toString(), points.stream().anyMatch(p -> p.latitude == (Double) c[7] && p.longitude == (Double) c[6]));
        }
    }

    @Test
    public void locationButtonAsksToTurnTheGpsOnOrGoesToTheUser() throws Exception {
        loggedIn();
        // The fix is delivered before the screen opens, so a user position already exists when the
        // button is pressed.
        fix(41.90, 12.50, 5);
        LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        DatabaseManager db = DatabaseManager.getInstance();
        LayerInfoActivity a = open("STAZIONE_CAMPIONAMENTO_KEY", db.getStazioneCampionamento(id(db.fetchStazioniCampionamento(null))));
        GoogleMap map = ((MapView) a.findViewById(R.id.mapView)).getMap();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        a.findViewById(R.id.userLocationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MaterialDialog d = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.gpsDialogMsg), d.getContentView().getText().toString());
        // With GPS off, the camera keeps zoom 12, so the button did not move it.
        assertEquals(12, map.getCameraPosition().zoom, 0);

        // The dialog is dismissed before GPS is turned back on; assertSame at the end then shows
        // that the second press opened no new dialog.
        d.dismiss();
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        a.findViewById(R.id.userLocationButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With GPS on, the camera centres on the earlier fix at zoom 16.
        CameraPosition cam = map.getCameraPosition();
        assertAt(41.90, 12.50, cam.target);
        assertEquals(16, cam.zoom, 0);
        assertSame(d, ShadowDialog.getLatestDialog());
    }
}
