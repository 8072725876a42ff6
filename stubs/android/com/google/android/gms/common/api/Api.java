// Stand-in for Google Play services' com.google.android.gms.common.api.Api (not served here).
package com.google.android.gms.common.api;

/** Names an API to add to a {@link GoogleApiClient}. */
public final class Api {
    /** Creates an API token. */
    public Api() {}
}
