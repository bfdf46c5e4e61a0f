package com.alvilin.ane.aircast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.support.v7.media.MediaRouter;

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
    private static final int PLAYING = 2;
    private static final int PAUSED = 3;
    private static final int IDLE = 1;

    private final List<JSONArray> mDeviceLists = new ArrayList<JSONArray>();
    private final List<JSONObject> mConnected = new ArrayList<JSONObject>();
    private final List<JSONObject> mStatuses = new ArrayList<JSONObject>();
    private final List<JSONObject> mMessages = new ArrayList<JSONObject>();
    private int mDisconnects;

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
        mDevice = device("device-1", "Living Room").addApp(APP_ID, NAMESPACE).setStreamDuration(120000);
        mDevice.putOnNetwork(mContext);
        mRouter = new AirCastRouter(mContext, mListener, APP_ID);
    }

    private StandInCastDevice device(String id, String name) {
        return new StandInCastDevice(id, name, "Maker", "Model X", 8009,
            new WebImage(Uri.parse("http://example.test/icon.png"), 48, 32));
    }

    private void connect() {
        mRouter.startScan();
        assertTrue(mRouter.selectRoute("device-1"));
    }

    private void load(String type, boolean autoPlay) {
        mRouter.load("http://example.test/a.mp4", type, "Title", "Sub", "http://example.test/a.png", 0L, autoPlay);
    }

    private JSONObject lastMediaStatus() throws JSONException {
        return mStatuses.get(mStatuses.size() - 1).getJSONObject("mediaStatus");
    }

    @Test
    public void selectRouteConnectsLaunchesAndReportsTheDevice() throws Exception {
        assertFalse(mRouter.isConnected());
        connect();
        assertTrue(mRouter.isConnected());
        assertEquals(APP_ID, mDevice.getRunningApp());
        assertEquals("device-1", mConnected.get(0).getString("deviceID"));
        assertEquals("Model X", mConnected.get(0).getString("modelName"));

        assertFalse(mRouter.selectRoute("no-such-device"));
        assertFalse(mRouter.selectRoute(MediaRouter.getInstance(mContext).getDefaultRoute().getId()));

        // Selecting the selected device again launches afresh, without a disconnect event.
        assertTrue(mRouter.selectRoute("device-1"));
        assertEquals(2, mConnected.size());
        assertEquals(0, mDisconnects);
        assertTrue(mRouter.isConnected());
    }

    @Test
    public void loadHandsTypeImageAndAutoPlayOn() throws Exception {
        connect();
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

        mRouter.load("http://example.test/b.mp4", "video/webm", "Title", "Sub", "http://example.test/b.png", 5000L, true);
        status = lastMediaStatus();
        assertEquals(PLAYING, status.getInt("playerState"));
        assertEquals(5000, status.getLong("streamPosition"));
        assertEquals("video/webm", status.getJSONObject("mediaInformation").getString("contentType"));
        assertTrue(mRouter.isPlaying());
    }

}
