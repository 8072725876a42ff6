/*
 * The main screen after login. A navigation drawer switches between the map, the surveys list,
 * the search and the settings, each fragment replacing the one in contentContainer, and the title
 * follows the chosen item; its last item logs out. Back while a survey is being recorded does not
 * leave: it sends event 1001, on which MapFragment aborts the survey.
 */
package it.velvotra.coordinatemobile.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;

import it.velvotra.coordinatemobile.R;
import it.velvotra.coordinatemobile.fragment.MapFragment;
import it.velvotra.coordinatemobile.fragment.SearchFragment;
import it.velvotra.coordinatemobile.fragment.SettingsFragment;
import it.velvotra.coordinatemobile.fragment.SurveysFragment;
import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.NotificationManager;

/**
 * NavigationActivity hosts the app sections behind a navigation drawer
 */
public class NavigationActivity extends BaseActivity implements NavigationView.OnNavigationItemSelectedListener {
    private DrawerLayout drawerLayout = null;
    private ActionBarDrawerToggle drawerToggle = null;
    private NavigationView navigationView = null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        navigationView = (NavigationView) findViewById(R.id.navigationView);
        navigationView.setNavigationItemSelectedListener(this);
        // A recreated activity gets its fragment and checked item back.
        if (savedInstanceState == null) {
            onNavigationItemSelected(navigationView.getMenu().findItem(R.id.navMap));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        drawerToggle.syncState();
        if (navigationView.getCheckedItem() != null) {
            setTitle(navigationView.getCheckedItem().getTitle());
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Opens and closes the drawer from the action bar's home button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the section of a drawer item in place of the current one, or logs out
     * @param item the drawer item
     * @return true if the item becomes the checked one
     */
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Leaving the map or logging out aborts a survey being recorded there: its points go with the fragment.
        if (!item.isChecked() && DataManager.getInstance().getCurrentStatus() != DataManager.STATUS_IDLE) {
            NotificationManager.getInstance().dispatch(1001, null);
        }
        if (item.getItemId() == R.id.navLogout) {
            logout();
            return false;
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        // The section shown already is kept as it is (a survey being recorded on the map, say).
        if (!item.isChecked()) {
            Fragment fragment;
            switch (item.getItemId()) {
                case R.id.navSurveys:
                    fragment = new SurveysFragment();
                    break;
                case R.id.navSearch:
                    fragment = new SearchFragment();
                    break;
                case R.id.navSettings:
                    fragment = new SettingsFragment();
                    break;
                default:
                    fragment = new MapFragment();
                    break;
            }
            getSupportFragmentManager().beginTransaction().replace(R.id.contentContainer, fragment).commit();
            // Checked here too, as a selection made in code is not checked by NavigationView.
            navigationView.setCheckedItem(item.getItemId());
            setTitle(item.getTitle());
        }
        return true;
    }

    /**
     * While a survey is being recorded Back aborts it (event 1001, handled by MapFragment);
     * otherwise it closes the open drawer, or leaves as usual
     */
    @Override
    public void onBackPressed() {
        if (DataManager.getInstance().getCurrentStatus() != DataManager.STATUS_IDLE) {
            NotificationManager.getInstance().dispatch(1001, null);
        } else if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Clears credentials, settings and database, then goes back to LoginActivity
     */
    private void logout() {
        DataManager.getInstance().logout();
        Intent i = new Intent(this, LoginActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(i);
        finish();
    }
}
