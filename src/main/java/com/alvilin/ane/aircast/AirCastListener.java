/*
 * Declares the five callbacks through which AirCastRouter reports scan results, connection
 * changes, media status and incoming messages. Each carries its data as JSON, except the
 * disconnect, which has no payload.
 */
package com.alvilin.ane.aircast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implemented by the caller and handed to AirCastRouter, which reports every event through it as
 * JSON.
 */
public interface AirCastListener {

    void onAirCastDeviceListChanged(JSONArray devices);

    void onAirCastDeviceConnected(JSONObject device);

    void onAirCastDeviceDisconnected();

    void onAirCastMediaStatusChanged(JSONObject status);

    void onAirCastMessageReceived(JSONObject message);

}
