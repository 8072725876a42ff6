/*
 * Drives LoginActivity's form against the test SurveyServer. loginScreen saves a base URL and
 * copies the asset database before launching; submit fills both fields, clicks and runs the main
 * looper. The success test checks how many rows each layer table received, that the token and
 * username survive a settings reload, that the password is stored nowhere, and that
 * NavigationActivity opens. The other tests check that blank inputs are refused without any
 * request, and that server failures are reported by toast while the login screen stays open.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import it.velvotra.coordinatemobile.activity.LoginActivity;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.activity.SettingsActivity;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The login screen against the server stand-in. */
public class LoginTest extends AppTest {

    /** The login screen as the launcher leaves it (database copied, settings loaded), with the given base URL saved in the settings. */
    private LoginActivity loginScreen(String baseUrl) {
        SettingsManager sm = SettingsManager.getInstance();
        // Calling load, set and save puts the URL into stored settings before the activity is
        // created.
        sm.load();
        sm.setBaseUrl(baseUrl);
        sm.save();
        DatabaseManager.getInstance().injectDbFromAssets();
        return launch(LoginActivity.class);
    }

    private static EditText field(LoginActivity a, int id) {
        return (EditText) a.findViewById(id);
    }

    private static void submit(LoginActivity a, String user, String password) {
        field(a, R.id.usernameText).setText(user);
        field(a, R.id.passwordText).setText(password);
        a.findViewById(R.id.login_button).performClick();
        // Idling runs only what the click posted to the main looper; a request it started can
        // still be running, which is why callers use waitFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rows(Cursor c) {
        List<String> geoms = column(c, "geom");
        // Each stored geometry must be text that opens with a GeoJSON type member, so a geom
        // column in any other format fails here.
        for (String g : geoms) {
            assertTrue(g.startsWith("{\"type\":"));
        }
        return geoms.size();
    }

    @Test
    public void goodCredentialsStoreTheLayersAndOpenTheNavigation() throws Exception {
        startServer();
        LoginActivity login = loginScreen(server.getBaseUrl());
        submit(login, USER, PASSWORD);
        // The login finishes asynchronously; isFinishing becomes true once the activity closes
        // itself.
        waitFor(login::isFinishing);
        DatabaseManager db = DatabaseManager.getInstance();
        assertEquals(1, rows(db.fetchAllevamentiForSearch(null)));
        assertEquals(2, rows(db.fetchAmbiti(null)));
        assertEquals(1, rows(db.fetchAreeDivieto()));
        assertEquals(2, rows(db.fetchFontiInquinanti()));
        assertEquals(2, rows(db.fetchPuntiCampionamento()));
        assertEquals(2, rows(db.fetchStazioniCampionamento(null)));
        SettingsManager sm = SettingsManager.getInstance();
        // The token is read before load, so the comparison after the reload shows it was
        // persisted, not just held in memory.
        String token = sm.getToken();
        sm.load();
        assertTrue(StringUtils.isNotBlank(token));
        assertEquals(token, sm.getToken());
        assertEquals(USER, sm.getUsername());
        assertEquals(server.getBaseUrl(), sm.getBaseUrl());
        // Every stored preference value is scanned for the password text.
        assertFalse("the password is not stored", PreferenceManager.getDefaultSharedPreferences(login).getAll().containsValue(PASSWORD));
        next(login, NavigationActivity.class);
    }

    /** No request is made without a base URL or with a blank field. */
    @Test
    public void blankInputsAreRefused() throws Exception {
        startServer();
        LoginActivity login = loginScreen("");
        submit(login, USER, PASSWORD);
        assertEquals(login.getString(R.string.warning_missing_server), ShadowToast.getTextOfLatestToast());
        next(login, SettingsActivity.class);
        // The URL is set on the singleton without saving, which is enough for the next submit in
        // the same process.
        SettingsManager.getInstance().setBaseUrl(server.getBaseUrl());
        ShadowToast.reset();
        // An empty username and a password of one space must both be flagged as mandatory.
        submit(login, "", " ");
        String mandatory = login.getString(R.string.mandatory_field);
        assertEquals(mandatory, field(login, R.id.usernameText).getError());
        assertEquals(mandatory, field(login, R.id.passwordText).getError());
        // No progress dialog and no toast together show that no request was started.
        assertNull(login.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_TAG"));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Waits for the answer's toast and the end of the request, on the login screen still. */
    private void answered(LoginActivity a, int toast) throws InterruptedException {
        String text = a.getString(toast);
        // Waiting on both conditions ties the check to the end of the request, not just to the
        // moment its toast appears.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast())
                && a.getSupportFragmentManager().findFragmentByTag("PROGRESS_DIALOG_TAG") == null);
        assertFalse(a.isFinishing());
    }

    /** A wrong password, a layer the server fails to send and an unreachable server are reported, and the login screen stays. */
    @Test
    public void serverErrorsKeepTheLoginScreen() throws Exception {
        startServer();
        LoginActivity login = loginScreen(server.getBaseUrl());
        submit(login, USER, "sbagliata");
        answered(login, R.string.http401);
        // A 401 clears both fields and leaves no stored credentials.
        assertEquals("", field(login, R.id.usernameText).getText().toString());
        assertEquals("", field(login, R.id.passwordText).getText().toString());
        assertFalse(SettingsManager.getInstance().hasCredentials());
        // A lone [ makes this layer's data file unparseable, so sending that layer fails and the
        // app must report http500.
        Files.writeString(new File(serverData, "stazioneCampionamento.json").toPath(), "[");
        submit(login, USER, PASSWORD);
        answered(login, R.string.http500);
        server.stop();
        // Without this reset, the toast half of the condition would already hold from the previous
        // http500 and the wait could end early.
        ShadowToast.reset();
        submit(login, USER, PASSWORD);
        answered(login, R.string.http500);
        // None of the three failures started an activity.
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
