/*
 * Exercises PositionManager's choice of location fixes through the shadow LocationManager under
 * Robolectric. The nested Subscriber is registered on the NotificationManager dispatcher before
 * each test and removed after, so the tests can count the fixes dispatched. fix pushes a GPS
 * location through the location service after advancing the looper clock, while offer calls
 * onLocationChanged directly with a time relative to the current fix; both report whether the new
 * location replaced the current one. Interval and distance changed in SettingsManager reach the
 * manager after refreshLocationRequestSettings.
 */
package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import it.velvotra.coordinatemobile.manager.NotificationManager;
import it.velvotra.coordinatemobile.manager.PositionManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** PositionManager's fixes, their filter and its settings. */
public class PositionTest extends AppTest {

    /** Receives the app's events as a started activity or fragment does. */
    public static class Subscriber {
        /**
         * Each entry is an event's value under key 1000, kept in delivery order; an event without
         * that key adds null.
         */
        final List<Object> fixes = new ArrayList<>();

        public void onEventMainThread(Map<Integer, Object> event) {
            fixes.add(event.get(1000));
        }
    }

    private final Subscriber subscriber = new Subscriber();
    /**
     * The application's location service; its shadow sets the last known fix and simulates new
     * ones.
     */
    private final LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);

    @Before
    public void subscribe() {
        // Settings are loaded before any test touches PositionManager.
        SettingsManager.getInstance().load();
        NotificationManager.getInstance().getDispatcher().register(subscriber);
    }

    @After
    public void unsubscribe() {
        // Unregistering keeps one test's subscriber from collecting the next test's events.
        NotificationManager.getInstance().getDispatcher().unregister(subscriber);
    }

    /** A GPS fix after the given wait, its time moving with the looper clock; whether it became the current location. */
    private boolean fix(long waitMillis, double lat) {
        // Called before the wait so the manager exists when the location is simulated.
        PositionManager.getInstance();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMillis));
        // Adding elapsedRealtime makes each later call, after idleFor moves the looper clock, give
        // a later fix time; accuracy is 10 m and longitude 12.5.
        Location l = location(LocationManager.GPS_PROVIDER, System.currentTimeMillis() + SystemClock.elapsedRealtime(), 10, lat, 12.5);
        shadowOf(lm).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
        // A rejected fix leaves the previous location current, so equals gives false.
        return l.equals(PositionManager.getInstance().getCurrentLocation());
    }

    /** A fix given to onLocationChanged dt ms after the current one; whether it was taken. */
    private boolean offer(String provider, long dt, float accuracy) {
        PositionManager pm = PositionManager.getInstance();
        // dt is counted from the current fix's time, so a negative dt makes an older fix; the
        // point is fixed at 41.9, 12.5.
        Location l = location(provider, pm.getCurrentLocation().getTime() + dt, accuracy, 41.9, 12.5);
        // Calling onLocationChanged directly skips the location service, so only the manager's own
        // comparison decides.
        pm.onLocationChanged(l);
        return l.equals(pm.getCurrentLocation());
    }

    @Test
    public void connectsFromTheLastFixAndDispatchesNewFixesAsEvent1000() {
        Location last = location(LocationManager.GPS_PROVIDER, System.currentTimeMillis(), 30, 41.9, 12.5);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, last);
        // The last known GPS fix is current as soon as the manager is created.
        assertEquals(last, PositionManager.getInstance().getCurrentLocation());
        // The new fix after 6 s is the only one dispatched; the starting last-known fix isn't sent
        // as an event.
        assertTrue(fix(6000, 41.901));
        assertEquals(List.of(PositionManager.getInstance().getCurrentLocation()), subscriber.fixes);
    }

    @Test
    public void onlyBetterFixesAreTaken() {
        // min is one minute in ms, so 2 * min + 1 is just past two minutes, on the much older or
        // much newer side.
        final long min = 60 * 1000;
        assertTrue(fix(6000, 41.9));
        assertFalse("much older though more accurate", offer("gps", -2 * min - 1, 5));
        assertFalse("older, as accurate", offer("gps", -1000, 10));
        assertTrue("more accurate, older, other provider", offer("network", -1000, 5));
        assertFalse("newer, less accurate, other provider", offer("gps", 1000, 105));
        assertTrue("newer, 100 m less accurate, same provider", offer("network", 1000, 105));
        assertFalse("newer, much less accurate", offer("network", 1000, 206));
        assertTrue("much newer though much less accurate", offer("gps", 2 * min + 1, 500));
        assertTrue("newer, as accurate", offer("gps", 1000, 500));
        // Five fixes were taken, one by fix and four by offer, and each was dispatched once.
        assertEquals(5, subscriber.fixes.size());
    }

    @Test
    public void changedIntervalAndDistanceApplyToTheNextFixes() {
        assertTrue(fix(6000, 41.9));
        assertFalse("within the 5 s interval", fix(1100, 41.91));
        SettingsManager.getInstance().setLocationInterval(1);
        SettingsManager.getInstance().setLocationMeters(100);
        // The new 1 s interval and 100 m distance are applied to the location request here; the
        // next fix is the first of that request.
        PositionManager.getInstance().refreshLocationRequestSettings();
        assertTrue("first fix of the new request", fix(1100, 41.9));
        // 0.00045° of latitude is about 50 m, under the 100 m distance; 41.90135 is about 150 m
        // from 41.9.
        assertFalse("50 m away", fix(1100, 41.90045));
        assertTrue("150 m away, 2 s later", fix(1100, 41.90135));
    }
}
