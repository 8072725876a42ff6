/*
 * Checks what SplashActivity does on launch: copying the database, picking the next screen from
 * saved credentials, and asking runtime permissions. answer plays the system's side of one
 * permission request through the ShadowActivity. It checks the request code, takes the permission
 * intent and checks that nothing else started, optionally grants the permissions to the
 * application and the telephony shadow, and delivers the result to the splash. The permission test
 * calls it twice, so the second request has to appear only after the first was answered.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import it.velvotra.coordinatemobile.activity.LoginActivity;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.activity.SplashActivity;
import it.velvotra.coordinatemobile.fragment.MapFragment;
import it.velvotra.coordinatemobile.manager.DatabaseManager;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTelephonyManager;

/** The launcher. */
public class StartTest extends AppTest {

    @Test
    public void firstStartCopiesTheDatabaseAndOpensTheLoginScreen() {
        // Before the first launch the database check fails; after it the check passes and the
        // database holds no surveys.
        assertFalse(DatabaseManager.getInstance().checkDb());
        SplashActivity splash = launch(SplashActivity.class);
        assertTrue(DatabaseManager.getInstance().checkDb());
        assertTrue(DatabaseManager.getInstance().getSurveys().isEmpty());
        next(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void savedCredentialsOpenTheNavigationWithTheMap() throws Exception {
        loggedIn();
        // With saved credentials the splash skips the login and the navigation opens on the map.
        NavigationActivity nav = next(launch(SplashActivity.class), NavigationActivity.class);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof MapFragment);
    }

    private static ShadowTelephonyManager phone() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
    }

    /** Answers the one permission request shown, as the host does, after checking that nothing else was started. */
    private static void answer(SplashActivity splash, int requestCode, boolean granted) {
        ShadowActivity s = shadowOf(splash);
        ShadowActivity.PermissionsRequest req = s.getLastRequestedPermission();
        assertEquals(requestCode, req.requestCode);
        Intent dialog = s.getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, dialog.getAction());
        // A second started intent would mean the splash moved on before the permission was
        // answered.
        assertNull(s.getNextStartedActivity());
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(req.requestedPermissions);
            // The telephony shadow has its own phone-state flag, set only when this request
            // included READ_PHONE_STATE.
            phone().setReadPhoneStatePermission(Arrays.asList(req.requestedPermissions).contains(Manifest.permission.READ_PHONE_STATE));
        }
        // The result arrives as the request-permissions extras: the names asked and a results
        // array with one entry, for one permission per request.
        s.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, req.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[] { granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED }));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The host refuses the device id, which the settings read, until the phone-state permission is granted. */
    @Test
    public void permissionsAreAskedOneAtATimeBeforeTheSettingsAreLoaded() {
        // Both permissions start denied, so the splash has to ask for each.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        phone().setReadPhoneStatePermission(false);
        SplashActivity splash = launch(SplashActivity.class);
        // Location is asked first and refused, yet the splash still asks for phone state and, once
        // that is granted, reaches the login screen.
        answer(splash, Application.PERMISSION_FINE_LOCATION, false);
        answer(splash, Application.PERMISSION_READ_PHONE_STATE, true);
        next(splash, LoginActivity.class);
    }
}
