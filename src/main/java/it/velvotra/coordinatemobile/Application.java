/*
 * Keeps a static reference to the application context, set in onCreate, and loads the native
 * library sqliteX at startup. It also logs the moderate, low and critical running memory-trim
 * levels it receives.
 */
package it.velvotra.coordinatemobile;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

public class Application extends MultiDexApplication {

    public static final int PERMISSION_FINE_LOCATION = 50001;
    public static final int PERMISSION_READ_PHONE_STATE = 50002;
    /**
     * Stays null until onCreate runs, so getContext returns null before then.
     */
    private static Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;
        // Loaded in Application.onCreate, so it is available before any activity is created.
        System.loadLibrary("sqliteX");
    }

    public static Context getContext() {
        return context;
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_RUNNING_MODERATE){

            Log.i("Memory Warning", "TRIM_MEMORY_RUNNING_MODERATE");

        }else if(level == TRIM_MEMORY_RUNNING_LOW) {
            Log.i("Memory Warning", "TRIM_MEMORY_RUNNING_LOW");

        }else if(level == TRIM_MEMORY_RUNNING_CRITICAL){
            Log.i("Memory Warning", "TRIM_MEMORY_RUNNING_CRITICAL");
        }
    }
}
