// Stand-in for Google Play services' PendingResult: the stand-in Cast device does its work when it
// is called, so the result is ready and goes to the callback at once.
package com.google.android.gms.common.api;

public final class PendingResult<R> {

    private final R mResult;

    public PendingResult(R result) {
        mResult = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        // Runs synchronously in the caller, where the library delivers the result later on the
        // main thread.
        callback.onResult(mResult);
    }

}
