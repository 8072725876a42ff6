package it.velvotra.coordinatemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import it.velvotra.coordinatemobile.manager.DataManager;
import it.velvotra.coordinatemobile.manager.DatabaseManager;
import it.velvotra.coordinatemobile.manager.NetworkManager;
import it.velvotra.coordinatemobile.manager.PositionManager;
import it.velvotra.coordinatemobile.manager.SettingsManager;
import it.velvotra.coordinatemobile.model.LoginRequestObj;
import it.velvotra.coordinatemobile.model.Survey;
import it.velvotra.coordinatemobile.model.geojson.Point;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.SurveyServer;

/**
 * Base of the app's tests: each test starts from a fresh app (the managers' singletons outlive a
 * test in Robolectric's sandbox), with the survey server stand-in on a copy of its example data.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    public static final String USER = "rilevatore";
    public static final String PASSWORD = "campagna";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    protected SurveyServer server = null;
    protected File serverData = null;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void freshApp() throws Exception {
        for (Class<?> c : new Class<?>[] { DatabaseManager.class, SettingsManager.class, NetworkManager.class,
                PositionManager.class, DataManager.class }) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
    }

    @After
    public void closeAll() {
        for (ActivityController<?> c : controllers) {
            c.close();
        }
        if (server != null) {
            server.stop();
        }
    }

    /** Starts the survey server stand-in on a copy of stubs/server/data. */
    protected SurveyServer startServer() throws Exception {
        serverData = tmp.newFolder("server");
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), new File(serverData, f.getName()).toPath());
        }
        server = SurveyServer.start(0, serverData);
        return server;
    }

    /** The state after a successful login against the server stand-in: layers stored, settings saved. */
    protected void loggedIn() throws Exception {
        startServer();
        DatabaseManager.getInstance().injectDbFromAssets();
        SettingsManager sm = SettingsManager.getInstance();
        sm.load();
        sm.setBaseUrl(server.getBaseUrl());
        sm.setUsername(USER);
        sm.setPassword(PASSWORD);
        assertTrue(DataManager.getInstance().login(new LoginRequestObj(USER, PASSWORD)));
        assertTrue(DataManager.getInstance().updateLayers());
        sm.save();
    }

    protected <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent);
        controllers.add(c);
        return c.setup().get();
    }

    /** Checks that the activity started the given one, and starts it. */
    protected <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", i);
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return launch(cls, i);
    }

    /** A GPS fix reaching the app, 6 s after the last one (Robolectric drops fixes closer than the request's interval). */
    protected static void fix(double lat, double lon, float accuracy) {
        PositionManager.getInstance();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Location l = location(LocationManager.GPS_PROVIDER, System.currentTimeMillis() + SystemClock.elapsedRealtime(), accuracy, lat, lon);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A fix from the provider with the given wall-clock time, taken now by the looper clock. */
    protected static Location location(String provider, long time, float accuracy, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setAccuracy(accuracy);
        l.setTime(time);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }

    /** A tap at view pixel (x, y): down and up on the spot. */
    protected static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Stores a point survey, as SurveyActivity saves one. */
    protected static void insertSurvey(String label, String mode, Date when, double lon, double lat) {
        Survey s = new Survey();
        s.setLabel(label);
        s.setMode(mode);
        s.setTimestamp(when);
        s.setGeometry(new Point(lon, lat));
        s.setCentroid(new Point(lon, lat));
        assertTrue(s.serializeGeometry() && DatabaseManager.getInstance().insertSurvey(s));
    }

    /** Reads one column of every row, then closes the cursor. */
    protected static List<String> column(Cursor c, String name) {
        List<String> l = new ArrayList<>();
        while (c.moveToNext()) {
            l.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        c.close();
        return l;
    }

    /** Checks a map point of the maps stand-in. */
    protected static void assertAt(double lat, double lon, LatLng p) {
        assertEquals(lat, p.latitude, 1e-9);
        assertEquals(lon, p.longitude, 1e-9);
    }

    /** Reads a private field, e.g. of the maps stand-in (which has no test hooks) or of a fragment. */
    protected static <T> T get(Object o, String name, Class<T> type) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return type.cast(f.get(o));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The number of background tasks (AsyncTasks) ended so far. */
    protected static long backgroundDone() {
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getCompletedTaskCount();
    }

    /** Waits for n more background tasks to end than the count given, then runs the results they left on the main looper. */
    protected static void afterBackground(long done, int n) throws InterruptedException {
        for (int i = 0; i < 500 && backgroundDone() < done + n; i++) {
            Thread.sleep(10);
        }
        assertTrue("background tasks not ended in time", backgroundDone() >= done + n);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in time", condition.getAsBoolean());
    }
}
