// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (not served here).
package com.google.android.gms.common;

/** The outcome of a failed connection; never produced here, as connecting always succeeds. */
public final class ConnectionResult {
    private ConnectionResult() {}
}
