/*
 * Runs the router once from start to finish against a StandInCastDevice, printing each listener
 * event, to show the order of calls a caller makes: publish a device, build the router, scan,
 * select, load, control playback, message, then stop.
 */
package com.alvilin.ane.aircast;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.cast.StandInCastDevice;
import com.google.android.gms.common.images.WebImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: a caller's part, on a stand-in Cast device, printing every event's JSON. It is left
 * out of the test run; run it with: mvn -q test -Dtest=AirCastExample
 */
@RunWith(RobolectricTestRunner.class)
public class AirCastExample {

    /**
     * The namespace that the device's app declares, so messages sent on it come back to the
     * listener as message events.
     */
    private static final String CHAT = "urn:x-cast:com.example.chat";

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // The device is put on the network before the router exists and before the scan starts;
        // its 600000 ms stream means the later seek to 60000 falls inside the stream.
        new StandInCastDevice("tv-1", "Living Room TV", "Maker", "Model X", 8009,
            new WebImage(Uri.parse("http://example.test/icon.png"), 48, 48))
            .addApp("EXAMPLE_APP", CHAT)
            .setStreamDuration(600000)
            .putOnNetwork(context);

        AirCastRouter router = new AirCastRouter(context, new AirCastListener() {
            public void onAirCastDeviceListChanged(JSONArray devices) {
                System.out.println("device list: " + devices);
            }

            public void onAirCastDeviceConnected(JSONObject device) {
                System.out.println("connected: " + device);
            }

            public void onAirCastDeviceDisconnected() {
                System.out.println("disconnected");
            }

            public void onAirCastMediaStatusChanged(JSONObject status) {
                System.out.println("media status: " + status);
            }

            public void onAirCastMessageReceived(JSONObject message) {
                System.out.println("message: " + message);
            }
        }, "EXAMPLE_APP");

        // selectRoute is called while the scan is running, as the tests also do.
        router.startScan();
        router.selectRoute("tv-1");
        // The empty content type is taken from the .mp4 extension, as
        // loadHandsTypeImageAndAutoPlayOn checks; playback starts at 0 and plays at once.
        router.load("http://example.test/movie.mp4", "", "Movie", "An example", "http://example.test/poster.png", 0L, true);
        router.pause();
        router.seek(60000);
        router.setVolume(0.8);
        router.sendMessage(CHAT, "hello");
        // Ends the app on the device, unlike leaveApplication, which leaves it running.
        router.stopApplication();
    }

}
