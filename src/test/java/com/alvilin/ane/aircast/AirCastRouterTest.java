/*
 * Drives AirCastRouter as a caller would against a StandInCastDevice, recording every listener
 * event in lists and a counter that the assertions then read by position. JUnit builds a fresh
 * instance for each test, so setUp always starts from one device with one app and namespace and a
 * 120000 ms stream, published before the router is built. Assertions run straight after each call,
 * so the tests rely on every event reaching the listener during the call that caused it. mOnStatus
 * lets a test call the router from inside a status event, to check re-entry while a launch is
 * still running.
 */
package com.alvilin.ane.aircast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.support.v7.media.MediaRouter;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.StandInCastDevice;
import com.google.android.gms.common.images.WebImage;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Each job through AirCastRouter, as a caller drives it, on the stand-in Cast device. */
@RunWith(RobolectricTestRunner.class)
public class AirCastRouterTest {

    private static final String APP_ID = "APP";
    private static final String NAMESPACE = "urn:x-cast:com.alvilin.test";
    /**
     * Compared with the playerState member of the status JSON.
     */
    private static final int PLAYING = MediaStatus.PLAYER_STATE_PLAYING;
    private static final int PAUSED = MediaStatus.PLAYER_STATE_PAUSED;
    private static final int IDLE = MediaStatus.PLAYER_STATE_IDLE;

    /**
     * Each list grows by one per event, in order, so index 0 is the first event since setUp; lists
     * are never cleared within a test.
     */
    private final List<JSONArray> mDeviceLists = new ArrayList<JSONArray>();
    private final List<JSONObject> mConnected = new ArrayList<JSONObject>();
    private final List<JSONObject> mStatuses = new ArrayList<JSONObject>();
    private final List<JSONObject> mMessages = new ArrayList<JSONObject>();
    /**
     * Tests assert exact counts, e.g. 0 after a silent teardown and 1 after a failed launch.
     */
    private int mDisconnects;
    /** Run once on the next status event, as a caller that acts on it would. */
    private Runnable mOnStatus;

    private final AirCastListener mListener = new AirCastListener() {
        public void onAirCastDeviceListChanged(JSONArray devices) {
            mDeviceLists.add(devices);
        }

        public void onAirCastDeviceConnected(JSONObject device) {
            mConnected.add(device);
        }

        public void onAirCastDeviceDisconnected() {
            mDisconnects++;
        }

        public void onAirCastMediaStatusChanged(JSONObject status) {
            mStatuses.add(status);
            // Read and cleared before running, so the runnable fires only once even if it causes
            // another status event re-entrantly.
            Runnable onStatus = mOnStatus;
            mOnStatus = null;
            if (onStatus != null) {
                onStatus.run();
            }
        }

        public void onAirCastMessageReceived(JSONObject message) {
            mMessages.add(message);
        }
    };

