// A stand-in Cast device on this machine's loopback address, in place of real hardware and of the
// Google Play services app between it and the phone. It publishes its route on the MediaRouter, runs
// the receiver apps it has (each with the namespaces it declares; a message on one of them is echoed
// back), and holds its volume, the running app and one media receiver. A test or example can take
// it off the network, drop and restore its connections, and end its app from the device's side.
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandInCastDevice {

    private static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

    private final String mId;
    private final String mFriendlyName;
    private final String mManufacturer;
    final String mModelName;
    final String mIpAddress = InetAddress.getLoopbackAddress().getHostAddress();
    final int mServicePort;
    final List<WebImage> mIcons;
    private final CastDevice mCastDevice = new CastDevice(this);
    private final Map<String, List<String>> mApps = new HashMap<String, List<String>>();
    private final List<GoogleApiClient> mClients = new ArrayList<GoogleApiClient>();
    private MediaRouter mRouter;
    private MediaRouter.RouteInfo mRoute;
    private long mStreamDuration;
    private int mSessions;
    private String mSessionId;

    double mVolume = 0.5;
    boolean mMute;
    String mRunningApp;
    MediaStatus mMediaStatus;

    public StandInCastDevice(String id, String friendlyName, String manufacturer, String modelName, int servicePort, WebImage... icons) {
        mId = id;
        mFriendlyName = friendlyName;
        mManufacturer = manufacturer;
        mModelName = modelName;
        mServicePort = servicePort;
        mIcons = Arrays.asList(icons);
    }

    /** A receiver app that the device can run, with the namespaces it declares. */
    public StandInCastDevice addApp(String appId, String... namespaces) {
        mApps.put(appId, Arrays.asList(namespaces));
        return this;
    }

    /** The duration of any stream it loads, as a real receiver would learn it from the stream. */
    public StandInCastDevice setStreamDuration(long streamDuration) {
        mStreamDuration = streamDuration;
        return this;
    }

    public String getRunningApp() {
        return mRunningApp;
    }

    public void putOnNetwork(Context context) {
        Bundle extras = new Bundle();
        mCastDevice.putInto(extras);
        mRouter = MediaRouter.getInstance(context);
        mRoute = mRouter.addRoute(mId, mFriendlyName, mManufacturer, extras, CATEGORY_CAST);
    }

    public void takeOffNetwork() {
        mRouter.removeRoute(mRoute);
        mRoute = null;
    }

    public void dropConnections() {
        for (GoogleApiClient client : connected()) {
            client.suspend(2);
        }
    }

    /** The hint tells whether the app stopped meanwhile. */
    public void restoreConnections() {
        Bundle hint = new Bundle();
        hint.putBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING", mRunningApp == null);
        for (GoogleApiClient client : new ArrayList<GoogleApiClient>(mClients)) {
            if (!client.isConnected()) {
                client.resume(hint);
            }
        }
    }

    /** Ends the running app from the device's side. */
    public void endApplication() {
        end(null);
    }

    public static boolean connect(GoogleApiClient client) {
        StandInCastDevice device = client.castOptions.mCastDevice.mReceiver;
        return device.mRoute != null && device.mClients.add(client);
    }

    public static void disconnect(GoogleApiClient client) {
        client.castOptions.mCastDevice.mReceiver.mClients.remove(client);
    }

    PendingResult<Cast.ApplicationConnectionResult> launch(GoogleApiClient client, String appId, boolean relaunch) {
        if (!mApps.containsKey(appId)) {
            return appResult(2004, null);
        }
        if (relaunch || !appId.equals(mRunningApp)) {
            mRunningApp = appId;
            mSessionId = "session-" + ++mSessions;
            mMediaStatus = null;
            statusChanged();
        }
        return join(client, appId);
    }

    PendingResult<Cast.ApplicationConnectionResult> join(GoogleApiClient client, String appId) {
        if (!appId.equals(mRunningApp)) {
            return appResult(2005, null);
        }
        client.castOptions.mListener.onApplicationMetadataChanged(new ApplicationMetadata(mApps.get(appId)));
        return appResult(0, mSessionId);
    }

    private PendingResult<Cast.ApplicationConnectionResult> appResult(final int statusCode, final String sessionId) {
        return new PendingResult<Cast.ApplicationConnectionResult>(new Cast.ApplicationConnectionResult() {
            @Override
            public Status getStatus() {
                return new Status(statusCode);
            }

            @Override
            public String getSessionId() {
                return sessionId;
            }
        });
    }

    /** The app ends: its senders but the one that stopped it are disconnected from it. */
    void end(GoogleApiClient sender) {
        mRunningApp = null;
        mSessionId = null;
        mMediaStatus = null;
        for (GoogleApiClient client : connected()) {
            if (client != sender) {
                client.castOptions.mListener.onApplicationDisconnected(0);
            }
        }
        statusChanged();
    }

    private void statusChanged() {
        for (GoogleApiClient client : connected()) {
            client.castOptions.mListener.onApplicationStatusChanged();
        }
    }

    void setVolume(double volume) {
        if (volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Volume out of range: " + volume);
        }
        mVolume = volume;
        for (GoogleApiClient client : connected()) {
            client.castOptions.mListener.onVolumeChanged();
        }
    }

    /** The running app echoes a message on a namespace it declares. */
    Status receive(GoogleApiClient sender, String namespace, String message) {
        List<String> namespaces = mApps.get(mRunningApp);
        if (namespaces == null || !namespaces.contains(namespace)) {
            return new Status(2001);
        }
        send(sender, namespace, message);
        return new Status(0);
    }

    /** The media receiver takes the media in this state, and tells every sender; IDLE unloads it. */
    PendingResult<RemoteMediaPlayer.MediaChannelResult> media(MediaInfo mediaInfo, int playerState, long position) {
        final Status status = new Status(mediaInfo == null ? 2100 : 0);
        if (mediaInfo != null) {
            mediaInfo.mStreamDuration = mStreamDuration;
            mMediaStatus = playerState == MediaStatus.PLAYER_STATE_IDLE
                ? new MediaStatus(null, playerState, MediaStatus.IDLE_REASON_CANCELLED, 0)
                : new MediaStatus(mediaInfo, playerState, MediaStatus.IDLE_REASON_NONE, position);
            for (GoogleApiClient client : connected()) {
                send(client, RemoteMediaPlayer.NAMESPACE, "MEDIA_STATUS");
            }
        }
        return new PendingResult<RemoteMediaPlayer.MediaChannelResult>(new RemoteMediaPlayer.MediaChannelResult() {
            @Override
            public Status getStatus() {
                return status;
            }
        });
    }

    private void send(GoogleApiClient client, String namespace, String message) {
        Cast.MessageReceivedCallback callback = client.messageCallbacks.get(namespace);
        if (callback != null) {
            callback.onMessageReceived(mCastDevice, namespace, message);
        }
    }

    private List<GoogleApiClient> connected() {
        List<GoogleApiClient> connected = new ArrayList<GoogleApiClient>();
        for (GoogleApiClient client : mClients) {
            if (client.isConnected()) {
                connected.add(client);
            }
        }
        return connected;
    }

}
