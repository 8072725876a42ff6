// Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient (not served here).
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/** A client for the services; connecting always succeeds at once. */
public final class GoogleApiClient {
    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private boolean connected = false;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = new ArrayList<>(builder.callbacks);
    }

    /** Connects: calls onConnected(null) on every callback before returning. */
    public void connect() {
        connected = true;
        for (ConnectionCallbacks c : callbacks) c.onConnected(null);
    }

    /** @return whether connect has been called */
    public boolean isConnected() {
        return connected;
    }

    /** @return the context given to the builder */
    public Context getContext() {
        return context;
    }

    /** Receives the connection state. */
    public interface ConnectionCallbacks {
        /** @param connectionHint extra data, null here */
        void onConnected(Bundle connectionHint);

        /** @param cause why the connection was suspended (never called here) */
        void onConnectionSuspended(int cause);
    }

    /** Receives connection failures (never called here). */
    public interface OnConnectionFailedListener {
        /** @param result the failure */
        void onConnectionFailed(ConnectionResult result);
    }

    /** Builds a {@link GoogleApiClient}. */
    public static final class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();

        /** @param context the context whose system services the client uses */
        public Builder(Context context) {
            this.context = context;
        }

        /** @param callbacks told when the client connects @return this builder */
        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        /** @param listener ignored: connecting never fails @return this builder */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /** @param api ignored: every API is available @return this builder */
        public Builder addApi(Api api) {
            return this;
        }

        /** @return the client */
        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