    private Context mContext;
    private StandInCastDevice mDevice;
    private AirCastRouter mRouter;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        // The 120000 ms duration is the upper bound that seekIsClampedToTheStream expects.
        mDevice = device("device-1", "Living Room").addApp(APP_ID, NAMESPACE).setStreamDuration(120000);
        // Published before the router exists, so startScan must still report the device already on
        // the network.
        mDevice.putOnNetwork(mContext);
        // failedLaunchReportsDisconnect replaces this router with one whose app id the device
        // lacks.
        mRouter = new AirCastRouter(mContext, mListener, APP_ID);
    }

    /**
     * The 48 by 32 icon lets width and height be told apart in the JSON assertions.
     */
    private StandInCastDevice device(String id, String name) {
        return new StandInCastDevice(id, name, "Maker", "Model X", 8009,
            new WebImage(Uri.parse("http://example.test/icon.png"), 48, 32));
    }

    private void connect() {
        mRouter.startScan();
        // Asserting true here makes every test that calls connect fail early if the route was not
        // found or the connection attempt was refused.
        assertTrue(mRouter.selectRoute("device-1"));
    }

    /**
     * The .mp4 URL lets an empty type be filled from the extension (video/mp4); playback always
     * starts at position 0.
     */
    private void load(String type, boolean autoPlay) {
        mRouter.load("http://example.test/a.mp4", type, "Title", "Sub", "http://example.test/a.png", 0L, autoPlay);
    }

    private JSONObject lastMediaStatus() throws JSONException {
        // Throws IndexOutOfBoundsException if no status event has been recorded yet.
        return mStatuses.get(mStatuses.size() - 1).getJSONObject("mediaStatus");
    }

    @Test
    public void scanPublishesCastDevicesUntilStopped() throws Exception {
        mRouter.startScan();
        // The first list comes from startScan itself, not from a later change on the network.
        JSONArray devices = mDeviceLists.get(0);
        assertEquals(1, devices.length());
        JSONObject device = devices.getJSONObject(0);
        assertEquals("device-1", device.getString("deviceID"));
        assertEquals("Living Room", device.getString("friendlyName"));
        assertEquals("Maker", device.getString("manufacturer"));
        assertEquals("Model X", device.getString("modelName"));
        // The device reports the loopback address, and the router passes it through as ipAddress.
        assertEquals(InetAddress.getLoopbackAddress().getHostAddress(), device.getString("ipAddress"));
        assertEquals(8009, device.getInt("servicePort"));
        JSONObject icon = device.getJSONArray("icons").getJSONObject(0);
        assertEquals("http://example.test/icon.png", icon.getString("url"));
        assertEquals(48, icon.getInt("width"));
        assertEquals(32, icon.getInt("height"));

        StandInCastDevice kitchen = device("device-2", "Kitchen");
        kitchen.putOnNetwork(mContext);
        // Each change sends the whole list, not just the difference, so the new device gives a
        // list of 2.
        assertEquals(2, mDeviceLists.get(1).length());
        mDevice.takeOffNetwork();
        // After the first device leaves, the next list holds only device-2.
        assertEquals("device-2", mDeviceLists.get(2).getJSONObject(0).getString("deviceID"));
        assertEquals(1, mDeviceLists.get(2).length());

        mRouter.stopScan();
        // With the scan stopped, the device's return sends no new list, so the count stays at 3.
        mDevice.putOnNetwork(mContext);
        assertEquals(3, mDeviceLists.size());
    }

    @Test
    public void selectRouteConnectsLaunchesAndReportsTheDevice() throws Exception {
        assertFalse(mRouter.isConnected());
        connect();
        assertTrue(mRouter.isConnected());
        // The launch really starts APP on the device, not only in the router's own state.
        assertEquals(APP_ID, mDevice.getRunningApp());
        assertEquals("device-1", mConnected.get(0).getString("deviceID"));
        assertEquals("Model X", mConnected.get(0).getString("modelName"));

        // An unknown id and the phone's own default route both give false, since neither is a Cast
        // device the scan has found.
        assertFalse(mRouter.selectRoute("no-such-device"));
        assertFalse(mRouter.selectRoute(MediaRouter.getInstance(mContext).getDefaultRoute().getId()));

        // Selecting the selected device again launches afresh, without a disconnect event.
        assertTrue(mRouter.selectRoute("device-1"));
        assertEquals(2, mConnected.size());
        assertEquals(0, mDisconnects);
        assertTrue(mRouter.isConnected());
    }

    @Test
    public void failedLaunchReportsDisconnect() {
        // The device has no app with this id, so the launch fails once the connection succeeds.
        mRouter = new AirCastRouter(mContext, mListener, "NOT_ON_DEVICE");
        connect();
        // A failed launch shows up as exactly one disconnect and no connected event.
        assertEquals(1, mDisconnects);
        assertTrue(mConnected.isEmpty());
        assertFalse(mRouter.isConnected());
    }

    @Test
    public void loadHandsTypeImageAndAutoPlayOn() throws Exception {
        connect();
        // autoPlay false leaves the player PAUSED, and the empty type becomes video/mp4 from the
        // URL.
        load("", false);
        JSONObject status = lastMediaStatus();
        assertEquals(PAUSED, status.getInt("playerState"));
        JSONObject info = status.getJSONObject("mediaInformation");
        assertEquals("http://example.test/a.mp4", info.getString("contentId"));
        assertEquals("video/mp4", info.getString("contentType"));
        assertEquals("http://example.test/a.png", info.getJSONObject("metadata").getJSONArray("images").getJSONObject(0).getString("url"));
        assertEquals("Title", info.getJSONObject("metadata").getJSONObject("fields").getString("title"));
        assertEquals("Sub", info.getJSONObject("metadata").getJSONObject("fields").getString("subtitle"));
        assertFalse(mRouter.isPlaying());

        // An explicit type is kept as given, and the 5000 ms start becomes the reported
        // streamPosition.
        mRouter.load("http://example.test/b.mp4", "video/webm", "Title", "Sub", "http://example.test/b.png", 5000L, true);
        status = lastMediaStatus();
        assertEquals(PLAYING, status.getInt("playerState"));
        assertEquals(5000, status.getLong("streamPosition"));
        assertEquals("video/webm", status.getJSONObject("mediaInformation").getString("contentType"));
        assertTrue(mRouter.isPlaying());
    }

    @Test
    public void playPauseAndStopFollowTheDevice() throws Exception {
        connect();
        load("", true);
        // Each control call produces a status event, and isPlaying follows the playerState it
        // reports.
        mRouter.pause();
        assertEquals(PAUSED, lastMediaStatus().getInt("playerState"));
        assertFalse(mRouter.isPlaying());
        mRouter.play();
        assertEquals(PLAYING, lastMediaStatus().getInt("playerState"));
        assertTrue(mRouter.isPlaying());
        mRouter.stop();
        assertEquals(IDLE, lastMediaStatus().getInt("playerState"));
        assertFalse(mRouter.isPlaying());
    }

    @Test
    public void seekIsClampedToTheStream() throws Exception {
        connect();
        load("", true);
        mRouter.seek(30000);
        assertEquals(30000, lastMediaStatus().getLong("streamPosition"));
        // Positions are kept within 0 to 120000: -500 is reported as 0, and 150000 as the stream's
        // 120000 duration.
        mRouter.seek(-500);
        assertEquals(0, lastMediaStatus().getLong("streamPosition"));
        mRouter.seek(150000);
        assertEquals(120000, lastMediaStatus().getLong("streamPosition"));
        assertEquals(120000, lastMediaStatus().getLong("duration"));
    }

    @Test
    public void setVolumeChangesTheDevicesVolume() throws Exception {
        connect();
        // Changing the volume sends a status event even with no media loaded.
        mRouter.setVolume(0.25);
        assertEquals(0.25, lastMediaStatus().getDouble("volume"), 0);
        assertFalse(lastMediaStatus().getBoolean("isMuted"));
    }

    @Test
    public void statusIsReadAndRequested() throws Exception {
        connect();
        load("", true);
        // getMediaStatus returns the same shape as the events, with status set to the running
        // app's id.
        JSONObject status = mRouter.getMediaStatus();
        assertEquals(APP_ID, status.getString("status"));
        assertEquals(PLAYING, status.getJSONObject("mediaStatus").getInt("playerState"));
        // 0.5 is the device's volume, since this test never sets it.
        assertEquals(0.5, status.getJSONObject("mediaStatus").getDouble("volume"), 0);

        int events = mStatuses.size();
        // requestStatus adds exactly one status event, in the same shape.
        mRouter.requestStatus();
        assertEquals(events + 1, mStatuses.size());
        assertEquals(APP_ID, mStatuses.get(events).getString("status"));
    }

    @Test
    public void messagesReachTheAppAndItsAnswerComesBack() throws Exception {
        connect();
        // A message on the declared namespace comes back as a protocol and event pair, with the
        // text unchanged.
        mRouter.sendMessage(NAMESPACE, "{\"hello\":1}");
        assertEquals(1, mMessages.size());
        assertEquals(NAMESPACE, mMessages.get(0).getString("protocol"));
        assertEquals("{\"hello\":1}", mMessages.get(0).getString("event"));

        // A message on a namespace the app does not declare gets no answer and raises no error.
        mRouter.sendMessage("urn:x-cast:not.declared", "lost");
        assertEquals(1, mMessages.size());
    }

    @Test
    public void leaveKeepsTheAppStopEndsItAndAnEndFromTheDeviceDisconnects() throws Exception {
        connect();
        load("", true);
        // Leaving keeps the app running on the device but drops the router's connection and
        // playing state.
        mRouter.leaveApplication();
        assertEquals(APP_ID, mDevice.getRunningApp());
        assertFalse(mRouter.isPlaying());
        assertFalse(mRouter.isConnected());

        // Stopping after a leave still ends the app on the device; its last status has no status
        // member, and it sends no disconnect event.
        mRouter.stopApplication();
        assertEquals(null, mDevice.getRunningApp());
        assertFalse(mStatuses.get(mStatuses.size() - 1).has("status"));
        assertEquals(0, mDisconnects);

        assertTrue(mRouter.selectRoute("device-1"));
        // An end started by the device, not the caller, is reported as one disconnect.
        mDevice.endApplication();
        assertEquals(1, mDisconnects);
        assertFalse(mRouter.isConnected());
    }

    @Test
    public void stopAndLeaveEndTheSessionEvenWhileTheLaunchIsUnderWay() {
        // The launch sends a status event before its result, when no player exists yet.
        mOnStatus = mRouter::leaveApplication;
        connect();
        assertTrue(mRouter.isConnected());
        mRouter.stopApplication();
        assertFalse(mRouter.isConnected());

        // Stopping from inside the same event ends the app while the launch is under way;
        // selectRoute still returns true, and the end is reported as one disconnect.
        mOnStatus = mRouter::stopApplication;
        assertTrue(mRouter.selectRoute("device-1"));
        assertEquals(1, mDisconnects);
        assertFalse(mRouter.isConnected());
    }

    @Test
    public void selectingThePhoneTearsDownSilently() {
        connect();
        MediaRouter mediaRouter = MediaRouter.getInstance(mContext);
        // Selecting the phone through MediaRouter tears the session down without a disconnect
        // event.
        mediaRouter.selectRoute(mediaRouter.getDefaultRoute());
        assertFalse(mRouter.isConnected());
        assertEquals(0, mDisconnects);

        // Once torn down, the router no longer hears the device, so the app ending later reports
        // nothing.
        mDevice.endApplication();
        assertEquals(0, mDisconnects);
    }

    @Test
    public void suspendedConnectionRejoinsOrDisconnects() throws Exception {
        connect();
        load("", true);
        mDevice.dropConnections();
        // While the connection is down, playback is not reported as playing.
        assertFalse(mRouter.isPlaying());
        mDevice.restoreConnections();
        // Restoring the connection rejoins the app and reports a second connected event.
        assertEquals(2, mConnected.size());
        // The new player hears the device again.
        mRouter.play();
        assertTrue(mRouter.isPlaying());

        mDevice.dropConnections();
        // If the app ends while the connection is down, nothing is reported until the connection
        // returns and the rejoin fails, which gives one disconnect.
        mDevice.endApplication();
        assertEquals(0, mDisconnects);
        mDevice.restoreConnections();
        assertEquals(1, mDisconnects);
        assertFalse(mRouter.isConnected());
    }

    @Test
    public void failedConnectionReportsDisconnect() {
        mRouter.startScan();
        MediaRouter mediaRouter = MediaRouter.getInstance(mContext);
        // Index 1 is the device's route, because index 0 is always the default route added when
        // MediaRouter is built.
        MediaRouter.RouteInfo route = mediaRouter.getRoutes().get(1);
        mDevice.takeOffNetwork();
        // The device left the network before the select, so the connection fails and is reported
        // as a disconnect.
        mediaRouter.selectRoute(route);
        assertEquals(1, mDisconnects);
        assertFalse(mRouter.isConnected());
    }

    @Test
    public void pauseAndStopSendNothingWhenIdleOrWithoutStatus() throws Exception {
        connect();
        int events = mStatuses.size();
        // With no media loaded, pause and stop send nothing.
        mRouter.pause();
        mRouter.stop();
        assertEquals(events, mStatuses.size());
        load("", false);
        events = mStatuses.size();
        // Already paused, so pause sends nothing; after one stop the player is IDLE, so a second
        // stop and a pause also send nothing.
        mRouter.pause();
        assertEquals(events, mStatuses.size());
        mRouter.stop();
        events = mStatuses.size();
        mRouter.stop();
        mRouter.pause();
        assertEquals(events, mStatuses.size());

        // A reattached player has no status until the device sends one.
        load("", true);
        mDevice.dropConnections();
        mDevice.restoreConnections();
        events = mStatuses.size();
        // The rejoined player has no status yet, so pause and stop are skipped instead of sent.
        mRouter.pause();
        mRouter.stop();
        assertEquals(events, mStatuses.size());
    }

    @Test
    public void statusKeepsItsShapeWithoutAPlayer() throws Exception {
        connect();
        // After a leave there is no player, yet getMediaStatus still returns volume and empty
        // metadata, leaving out duration and playerState.
        mRouter.leaveApplication();
        JSONObject mediaStatus = mRouter.getMediaStatus().getJSONObject("mediaStatus");
        assertFalse(mediaStatus.has("duration"));
        assertFalse(mediaStatus.has("playerState"));
        assertEquals(0.5, mediaStatus.getDouble("volume"), 0);
        JSONObject metadata = mediaStatus.getJSONObject("mediaInformation").getJSONObject("metadata");
        assertEquals(0, metadata.getJSONArray("images").length());
        assertEquals(0, metadata.getJSONObject("fields").length());
    }

    @Test
    public void unknownExtensionLeavesTheContentTypeOut() throws Exception {
        connect();
        // A URL with no file extension gives no contentType member.
        mRouter.load("http://example.test/stream", "", "Title", "Sub", "http://example.test/a.png", 0L, true);
        assertFalse(lastMediaStatus().getJSONObject("mediaInformation").has("contentType"));
    }

}
