// Stand-in for Google Play services' GoogleApiClient. No Google Play services app runs here: a
// client built with the Cast API connects straight to the stand-in Cast device that its Cast
// options name (com.google.android.gms.cast.StandInCastDevice), which may drop and restore it.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.StandInCastDevice;
import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.Map;

public final class GoogleApiClient {

    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);

    }

    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);

    }

    public static final class Builder {

        private Cast.CastOptions mCastOptions;
        private ConnectionCallbacks mConnectionCallbacks;
        private OnConnectionFailedListener mConnectionFailedListener;

        public Builder(Context context) {
        }

        /**
         * Only the options are kept and the api argument is ignored, so a second call replaces the
         * first, unlike the library, which adds each API.
         */
        public Builder addApi(Object api, Cast.CastOptions options) {
            mCastOptions = options;
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mConnectionCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mConnectionFailedListener = listener;
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }

    }

    /** Stand-in: the Cast options and the message callbacks by namespace, used by the Cast API. */
    public final Cast.CastOptions castOptions;
    public final Map<String, Cast.MessageReceivedCallback> messageCallbacks = new HashMap<String, Cast.MessageReceivedCallback>();

    private final ConnectionCallbacks mConnectionCallbacks;
    private final OnConnectionFailedListener mConnectionFailedListener;
    private boolean mConnected;

    private GoogleApiClient(Builder builder) {
        castOptions = builder.mCastOptions;
        mConnectionCallbacks = builder.mConnectionCallbacks;
        mConnectionFailedListener = builder.mConnectionFailedListener;
    }

    /** Fails when the device is not on the network. */
    public void connect() {
        // The callbacks run before this returns, where the library connects asynchronously and
        // reports later.
        if (StandInCastDevice.connect(this)) {
            resume(null);
        } else {
            mConnectionFailedListener.onConnectionFailed(new ConnectionResult());
        }
    }

    public void disconnect() {
        mConnected = false;
        messageCallbacks.clear();
        StandInCastDevice.disconnect(this);
    }

    public boolean isConnected() {
        return mConnected;
    }

    /** Stand-in: the device drops the connection. */
    public void suspend(int cause) {
        mConnected = false;
        mConnectionCallbacks.onConnectionSuspended(cause);
    }

    /** Stand-in: the connection is made or comes back. */
    public void resume(Bundle connectionHint) {
        mConnected = true;
        mConnectionCallbacks.onConnected(connectionHint);
    }

}
