/*
 * Connects an app to Cast receivers through the support MediaRouter and the Google Play services
 * Cast API, and reports events back through an AirCastListener. Scanning registers a route
 * callback that publishes matching routes as JSON. Selecting a route by ID makes that callback
 * build a GoogleApiClient for the chosen device. Once the client connects, it launches the
 * receiver app for the configured app ID, or rejoins it after a suspended connection. A successful
 * launch creates the media player wrapper that all playback calls forward to, and teardown
 * disposes message channels, the player and the client together.
 */
package com.alvilin.ane.aircast;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.ApplicationMetadata;
import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCastRouter {

    private static final String TAG = "AirCastRouter";

    private String mAppId;

    private Context mContext;
    private AirCastListener mListener;
    private CastDevice mSelectedDevice;
    /**
     * Guards against registering the route callback twice. It is a boxed Boolean, but it starts at
     * false, so unboxing it in the if checks never meets null.
     */
    private Boolean mIsScanning = false;
    /**
     * Set to true only by a successful launch or join result, and cleared by a successful leave or
     * stop or by teardown. isConnected reports it, so it tracks the receiver app, not the API
     * client.
     */
    private boolean mApplicationStarted;

    private GoogleApiClient mApiClient;
    private Cast.Listener mCastListener;
    private ConnectionCallbacks mConnectionCallbacks;
    private ConnectionFailedListener mConnectionFailedListener;
    /**
     * Set when the connection is suspended, so that the next onConnected rejoins the running app
     * instead of launching it again.
     */
    private boolean mWaitingForReconnect;

    private MediaRouter mMediaRouter;
    private MediaRouteSelector mMediaRouteSelector;
    /**
     * The same callback serves discovery and selection. Added and removed routes republish the
     * device list, while selected and unselected routes start and stop the Cast connection.
     */
    private MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteAdded(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteAdded(router, info);
            onDeviceListChanged();
        }

        @Override
        public void onRouteRemoved(MediaRouter router, MediaRouter.RouteInfo info) {
            super.onRouteRemoved(router, info);
            onDeviceListChanged();
        }

        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo info) {
            // isDefaultRoute checks the router's currently selected route, not the info argument.
            // Selecting the default route only forgets the device, and no receiver is launched.
            if (!isDefaultRoute()) {
                mSelectedDevice = getDevice(info);
                launchReceiver();
            } else {
                mSelectedDevice = null;
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo info) {
            // When the route being left is not the default route, teardown runs silently and the
            // listener's disconnect event is skipped. Leaving the default route passes silent as
            // false.
            teardown(!info.isDefault());
        }
    };

    /**
     * Holds at most one channel per namespace, because createChannel skips keys already present.
     * Teardown empties it.
     */
    private Map<String, AirCastChannel> mChannels;

    public AirCastRouter(Context context, AirCastListener listener, String appId) {
        AirCastLog.d(TAG, "AirCastRouter using app ID " + appId);

        mContext = context;
        mListener = listener;
        mAppId = appId;

        mChannels = new HashMap<String, AirCastChannel>();
        mMediaRouter = MediaRouter.getInstance(context);

        // Only routes in the Cast control category pass this selector. It filters both the scan
        // callback and the list built in onDeviceListChanged.
        mMediaRouteSelector = new MediaRouteSelector.Builder()
            .addControlCategory("com.google.android.gms.cast.CATEGORY_CAST")
        .build();
    }

    // Select route

    public boolean selectRoute(String deviceId) {
        List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
        int count = routes.size();

        // The loop starts at index 1, so the route at index 0 is never matched. With zero or one
        // route, the code falls straight through to the warning and returns false.
        if (count > 1) {
            for (int i = 1; i < count; i++) {
                MediaRouter.RouteInfo route = routes.get(i);

                if (route.getId().equals(deviceId)) {
                    try {
                        // Selecting an already selected route would change nothing, so the default
                        // route is selected first. That unselects the cast route, which runs a
                        // silent teardown, and the reselection then launches the receiver afresh.
                        if (route.isSelected()) {
                            mMediaRouter.selectRoute(mMediaRouter.getDefaultRoute());
                        }
                        mMediaRouter.selectRoute(route);
                        return true;
                    } catch (Exception e) {
                        AirCastLog.e(TAG, "Route selection error: " + e.getMessage());
                        return false;
                    }
                }
            }
        }

        AirCastLog.w(TAG, "Route does not exist!");
        return false;
    }

    // Scanning

    public void startScan() {
        if (!mIsScanning) {
            try {
                // The active scan flag asks the router to discover devices actively. mIsScanning
                // is set only after addCallback returns, so a thrown exception leaves scanning off
                // and allows a retry.
                mMediaRouter.addCallback(mMediaRouteSelector, mMediaRouterCallback, MediaRouter.CALLBACK_FLAG_PERFORM_ACTIVE_SCAN);
                mIsScanning = true;
                AirCastLog.d(TAG, "Started scanning...");
                // Publishes the routes the router already knows, because the callback only reports
                // later additions and removals.
                onDeviceListChanged();
            } catch (Exception e) {
                AirCastLog.e(TAG, "startScan error: " + e.getMessage());
            }
        }
    }

    public void stopScan() {
        if (mIsScanning) {
            // Removing the callback also stops the selection events it handles. After stopScan,
            // selectRoute still changes the router's route, but no receiver is launched or torn
            // down.
            mMediaRouter.removeCallback(mMediaRouterCallback);
            mIsScanning = false;

            AirCastLog.d(TAG, "Stopped scanning");
        }
    }

    /**
     * Builds a fresh snapshot with getMediaStatus on every call rather than caching one.
     */
    public void onMediaStatusChanged() {
        mListener.onAirCastMediaStatusChanged(getMediaStatus());
    }

    // Devices

    private void onDeviceListChanged() {
        List<MediaRouter.RouteInfo> routes = mMediaRouter.getRoutes();
        JSONArray devices = new JSONArray();
        int count = routes.size();

        // Unlike selectRoute, this loop starts at index 0 and relies on the selector match to drop
        // routes that are not Cast routes.
        for (int i = 0; i < count; i++) {
            MediaRouter.RouteInfo route = routes.get(i);
            if (route.matchesSelector(mMediaRouteSelector)) {
                devices.put(toJson(route));
            }
        }

        mListener.onAirCastDeviceListChanged(devices);
    }

    /**
     * The three route keys are always attempted. The device keys and icons are added only when the
     * route's extras yield a CastDevice. A JSONException stops the filling, and the partly filled
     * object is still returned.
     */
    protected JSONObject toJson(MediaRouter.RouteInfo route) {
        JSONObject json = new JSONObject();

        try {
            json.put("deviceID", route.getId());
            json.put("friendlyName", route.getName());
            json.put("manufacturer", route.getDescription());

            CastDevice device = getDevice(route);

            if (device != null) {
                json.put("modelName", device.getModelName());
                json.put("ipAddress", device.getIpAddress());
                json.put("servicePort", device.getServicePort());

                JSONArray icons = new JSONArray();
                List<WebImage> webIcons = device.getIcons();
                // Each icon becomes an object with width, height and url. A device with no icons
                // still gets an empty icons array.
                int webIconCount = webIcons.size();

                for (int j = 0; j < webIconCount; j++) {
                    JSONObject iconData = new JSONObject();
                    WebImage icon = webIcons.get(j);

                    iconData.put("width", icon.getWidth());
                    iconData.put("height", icon.getHeight());
                    iconData.put("url", icon.getUrl());
                    icons.put(iconData);
                }

                json.put("icons", icons);
            }
        } catch (JSONException e) {
            AirCastLog.d(TAG, "getRoute error: " + e.getMessage());
        }

        return json;
    }

    // Media status

    public JSONObject getMediaStatus() {
        JSONObject json = new JSONObject();
        JSONObject mediaStatus = new JSONObject();

        try {
            // Without a player, the status starts as an empty object. Either way, the volume and
            // mute state read from the Cast API are then added to it.
            if (hasMediaPlayer()) {
                mediaStatus = mMediaPlayer.getMediaStatus();
            }

            mediaStatus.put("volume", Cast.CastApi.getVolume(mApiClient));
            mediaStatus.put("isMuted", Cast.CastApi.isMute(mApiClient));

            // Returns an object of the form {status: app status text, mediaStatus: {...}}, which
            // is the same shape the listener receives from onMediaStatusChanged.
            json.put("status", Cast.CastApi.getApplicationStatus(mApiClient));
            json.put("mediaStatus", mediaStatus);
        } catch(JSONException e) {
            AirCastLog.e(TAG, "Unable to get media status", e);
        }

        return json;
    }

    // Handlers

    public void requestStatus() {
        try {
            // Asks the receiver to send a fresh status. The reply arrives asynchronously through
            // the Cast.Listener callbacks, not as a return value.
            Cast.CastApi.requestStatus(mApiClient);
        } catch(IOException e) {
            AirCastLog.e(TAG, "requestStatus: " + e.getMessage());
        }
    }

    private CastDevice getDevice(MediaRouter.RouteInfo route) {
        // Yields null when the extras hold no Cast device, and toJson checks for that case.
        return CastDevice.getFromBundle(route.getExtras());
    }

    private Boolean isApiClientConnected() {
        // Requires both that a client exists and that it is connected. Teardown sets the client to
        // null, so this returns false afterwards.
        return mApiClient != null && mApiClient.isConnected();
    }

    public Boolean isConnected() {
        return mApplicationStarted;
    }

    // Launch the receiver
    private void launchReceiver() {
        AirCastLog.d(TAG, "Launching receiver...");

        try {
            // An app disconnect tears down with the listener notified. New metadata registers a
            // channel for each namespace the receiver supports. Status and volume changes push
            // media status, but only while the client is connected.
            mCastListener = new Cast.Listener() {
                @Override
                public void onApplicationDisconnected(int errorCode) {
                    AirCastLog.d(TAG, "onApplicationDisconnected(" + errorCode + ")");
                    teardown();
                }

                @Override
                public void onApplicationMetadataChanged(ApplicationMetadata metadata) {
                    AirCastLog.d(TAG, "onApplicationMetadataChanged()");

                    if (metadata != null) {
                        List<String> namespaces = metadata.getSupportedNamespaces();

                        for (int i = 0, l = namespaces.size(); i < l; i++) {
                            String namespace = namespaces.get(i);
                            createChannel(namespace);
                        }
                    }
                }

                @Override
                public void onApplicationStatusChanged() {
                    if (isApiClientConnected()) {
                        AirCastLog.d(TAG, "onApplicationStatusChanged() " + Cast.CastApi.getApplicationStatus(mApiClient));
                        onMediaStatusChanged();
                    }
                }

                @Override
                public void onVolumeChanged() {
                    if (isApiClientConnected()) {
                        AirCastLog.d(TAG, "onVolumeChanged() " + Cast.CastApi.getVolume(mApiClient));
                        onMediaStatusChanged();
                    }
                }
            };

            mConnectionCallbacks = new ConnectionCallbacks();
            mConnectionFailedListener = new ConnectionFailedListener();
            // Binds the client to the device that onRouteSelected stored just before calling here.
            // Verbose Cast logging follows AirCastLog.enabled.
            Cast.CastOptions.Builder apiOptionsBuilder = new Cast.CastOptions.Builder(mSelectedDevice, mCastListener);
            apiOptionsBuilder.setVerboseLoggingEnabled(AirCastLog.enabled);

            mApiClient = new GoogleApiClient.Builder(mContext)
                .addApi(Cast.API, apiOptionsBuilder.build())
                .addConnectionCallbacks(mConnectionCallbacks)
                .addOnConnectionFailedListener(mConnectionFailedListener)
                .build();

            // connect returns immediately. The outcome arrives in ConnectionCallbacks.onConnected,
            // which launches the app, or in ConnectionFailedListener, which tears down.
            mApiClient.connect();
        } catch (Exception e) {
            AirCastLog.e(TAG, "launchReceiver failed: " + e.getMessage());
        }
    }

    private void launchApplication() {
        // Skips the launch if teardown already dropped the client or if the user switched back to
        // the default route before the connection completed.
        if (mApiClient == null || isDefaultRoute()) {
            return;
        }

        AirCastLog.d(TAG, "launchApplication()");

        LaunchOptions launchOptions = new LaunchOptions();
        // With relaunch disabled, an instance of the app that is already running on the receiver
        // is reused rather than restarted.
        launchOptions.setRelaunchIfRunning(false);

        Cast.CastApi
            .launchApplication(mApiClient, mAppId, launchOptions)
            .setResultCallback(new ApplicationConnectionResultCallback());
    }

    private void joinApplication() {
        if (mApiClient == null) {
            return;
        }

        AirCastLog.d(TAG, "joinApplication()");

        // Shares its result callback with launchApplication, so a successful rejoin also creates a
        // new media player for the returned session ID.
        Cast.CastApi
            .joinApplication(mApiClient, mAppId)
            .setResultCallback(new ApplicationConnectionResultCallback());
    }

    public void leaveApplication() {
        if (!isApiClientConnected()) {
            return;
        }

        AirCastLog.d(TAG, "leaveApplication()");

        // Leaving drops this sender's connection to the receiver app without stopping it. On
        // success, only the started flag and the player attachment are reset, and the client and
        // channels stay in place.
        Cast.CastApi.leaveApplication(mApiClient).setResultCallback(
            new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {
                    if (result.isSuccess()) {
                        mApplicationStarted = false;

                        if (hasMediaPlayer()) {
                            mMediaPlayer.detachMediaPlayer();
                        }
                    } else {
                        AirCastLog.e(TAG, "leave application failed");
                    }
                }
            }
        );
    }

    public void stopApplication() {
        if (!isApiClientConnected()) {
            return;
        }

        AirCastLog.d(TAG, "stopApplication()");

        // Unlike leaveApplication, this stops the receiver app itself. The local cleanup on
        // success is the same.
        Cast.CastApi.stopApplication(mApiClient).setResultCallback(
            new ResultCallback<Status>() {
                @Override
                public void onResult(Status result) {
                    if (result.isSuccess()) {
                        mApplicationStarted = false;

                        if (hasMediaPlayer()) {
                            mMediaPlayer.detachMediaPlayer();
                        }
                    } else {
                        AirCastLog.e(TAG, "stop application failed");
                    }
                }
            }
        );
    }

    private void teardown() {
        teardown(false);
    }

    /**
     * Channels are disposed first because dispose reads mApiClient, which is set to null further
     * down. The listener is told about the disconnect only when the call is not silent and a route
     * other than the default is still selected.
     */
    private void teardown(Boolean silent) {
        if (mChannels.size() > 0) {
            for (Map.Entry<String, AirCastChannel> kv : mChannels.entrySet()) {
                kv.getValue().dispose();
            }
            mChannels.clear();
        }

        if (mMediaPlayer != null) {
            mMediaPlayer.detachMediaPlayer();
            mMediaPlayer = null;
        }

        if (mApiClient != null) {
            mApplicationStarted = false;

            if (mApiClient.isConnected()) {
                mApiClient.disconnect();
            }
            mApiClient = null;
        }

        mSelectedDevice = null;
        mWaitingForReconnect = false;

        if (!isDefaultRoute() && !silent) {
            mListener.onAirCastDeviceDisconnected();
        }
    }

    // Send message easy style

    public void sendMessage(String protocol, String message) {
        // Sends nothing when the client is not connected. A failed send is only logged, and the
        // caller is not told.
        if (isApiClientConnected()) {
            try {
                Cast.CastApi.sendMessage(mApiClient, protocol, message)
                    .setResultCallback(new ResultCallback<Status>() {
                        @Override
                        public void onResult(Status result) {
                            if (!result.isSuccess()) {
                                AirCastLog.e(TAG, "Unable to send message");
                            }
                        }
                    }
                );
            } catch (Exception e) {
                AirCastLog.e(TAG, "Exception while sending message" + e.getMessage());
            }

            // Registers a channel for the protocol after the first send, so replies on that
            // namespace reach the listener. Later sends find the key already present and add
            // nothing.
            createChannel(protocol);
        }
    }

    // Channels

    public void createChannel(String namespace) {
        // Does nothing without a client. A repeated namespace keeps the existing channel, so the
        // receiver is never registered twice.
        if (mApiClient != null) {
            if (!mChannels.containsKey(namespace)) {
                mChannels.put(namespace, new AirCastChannel(namespace));
            }
        }
    }

    /**
     * Registers itself as the receiver for its namespace as soon as it is constructed. If
     * registration throws, the error is logged and the channel is still stored in the map.
     */
    class AirCastChannel implements Cast.MessageReceivedCallback {

        private String mNamespace;

        public AirCastChannel(String namespace) {
            mNamespace = namespace;

            try {
                Cast.CastApi.setMessageReceivedCallbacks(
                    mApiClient,
                    mNamespace,
                    this
                );
            } catch (IOException e) {
                AirCastLog.e(TAG, "Unable to create channel for " + namespace, e);
            } catch (IllegalArgumentException e) {
                AirCastLog.e(TAG, "Unable to create channel for " + namespace, e);
            } catch (IllegalStateException e) {
                AirCastLog.e(TAG, "Unable to create channel for " + namespace, e);
            }
        }

        public String getNamespace() {
            return mNamespace;
        }

        public void dispose() {
            try {
                // Uses whatever client the router holds at the moment of the call, which is why
                // teardown calls this before setting mApiClient to null.
                Cast.CastApi.removeMessageReceivedCallbacks(mApiClient, mNamespace);
            } catch (IOException e) {
                AirCastLog.e(TAG, "Unable to dispose of channel for " + mNamespace, e);
            } catch (IllegalArgumentException e) {
                AirCastLog.e(TAG, "Unable to dispose of channel for " + mNamespace, e);
            }
        }

        @Override
        public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
            AirCastLog.d(TAG, "onMessageReceived: " + message);

            // Wraps the namespace and the raw message string, for example {protocol: namespace,
            // event: message}, without parsing the message as JSON.
            JSONObject result = new JSONObject();

            try {
                result.put("protocol", namespace);
                result.put("event", message);
            } catch (JSONException e) {
                AirCastLog.e(TAG, "onMessageReceived parse error", e);
            }

            mListener.onAirCastMessageReceived(result);
        }

    }

    // Callbacks

    private final class ApplicationConnectionResultCallback implements ResultCallback<Cast.ApplicationConnectionResult> {

        @Override
        public void onResult(Cast.ApplicationConnectionResult result) {
            Status status = result.getStatus();

            // On success, the player is bound to the session ID and the listener receives the JSON
            // for the route that is currently selected. On failure, a full non-silent teardown
            // follows.
            if (status.isSuccess()) {
                mApplicationStarted = true;
                mMediaPlayer = new AirCastMediaPlayer(mApiClient, AirCastRouter.this, result.getSessionId());
                mListener.onAirCastDeviceConnected(AirCastRouter.this.toJson(mMediaRouter.getSelectedRoute()));
            } else {
                AirCastLog.e(TAG, "Couldn't launch application");
                teardown();
            }
        }

    }

    private class ConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {

        @Override
        public void onConnected(Bundle bundle) {
            AirCastLog.d(TAG, "onConnected");

            // Ignores connections that complete after teardown has already set the client to null.
            if (mApiClient == null) {
                return;
            }

            try {
                if (mWaitingForReconnect) {
                    mWaitingForReconnect = false;

                    // Check if the receiver app is still running
                    if (bundle != null && bundle.getBoolean("com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING")) {
                        AirCastLog.d(TAG, "App is no longer running");
                        teardown();
                    } else {
                        joinApplication();

                        // Reattaches the player that onConnectionSuspended detached, keeping the
                        // existing player object.
                        if (mMediaPlayer != null) {
                            mMediaPlayer.attachMediaPlayer();
                        }
                    }
                } else {
                    launchApplication();
                }
            } catch (Exception e) {
                AirCastLog.e(TAG, "Failed to launch application" + e.getMessage());
            }
        }

        @Override
        public void onConnectionSuspended(int cause) {
            AirCastLog.d(TAG, "onConnectionSuspended");
            // Marks the client for a rejoin on the next onConnected. The player stays detached
            // until then.
            mWaitingForReconnect = true;

            if (mMediaPlayer != null) {
                mMediaPlayer.detachMediaPlayer();
            }
        }

    }

    private class ConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {

        @Override
        public void onConnectionFailed(ConnectionResult result) {
            AirCastLog.e(TAG, "onConnectionFailed ");
            // A failed connection releases everything and notifies the listener if a route other
            // than the default is still selected.
            teardown();
        }

    }

    // Media

    private AirCastMediaPlayer mMediaPlayer;

    /**
     * Like the other playback methods below, this does nothing until a launch or join has created
     * the player. The wrapper receives the arguments in a different order, with image before title
     * and type after subtitle.
     */
    public void load(String url, String type, String title, String subtitle, String image, Long startTime, Boolean autoPlay) {
        AirCastLog.d(TAG, "load(...)");

        if (hasMediaPlayer()) {
            mMediaPlayer.load(url, image, title, subtitle, type, startTime, autoPlay);
        }
    }

    /**
     * Pause the current media
     */
    public void pause() {
        AirCastLog.d(TAG, "pause()");

        if (hasMediaPlayer()) {
            mMediaPlayer.pause();
        }
    }

    /**
     * Stop playback
     */
    public void stop() {
        AirCastLog.d(TAG, "stop()");

        if (hasMediaPlayer()) {
            mMediaPlayer.stop();
        }
    }

    /**
     * Resume a paused media
     */
    public void play() {
        AirCastLog.d(TAG, "play()");

        if (hasMediaPlayer()) {
            mMediaPlayer.play();
        }
    }

    /**
     * Seek to the defined time position
     * @param time Time position to seek to
     */
    public void seek(long time) {
        AirCastLog.d(TAG, "seek(" + time + ")");

        if (hasMediaPlayer()) {
            mMediaPlayer.seek(time);
        }
    }

    /**
     * Set the global volume level
     * @param volume Volume level to set
     */
    public void setVolume(double volume) {
        AirCastLog.d(TAG, "setVolume(" + volume + ")");

        if (hasMediaPlayer()) {
            // The volume goes through the player wrapper, so it is ignored when no player exists.
            mMediaPlayer.setVolume(volume);
        }
    }

    /**
     * Check if a media is currently playing
     * @return true if playing, false otherwise
     */
    public Boolean isPlaying() {
        AirCastLog.d(TAG, "isPlaying()");

        // Reports false when no player exists, rather than asking the receiver.
        if (hasMediaPlayer()) {
            return mMediaPlayer.isPlaying();
        } else {
            return false;
        }
    }

    /**
     * Check if the media player has been created
     * @return  true if exists, false otherwise
     */
    private boolean hasMediaPlayer() {
        return mMediaPlayer != null;
    }

    /**
     * Check if the current route is set to default
     * @return  true if default, false otherwise
     */
    private boolean isDefaultRoute() {
        // Returns true before any Cast route is selected and again after the router falls back to
        // the default route.
        return mMediaRouter.getDefaultRoute().equals(mMediaRouter.getSelectedRoute());
    }

}
