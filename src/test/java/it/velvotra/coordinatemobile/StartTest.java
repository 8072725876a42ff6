package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import it.velvotra.coordinatemobile.activity.LoginActivity;
import it.velvotra.coordinatemobile.activity.NavigationActivity;
import it.velvotra.coordinatemobile.activity.SplashActivity;
import it.velvotra.coordinatemobile.fragment.MapFragment;
import it.velvotra.coordinatemobile.manager.DatabaseManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** Job 1: the launcher. */
public class StartTest extends AppTest {

    @Test
    public void firstStartCopiesTheDatabaseAndOpensTheLoginScreen() {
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
        NavigationActivity nav = next(launch(SplashActivity.class), NavigationActivity.class);
        assertTrue(nav.getSupportFragmentManager().findFragmentById(R.id.contentContainer) instanceof MapFragment);
    }

    @Test
    public void permissionsAreAskedBeforeGoingOn() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = launch(SplashActivity.class);
        ShadowActivity s = shadowOf(splash);
        ShadowActivity.PermissionsRequest req = s.getLastRequestedPermission();
        assertEquals(Application.PERMISSION_FINE_LOCATION, req.requestCode);
        // only the permission dialog is shown until the user answers
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, s.getNextStartedActivity().getAction());
        assertNull(s.getNextStartedActivity());
        splash.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Application.PERMISSION_READ_PHONE_STATE, s.getLastRequestedPermission().requestCode);
        Intent i = s.getNextStartedActivity();
        while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction())) {
            i = s.getNextStartedActivity();
        }
        assertEquals(LoginActivity.class.getName(), i.getComponent().getClassName());
    }
}
