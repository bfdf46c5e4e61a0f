// Stand-in for the Cast API's LaunchOptions.
package com.google.android.gms.cast;

public final class LaunchOptions {

    boolean mRelaunchIfRunning;

    public void setRelaunchIfRunning(boolean relaunchIfRunning) {
        mRelaunchIfRunning = relaunchIfRunning;
    }

}
