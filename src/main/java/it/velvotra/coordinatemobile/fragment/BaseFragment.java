/*
 * Fragment base that registers with the NotificationManager dispatcher from onStart to onStop, so
 * subclasses get events only while started. The empty onEventMainThread handler is there for
 * subclasses to override.
 */
package it.velvotra.coordinatemobile.fragment;

import android.support.v4.app.Fragment;

import it.velvotra.coordinatemobile.manager.NotificationManager;

import java.util.Map;

public class BaseFragment extends Fragment {

    @Override
    public void onStart() {
        super.onStart();
        NotificationManager.getInstance().getDispatcher().register(this);
    }

    @Override
    public void onStop() {
        NotificationManager.getInstance().getDispatcher().unregister(this);
        super.onStop();
    }

    public void onEventMainThread(Map<Integer, Object> map) {}
}
