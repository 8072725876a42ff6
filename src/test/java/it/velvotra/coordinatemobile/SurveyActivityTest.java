/*
 * Checks that the survey screen prefills the label from the area containing the centroid and saves
 * the current survey with its label, mode, timestamp, line and centroid, then moves on to the
 * navigation screen. Outside every area only the date is prefilled, a blank label is refused, and
 * pressing back asks before leaving without saving. open sets the current survey in DataManager
 * before launching, so the screen starts with that survey.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.activity.SurveyActivity;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.LineString;
import it.velvotra.coordinatemobile.model.geojson.Point;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Labelling and saving the recorded survey. */
public class SurveyActivityTest extends AppTest {

    private static final Date WHEN = new Date(1526392800000L);
    /**
     * The expected text is formatted from WHEN in the JVM's default locale and time zone, so it
     * matches only if the screen formats the timestamp the same way.
     */
    private static final String DATE = new SimpleDateFormat("dd/MMM/yyyy - HH:mm:ss").format(WHEN);

    /** SurveyActivity for a line of two points around the centroid, as the map leaves it. */
    private SurveyActivity open(double lon, double lat) {
        Survey s = new Survey();
        s.setTimestamp(WHEN);
        s.setMode("gps");
        s.setCentroid(new Point(lon, lat));
        // The two points lie 0.001 degrees of longitude either side of the centroid at its
        // latitude, e.g. 12.499 and 12.501 for lon 12.50, which the first test checks after
        // saving.
        s.setGeometry(new LineString(Arrays.asList(new Point(lon - 0.001, lat), new Point(lon + 0.001, lat))));
        DataManager.getInstance().setCurrentSurvey(s);
        return launch(SurveyActivity.class);
    }

    private void dialog(DialogAction button) {
        // The first idle lets the dialog opened by the previous call appear before its button is
        // clicked; the second runs whatever the click posts.
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void labelIsPrefilledFromTheAmbitoAndSaveStoresTheSurvey() throws Exception {
        loggedIn();
        SurveyActivity a = open(12.50, 41.90);
        assertEquals("Ambito L01 - " + DATE, ((EditText) a.findViewById(R.id.noteText)).getText().toString());
        a.findViewById(R.id.saveButton).performClick();
        List<Survey> saved = DatabaseManager.getInstance().getSurveys();
        assertEquals(1, saved.size());
        Survey s = saved.get(0);
        assertEquals("Ambito L01 - " + DATE, s.getLabel());
        assertEquals("gps", s.getMode());
        assertEquals(WHEN, s.getTimestamp());
        List<double[]> line = ((LineString) s.getGeometry()).getCoordinates();
        // The 1e-9 tolerance absorbs floating-point error from lon ± 0.001.
        assertArrayEquals(new double[] { 12.499, 41.90 }, line.get(0), 1e-9);
        assertArrayEquals(new double[] { 12.501, 41.90 }, line.get(1), 1e-9);
        assertArrayEquals(new double[] { 12.50, 41.90 }, s.getCentroid().getCoordinates(), 1e-9);
        next(a, NavigationActivity.class);
        assertTrue(a.isFinishing());
    }

    @Test
    public void outsideTheAmbitiOnlyTheDateBlankLabelRefusedBackAsks() throws Exception {
        loggedIn();
        // This centroid falls outside every area, so the label is the date alone.
        SurveyActivity a = open(12.52, 41.91);
        EditText note = a.findViewById(R.id.noteText);
        assertEquals(DATE, note.getText().toString());
        // A label of spaces counts as blank: the field shows an error and nothing is stored.
        note.setText("   ");
        a.findViewById(R.id.saveButton).performClick();
        assertEquals("Campo obbligatorio", note.getError().toString());
        assertTrue(DatabaseManager.getInstance().getSurveys().isEmpty());

        a.onBackPressed();
        // NEGATIVE keeps the screen open with no activity started; POSITIVE below leaves for
        // navigation and still stores nothing.
        dialog(DialogAction.NEGATIVE);
        assertFalse(a.isFinishing());
        assertNull(shadowOf(a).getNextStartedActivity());
        a.onBackPressed();
        dialog(DialogAction.POSITIVE);
        next(a, NavigationActivity.class);
        assertTrue(a.isFinishing());
        assertTrue(DatabaseManager.getInstance().getSurveys().isEmpty());
    }
}
