/*
 * The launcher. It opens the local database (copying it from the assets on the first run) and asks,
 * one at a time, for the location and phone-state permissions that are not granted yet. Once both
 * are answered, granted or not, it loads the settings (which read the device id) and opens
 * NavigationActivity when saved credentials exist (restoring them into NetworkManager) and
 * LoginActivity otherwise, then finishes.
 */
package it.velvotra.coordinatemobile.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import it.velvotra.coordinatemobile.Application;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.NetworkManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;

/**
 * SplashActivity prepares database, settings and permissions, then opens the first screen
 */
public class SplashActivity extends BaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DatabaseManager dbm = DatabaseManager.getInstance();
        if (!dbm.checkDb()) {
            dbm.injectDbFromAssets();
        } else {
            dbm.getWritableDb();
        }

        // Each request answered goes on in onRequestPermissionsResult.
        if (!requestPermission(Manifest.permission.ACCESS_FINE_LOCATION, Application.PERMISSION_FINE_LOCATION)
                && !requestPermission(Manifest.permission.READ_PHONE_STATE, Application.PERMISSION_READ_PHONE_STATE)) {
            openFirstScreen();
        }
    }

    /**
     * Asks for the phone-state permission after the location one, then opens the first screen; a
     * denied permission does not stop the app
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != Application.PERMISSION_FINE_LOCATION
                || !requestPermission(Manifest.permission.READ_PHONE_STATE, Application.PERMISSION_READ_PHONE_STATE)) {
            openFirstScreen();
        }
    }

    /**
     * Requests a permission unless it is already granted
     * @return true if the request was made, so its answer is still to come
     */
    private boolean requestPermission(String permission, int requestCode) {
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        ActivityCompat.requestPermissions(this, new String[]{permission}, requestCode);
        return true;
    }

    /**
     * Loads the settings, then opens NavigationActivity with the saved credentials, or LoginActivity without them
     */
    private void openFirstScreen() {
        SettingsManager sm = SettingsManager.getInstance();
        sm.load();
        Class<?> next = LoginActivity.class;
        if (sm.hasCredentials()) {
            NetworkManager.getInstance().setCredentials(sm.getUsername(), sm.getToken());
            next = NavigationActivity.class;
        }
        startActivity(new Intent(this, next));
        finish();
    }
}
