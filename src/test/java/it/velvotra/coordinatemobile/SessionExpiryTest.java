/*
 * Checks that a sync the server rejects ends the session. The test restarts the inherited test
 * server on the same port with the same data, opens the surveys section and presses sync. It then
 * waits for the navigation activity to finish and the progress dialog to close. Finally it checks
 * that the credentials are gone in memory and after reloading storage, that no success toast was
 * shown and that LoginActivity started.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.NavigationView;

import it.velvotra.coordinatemobile.activity.LoginActivity;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.fragment.SurveysFragment;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import server.SurveyServer;

/** A 401 during use ends the session. */
public class SessionExpiryTest extends AppTest {

    @Test
    public void unknownTokenOnSyncReturnsToLogin() throws Exception {
        loggedIn();
        NavigationActivity nav = launch(NavigationActivity.class);
        // the server restarts on the same port and forgets the token handed out at login
        int port = server.getPort();
        server.stop();
        server = SurveyServer.start(port, serverData);
        NavigationView drawer = (NavigationView) nav.findViewById(R.id.navigationView);
        nav.onNavigationItemSelected(drawer.getMenu().findItem(R.id.navSurveys));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof SurveysFragment);
        nav.findViewById(R.id.syncButton).performClick();
        waitFor(nav::isFinishing);
        // Waiting until the fragment tagged PROGRESS_DIALOG_TAG is gone lets the sync finish
        // before the checks.
        waitFor(() -> nav.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_TAG") == null);
        SettingsManager sm = SettingsManager.getInstance();
        assertFalse(sm.hasCredentials());
        // Reloading reads storage again, so this check shows the credentials were cleared there,
        // not only in memory.
        sm.load();
        assertFalse(sm.hasCredentials());
        assertNotEquals(nav.getString(R.string.surveys_sync_success), ShadowToast.getTextOfLatestToast());
        next(nav, LoginActivity.class);
    }
}
