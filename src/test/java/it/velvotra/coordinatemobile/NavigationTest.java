/*
 * Drives NavigationActivity through its drawer under Robolectric and checks the fragment, title
 * and survey state that result. The select helper fires a menu action on the NavigationView and
 * idles the main looper so the fragment change has run before the content container is read.
 * shapes and screenKeptOn read the map's shape lists and the window flags, and status reads the
 * DataManager singleton's state. Each test calls loggedIn before launch, and the recording tests
 * start a survey with the survey button before leaving the map.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import it.velvotra.coordinatemobile.activity.LoginActivity;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.fragment.MapFragment;
import it.velvotra.coordinatemobile.fragment.SearchFragment;
import it.velvotra.coordinatemobile.fragment.SettingsFragment;
import it.velvotra.coordinatemobile.fragment.SurveysFragment;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import java.time.Duration;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The drawer, logout, and Back or another section during a survey. */
public class NavigationTest extends AppTest {

    /**
     * The activity under test, set by each test after loggedIn so the helpers below can reach its
     * views.
     */
    private NavigationActivity nav;

    /**
     * Returns the fragment in the content container after the drawer item acts, so callers can
     * check its type and whether the same instance was kept.
     */
    private Fragment select(int item) {
        ((NavigationView) nav.findViewById(R.id.navigationView)).getMenu().performIdentifierAction(item, 0);
        // Idling runs the fragment change posted by the menu action; without it findFragmentById
        // would still return the previous section.
        shadowOf(Looper.getMainLooper()).idle();
        return nav.getSupportFragmentManager().findFragmentById(R.id.contentContainer);
    }

    private int shapes(String list) {
        // Counts the entries of a named shape list, such as polylines or markers, on the MapView's
        // map, read through the inherited get helper.
        return get(((MapView) nav.findViewById(R.id.mapView)).getMap(), list, List.class).size();
    }

    private boolean screenKeptOn() {
        // Masks the keep-screen-on bit alone, so other window flags don't change the result.
        return (nav.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private int status() {
        return DataManager.getInstance().getCurrentStatus();
    }

    @Test
    public void drawerItemsShowTheirSections() throws Exception {
        loggedIn();
        nav = launch(NavigationActivity.class);
        assertTrue(select(R.id.navSurveys) instanceof SurveysFragment);
        assertEquals("Rilievi", nav.getTitle().toString());
        assertTrue(select(R.id.navSearch) instanceof SearchFragment);
        Fragment settings = select(R.id.navSettings);
        assertTrue(settings instanceof SettingsFragment);
        assertEquals(View.GONE, settings.getView().findViewById(R.id.baseUrlContainer).getVisibility());
        Fragment map = select(R.id.navMap);
        assertTrue(map instanceof MapFragment);
        assertEquals("Mappa", nav.getTitle().toString());
        // Picking the section already shown returns the same fragment instance instead of a new
        // one.
        assertSame("the section shown is kept", map, select(R.id.navMap));
    }

    @Test
    public void logoutAbortsTheSurveyEmptiesDatabaseAndSettingsAndShowsTheLogin() throws Exception {
        loggedIn();
        // A stored survey gives logout something in the database to empty.
        insertSurvey("rilievo", "gps", new Date(), 12.5, 41.9);
        nav = launch(NavigationActivity.class);
        nav.findViewById(R.id.surveyButton).performClick();
        assertEquals(DataManager.STATUS_RECORDING, status());
        select(R.id.navLogout);
        assertEquals(DataManager.STATUS_IDLE, status());
        assertTrue(DatabaseManager.getInstance().getSurveys().isEmpty());
        // Querying ambiti in the box from (41, 12) to (42, 13) checks that logout also emptied
        // that table.
        assertTrue(DatabaseManager.getInstance().getAmbiti(new LatLngBounds(new LatLng(41, 12), new LatLng(42, 13))).isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getAll().isEmpty());
        assertFalse(SettingsManager.getInstance().hasCredentials());
        // next checks that LoginActivity was the activity started; the navigation activity must
        // also be finishing.
        next(nav, LoginActivity.class);
        assertTrue(nav.isFinishing());
    }

    @Test
    public void backOrLeavingTheMapWhileRecordingAbortsTheSurvey() throws Exception {
        loggedIn();
        nav = launch(NavigationActivity.class);
        ImageView button = nav.findViewById(R.id.surveyButton);
        button.performClick();
        assertEquals(DataManager.STATUS_RECORDING, status());
        // Once recording starts, the map holds one polyline from the first GPS point and two
        // markers.
        assertEquals("the first GPS point's line", 1, shapes("polylines"));
        assertEquals("user and point markers", 2, shapes("markers"));
        assertTrue(screenKeptOn());

        nav.onBackPressed();
        // Idling for a second lets delayed work posted by the Back handling run before the state
        // is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Back while recording is consumed: the activity stays open while the survey, map shapes,
        // button icon, screen flag and info stripe all return to idle.
        assertFalse(nav.isFinishing());
        assertEquals(DataManager.STATUS_IDLE, status());
        assertEquals(0, shapes("polylines"));
        assertEquals("only the user marker", 1, shapes("markers"));
        assertEquals(R.drawable.start, shadowOf(button.getDrawable()).getCreatedFromResId());
        assertFalse(screenKeptOn());
        assertEquals(nav.getString(R.string.map_info_stripe_idle), ((TextView) nav.findViewById(R.id.infoStripe)).getText().toString());

        // Starting again and then picking another section also aborts; only with no survey running
        // does Back finish the activity.
        button.performClick();
        select(R.id.navSurveys);
        assertEquals(DataManager.STATUS_IDLE, status());
        nav.onBackPressed();
        assertTrue(nav.isFinishing());
    }
}
