// Stand-in for Google Play services' ConnectionResult: handed to onConnectionFailed when the Cast
// device is not on the network.
package com.google.android.gms.common;

/**
 * Empty in this stub, where the library's ConnectionResult carries an error code and a possible
 * resolution.
 */
public class ConnectionResult {
}
