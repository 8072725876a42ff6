/*
 * Checks the settings form reached from the login screen. openFromLogin goes from SplashActivity
 * to LoginActivity to SettingsActivity and checks that a SettingsFragment fills the content view.
 * bar and shown reach the SeekBar and value label inside a row view, and confirm types the base
 * URL, presses confirm and idles the looper. stored reloads SettingsManager and joins its seven
 * values with spaces, so each test compares what was saved in one string.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.velvotra.coordinatemobile.activity.LoginActivity;
import it.velvotra.coordinatemobile.activity.SettingsActivity;
import it.velvotra.coordinatemobile.activity.SplashActivity;
import it.velvotra.coordinatemobile.fragment.SettingsFragment;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The server settings, opened from the login screen. */
public class SettingsTest extends AppTest {

    private SettingsActivity openFromLogin() {
        // Without saved credentials the splash opens the login screen.
        LoginActivity login = next(launch(SplashActivity.class), LoginActivity.class);
        login.findViewById(R.id.settingsButton).performClick();
        SettingsActivity s = next(login, SettingsActivity.class);
        assertTrue(s.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof SettingsFragment);
        return s;
    }

    private static SeekBar bar(Activity a, int row) {
        // Each setting row holds its own bar and value children, so the row id decides which ones
        // are found.
        return (SeekBar) a.findViewById(row).findViewById(R.id.bar);
    }

    private static String shown(Activity a, int row) {
        return ((TextView) a.findViewById(row).findViewById(R.id.value)).getText().toString();
    }

    private static Spinner spinner(Activity a, int id) {
        return (Spinner) a.findViewById(id);
    }

    /** The settings kept in storage: URL, survey mode, coordinate format, radii, distance, interval. */
    private static String stored() {
        SettingsManager sm = SettingsManager.getInstance();
        // load reads storage again, so the string shows what was saved, not unsaved fields of the
        // manager.
        sm.load();
        return sm.getBaseUrl() + " " + sm.getSurveyMode() + " " + sm.getCoordinatesFormat() + " " + sm.getInnerCircleRadius()
                + " " + sm.getOuterCircleRadius() + " " + sm.getLocationMeters() + " " + sm.getLocationInterval();
    }

    private static void confirm(Activity a, String url) {
        ((EditText) a.findViewById(R.id.baseUrlText)).setText(url);
        a.findViewById(R.id.confirmButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void formIsSavedAndTheScreenCloses() {
        SettingsActivity s = openFromLogin();
        spinner(s, R.id.surveyModSpinner).setSelection(0);
        spinner(s, R.id.coordinatesFormatSpinner).setSelection(2);
        bar(s, R.id.innerRadiusView).setProgress(7);
        bar(s, R.id.outerRadiusView).setProgress(3);
        bar(s, R.id.metersView).setProgress(5);
        bar(s, R.id.intervalView).setProgress(2);
        // Progress maps to shown values: inner 7 gives 700, outer 3 gives 600, distance 5 gives
        // 100 and interval 2 gives 2.
        assertEquals("700", shown(s, R.id.innerRadiusView));
        assertEquals("600", shown(s, R.id.outerRadiusView));
        assertEquals("100", shown(s, R.id.metersView));
        assertEquals("2", shown(s, R.id.intervalView));
        confirm(s, "rilievi.example");
        assertTrue(s.isFinishing());
        assertEquals(s.getString(R.string.settingsSaved), ShadowToast.getTextOfLatestToast());
        assertEquals("http://rilievi.example/ video 3 700 600 100 2", stored());
    }

    @Test
    public void blankUrlIsRefusedAndNothingSaved() {
        SettingsActivity s = openFromLogin();
        spinner(s, R.id.surveyModSpinner).setSelection(0);
        bar(s, R.id.innerRadiusView).setProgress(3);
        confirm(s, "  ");
        // The blank URL is refused with an error on the field and the screen stays open.
        assertEquals(s.getString(R.string.mandatory_field), ((EditText) s.findViewById(R.id.baseUrlText)).getError());
        assertFalse(s.isFinishing());
        // The survey mode is still gps in memory and storage keeps its earlier values, so the
        // refused form changed nothing.
        assertEquals("gps", SettingsManager.getInstance().getSurveyMode());
        assertEquals("http://survey-server.example/ gps 1 2000 5000 0 5", stored());
    }

    /** The stored values fill the form (spinners and bars too: confirming it unchanged keeps them); a given scheme stays. */
    @Test
    public void storedValuesComeBackAndHttpsIsKept() {
        SettingsManager sm = SettingsManager.getInstance();
        sm.load();
        sm.setBaseUrl("https://old.example/");
        sm.setCoordinatesFormat(2);
        sm.setInnerCircleRadius(1200);
        sm.setOuterCircleRadius(2400);
        sm.setLocationMeters(60);
        sm.setLocationInterval(8);
        sm.save();
        SettingsActivity s = openFromLogin();
        assertEquals("https://old.example/", ((EditText) s.findViewById(R.id.baseUrlText)).getText().toString());
        assertEquals("2400", shown(s, R.id.outerRadiusView));
        // A URL with a scheme keeps it; only the trailing slash is added.
        confirm(s, "https://new.example/coordinate");
        assertEquals("https://new.example/coordinate/ gps 2 1200 2400 60 8", stored());
    }
}
