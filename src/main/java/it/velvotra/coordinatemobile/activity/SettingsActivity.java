/*
 * Shows SettingsFragment on its own, opened from LoginActivity; the fragment finishes this
 * activity after saving.
 */
package it.velvotra.coordinatemobile.activity;

import android.os.Bundle;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.fragment.SettingsFragment;

/**
 * SettingsActivity hosts the settings form before login
 */
public class SettingsActivity extends BaseActivity {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.settings);
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        }
    }
}
