// Stand-in for the Cast API's MediaStatus: one state of the stand-in device's media receiver.
package com.google.android.gms.cast;

import org.json.JSONObject;

public final class MediaStatus {

    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int IDLE_REASON_NONE = 0;
    public static final int IDLE_REASON_CANCELLED = 2;

    final MediaInfo mMediaInfo;
    final int mPlayerState;
    final int mIdleReason;
    final long mStreamPosition;

    MediaStatus(MediaInfo mediaInfo, int playerState, int idleReason, long streamPosition) {
        mMediaInfo = mediaInfo;
        mPlayerState = playerState;
        mIdleReason = idleReason;
        mStreamPosition = streamPosition;
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getIdleReason() {
        return mIdleReason;
    }

    /** No call changes the rate. */
    public double getPlaybackRate() {
        // Fixed at 1 in this stub, where the Cast library reports the rate from the receiver's
        // last status.
        return 1;
    }

    /** No call sets custom data. */
    public JSONObject getCustomData() {
        return null;
    }

}
