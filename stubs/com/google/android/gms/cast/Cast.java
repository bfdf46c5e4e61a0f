// Stand-in for the Google Play services Cast API (play-services-cast needs the Google Play services
// app and a real Cast device, and neither runs here). Called members only: every call goes to the
// stand-in device that the client is connected to (StandInCastDevice).
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {

    /**
     * A plain Object here, where the Cast API has an Api of CastOptions.
     */
    public static final Object API = new Object();

    public interface MessageReceivedCallback {

        void onMessageReceived(CastDevice castDevice, String namespace, String message);

    }

    public interface ApplicationConnectionResult {

        Status getStatus();

        String getSessionId();

    }

    public abstract static class Listener {

        public void onApplicationStatusChanged() {
        }

        public void onApplicationMetadataChanged(ApplicationMetadata metadata) {
        }

        public void onApplicationDisconnected(int statusCode) {
        }

        public void onVolumeChanged() {
        }

    }

    public static final class CastOptions {

        final CastDevice mCastDevice;
        final Listener mListener;

        private CastOptions(CastDevice castDevice, Listener listener) {
            mCastDevice = castDevice;
            mListener = listener;
        }

        public static final class Builder {

            private final CastDevice mCastDevice;
            private final Listener mListener;

            public Builder(CastDevice castDevice, Listener listener) {
                mCastDevice = castDevice;
                mListener = listener;
            }

            /** No Google Play services here to log verbosely. */
            public Builder setVerboseLoggingEnabled(boolean enabled) {
                return this;
            }

            public CastOptions build() {
                return new CastOptions(mCastDevice, mListener);
            }

        }

    }

    public static final class CastApi {

        public static PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, LaunchOptions options) {
            return device(client).launch(client, applicationId, options.mRelaunchIfRunning);
        }

        public static PendingResult<ApplicationConnectionResult> joinApplication(GoogleApiClient client, String applicationId) {
            return device(client).join(client, applicationId);
        }

        /** The app keeps running on the device. */
        public static PendingResult<Status> leaveApplication(GoogleApiClient client) {
            // Only checks the connection and reports success; nothing reaches the device, while
            // the Cast API tells the receiver that this sender is leaving.
            device(client);
            return new PendingResult<Status>(new Status(0));
        }

        public static PendingResult<Status> stopApplication(GoogleApiClient client) {
            device(client).end(client);
            return new PendingResult<Status>(new Status(0));
        }

        public static void requestStatus(GoogleApiClient client) throws IOException {
            device(client);
            // Calls the listener at once on the caller's thread, while the Cast API sends a
            // request to the receiver and reports the answer later.
            client.castOptions.mListener.onApplicationStatusChanged();
        }

        public static void setVolume(GoogleApiClient client, double volume) throws IOException {
            device(client).setVolume(volume);
        }

        public static double getVolume(GoogleApiClient client) {
            return device(client).mVolume;
        }

        public static boolean isMute(GoogleApiClient client) {
            return device(client).mMute;
        }

        /** The running app's id stands for its status text. */
        public static String getApplicationStatus(GoogleApiClient client) {
            return device(client).mRunningApp;
        }

        public static PendingResult<Status> sendMessage(GoogleApiClient client, String namespace, String message) {
            return new PendingResult<Status>(device(client).receive(client, namespace, message));
        }

        public static void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException {
            device(client);
            client.messageCallbacks.put(namespace, callbacks);
        }

        public static void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            client.messageCallbacks.remove(namespace);
        }

        static StandInCastDevice device(GoogleApiClient client) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected");
            }
            return client.castOptions.mCastDevice.mReceiver;
        }

    }

}
