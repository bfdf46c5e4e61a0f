// Stand-in for the Cast API's CastDevice: what a route's extras tell of the stand-in device behind
// the route.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.io.Serializable;
import java.util.List;

public final class CastDevice implements Serializable {

    private static final String EXTRA_CAST_DEVICE = "com.google.android.gms.cast.EXTRA_CAST_DEVICE";

    final transient StandInCastDevice mReceiver;

    CastDevice(StandInCastDevice receiver) {
        mReceiver = receiver;
    }

    public static CastDevice getFromBundle(Bundle extras) {
        // Read as a Serializable here, whereas the Cast API stores CastDevice as a Parcelable
        // under this key.
        return extras == null ? null : (CastDevice) extras.getSerializable(EXTRA_CAST_DEVICE);
    }

    void putInto(Bundle extras) {
        extras.putSerializable(EXTRA_CAST_DEVICE, this);
    }

    public String getModelName() {
        return mReceiver.mModelName;
    }

    public String getIpAddress() {
        return mReceiver.mIpAddress;
    }

    public int getServicePort() {
        return mReceiver.mServicePort;
    }

    public List<WebImage> getIcons() {
        return mReceiver.mIcons;
    }

}
