/*
 * Wraps android.util.Log so that every level is dropped unless the public static enabled flag is
 * set, with each call checking the flag itself.
 */
package com.alvilin.ane.aircast;

import android.util.Log;

/**
 * Logging for the library, written through android.util.Log only while enabled. The flag also
 * turns on the Cast API's verbose logging for the next connection.
 */
public class AirCastLog {

    /**
     * Defaults to false, so nothing is logged until a caller sets it.
     */
    public static boolean enabled = false;

    public static void d(String tag, String message) {
        if (enabled) {
            Log.d(tag, message);
        }
    }

    public static void w(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void e(String tag, String message) {
        if (enabled) {
            Log.e(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable throwable) {
        if (enabled) {
            Log.e(tag, message, throwable);
        }
    }

}
