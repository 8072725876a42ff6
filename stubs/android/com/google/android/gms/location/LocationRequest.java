// Stand-in for Google Play services' com.google.android.gms.location.LocationRequest (not served here).
package com.google.android.gms.location;

/** Settings of a location request; only interval and smallest displacement reach the GPS provider. */
public final class LocationRequest {
    /** Most accurate locations available. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long interval = 3600000;
    float smallestDisplacement;

    /** Creates a request with a one-hour interval and no minimum displacement. */
    public LocationRequest() {}

    /** @param millis wished time between fixes @return this request */
    public LocationRequest setInterval(long millis) { interval = millis; return this; }

    /** @param millis ignored here @return this request */
    public LocationRequest setFastestInterval(long millis) { return this; }

    /** @param millis ignored here @return this request */
    public LocationRequest setMaxWaitTime(long millis) { return this; }

    /** @param meters minimum distance between fixes @return this request */
    public LocationRequest setSmallestDisplacement(float meters) { smallestDisplacement = meters; return this; }

    /** @param priority ignored here: the GPS provider is always used @return this request */
    public LocationRequest setPriority(int priority) { return this; }
}
