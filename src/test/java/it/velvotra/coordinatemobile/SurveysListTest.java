/*
 * Checks the saved-surveys list on the navigation screen. Each row shows the label, the centroid
 * in each of the three coordinate formats, the date and the mode, and a reused row view keeps no
 * stale label. A long press deletes a survey and requeries the list. Sync posts the remaining
 * surveys to the test server, empties the database and the list and reloads the area layers, even
 * when the activity is recreated mid-send. open inserts two surveys and calls showList, which
 * reaches the list through the navigation menu; row reads one row's four texts through the
 * adapter.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.view.View;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;

import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The list of saved surveys, deleting and sending them. */
public class SurveysListTest extends AppTest {

    /**
     * The timestamps are one hour apart; LATE's survey is expected at row 0, so rows run newest
     * first.
     */
    private static final Date EARLY = new Date(1526392800000L), LATE = new Date(1526396400000L);

    private ListView list;

    private NavigationActivity nav;

    private void open() throws Exception {
        loggedIn();
        // The coordinates are exact binary fractions so every format prints exactly, e.g.
        // 41.90625° = 41° 54.375' = 41° 54' 22.5".
        insertSurvey("Pozzo sud", "video", EARLY, -70.6875, -33.4375);
        insertSurvey("Pozzo nord", "gps", LATE, 12.5, 41.90625);
        showList();
    }

    private void showList() {
        nav = launch(NavigationActivity.class);
        NavigationView nv = nav.findViewById(R.id.navigationView);
        nav.onNavigationItemSelected(nv.getMenu().findItem(R.id.navSurveys));
        // Idling lets the list screen finish its setup before listView is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        list = nav.findViewById(R.id.listView);
    }

    /** A row's label, centroid, date and mode, as shown. */
    private String row(int position) {
        // A null convertView makes the adapter build a fresh row view on each call.
        View v = list.getAdapter().getView(position, null, list);
        StringBuilder sb = new StringBuilder();
        for (int id : new int[] { R.id.noteText, R.id.centroidText, R.id.dateText, R.id.modeText }) {
            sb.append(((TextView) v.findViewById(id)).getText()).append('|');
        }
        return sb.toString();
    }

    @Test
    public void rowsShowLabelCentroidInTheChosenFormatDateAndMode() throws Exception {
        open();
        SimpleDateFormat human = new SimpleDateFormat("dd/MMM/yyyy - HH:mm:ss");
        assertEquals(2, list.getAdapter().getCount());
        String[][] centroids = {
                { "41.90625 / 12.5", "-33.4375 / -70.6875" },
                { "N 41° 54' 22.5\" / E 12° 30' 0\"", "S 33° 26' 15\" / W 70° 41' 15\"" },
                { "41° 54.375' / 12° 30'", "-33° 26.25' / -70° 41.25'" } };
        // Format 1 prints signed decimal lat / lon, 2 hemisphere letters with degrees, minutes and
        // seconds, and 3 signed degrees with decimal minutes; each setting is saved before the
        // rows are rebuilt. Mode gps shows as "Rilievo GPS" and video as "Rilievo manuale".
        for (int format = 1; format <= 3; format++) {
            SettingsManager.getInstance().setCoordinatesFormat(format);
            SettingsManager.getInstance().save();
            assertEquals("Pozzo nord|" + centroids[format - 1][0] + "|" + human.format(LATE) + "|Rilievo GPS|", row(0));
            assertEquals("Pozzo sud|" + centroids[format - 1][1] + "|" + human.format(EARLY) + "|Rilievo manuale|", row(1));
        }
    }

    /** A row view that the list hands on to a survey without a label shows no label. */
    @Test
    public void aRecycledRowShowsNoLabelOfAnotherSurvey() throws Exception {
        loggedIn();
        insertSurvey("Pozzo sud", "video", EARLY, -70.6875, -33.4375);
        insertSurvey(" ", "gps", LATE, 12.5, 41.90625);
        showList();
        // Row 1 (the older "Pozzo sud") builds the view, then row 0, whose label is a single
        // space, reuses it and must replace the old text with an empty one.
        View recycled = list.getAdapter().getView(1, null, list);
        list.getAdapter().getView(0, recycled, list);
        assertEquals("", ((TextView) recycled.findViewById(R.id.noteText)).getText().toString());
    }

    @Test
    public void longPressDeletesThenSyncPostsTheRestAndReloadsTheLayers() throws Exception {
        open();
        // Because this survey is inserted after the list's query, the shown cursor lacks it until
        // the deletion requeries.
        insertSurvey("Pozzo est", "gps", EARLY, 12.51, 41.9); // shows only once the list is queried again
        Cursor shown = ((CursorAdapter) list.getAdapter()).getCursor();
        // Position 1 is "Pozzo sud"; after it is deleted, "Pozzo est", dated EARLY, is listed
        // after "Pozzo nord".
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Rilievo eliminato", ShadowToast.getTextOfLatestToast());
        assertEquals(2, DatabaseManager.getInstance().getSurveys().size());
        assertEquals(2, list.getAdapter().getCount());
        assertTrue(row(0).startsWith("Pozzo nord|") && row(1).startsWith("Pozzo est|"));
        // The adapter's previous cursor must be closed once the requeried one replaces it.
        assertTrue("the list's former cursor is released", shown.isClosed());

        list.getRootView().findViewById(R.id.syncButton).performClick();
        // Sending runs in the background, so the test waits for its final toast.
        waitFor(() -> "Rilievi inviati e livelli aggiornati".equals(ShadowToast.getTextOfLatestToast()));
        JsonNode posted = DataManager.mapper.readTree(new File(serverData, "surveys.json"));
        // The posted surveys keep the list order and the database is emptied afterwards.
        assertEquals(2, posted.size());
        assertEquals("Pozzo nord", posted.get(0).get("label").asText());
        assertEquals("Pozzo est", posted.get(1).get("label").asText());
        assertTrue(DatabaseManager.getInstance().getSurveys().isEmpty());
        assertEquals(0, list.getAdapter().getCount());
        // fetchAmbiti(null) must return the two reloaded areas.
        assertEquals(2, DatabaseManager.getInstance().fetchAmbiti(null).getCount());
    }

    /** The screen turns while the surveys are sent: the sending ends without the list it started from. */
    @Test
    public void syncOutlivesTheActivityItStartedIn() throws Exception {
        open();
        // done is taken before the click and passed with 1 to afterBackground, which waits for
        // that background work.
        long done = backgroundDone();
        list.getRootView().findViewById(R.id.syncButton).performClick();
        // Recreating the activity mid-send replaces the list the sync started from; the send must
        // still post both surveys.
        nav.recreate();
        afterBackground(done, 1);
        assertEquals(2, DataManager.mapper.readTree(new File(serverData, "surveys.json")).size());
        // Every dialog shown, including any progress dialog, must be dismissed.
        assertTrue("no progress left on the new screen", ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
    }
}
