// Stand-in for the Cast API's RemoteMediaPlayer: it drives the stand-in device's media receiver,
// and hears the receiver's status only through the callback registered for its namespace.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

public final class RemoteMediaPlayer implements Cast.MessageReceivedCallback {

    static final String NAMESPACE = "urn:x-cast:com.google.cast.media";

    public interface OnStatusUpdatedListener {

        void onStatusUpdated();

    }

    public interface OnMetadataUpdatedListener {

        void onMetadataUpdated();

    }

    public interface MediaChannelResult {

        Status getStatus();

    }

    private OnStatusUpdatedListener mStatusListener;
    private OnMetadataUpdatedListener mMetadataListener;
    private MediaStatus mMediaStatus;

    public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener) {
        mStatusListener = listener;
    }

    public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener) {
        mMetadataListener = listener;
    }

    public String getNamespace() {
        return NAMESPACE;
    }

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public long getStreamDuration() {
        return mMediaStatus == null || mMediaStatus.mMediaInfo == null ? 0 : mMediaStatus.mMediaInfo.getStreamDuration();
    }

    public long getApproximateStreamPosition() {
        // This is the position last set, unchanged while playing; the Cast library adds the time
        // elapsed since the last status update.
        return mMediaStatus == null ? 0 : mMediaStatus.mStreamPosition;
    }

    public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay, long playPosition) {
        int playerState = autoplay ? MediaStatus.PLAYER_STATE_PLAYING : MediaStatus.PLAYER_STATE_PAUSED;
        return Cast.CastApi.device(client).media(mediaInfo, playerState, playPosition);
    }

    public PendingResult<MediaChannelResult> play(GoogleApiClient client) {
        return control(client, MediaStatus.PLAYER_STATE_PLAYING, null);
    }

    public PendingResult<MediaChannelResult> pause(GoogleApiClient client) {
        return control(client, MediaStatus.PLAYER_STATE_PAUSED, null);
    }

    public PendingResult<MediaChannelResult> stop(GoogleApiClient client) {
        return control(client, MediaStatus.PLAYER_STATE_IDLE, null);
    }

    public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position) {
        return control(client, null, position);
    }

    // Acts on the media that the device holds; null keeps the device's state or position.
    private PendingResult<MediaChannelResult> control(GoogleApiClient client, Integer playerState, Long position) {
        StandInCastDevice device = Cast.CastApi.device(client);
        MediaStatus status = device.mMediaStatus;
        if (status == null) {
            return device.media(null, 0, 0);
        }
        return device.media(status.mMediaInfo, playerState == null ? status.mPlayerState : playerState,
            position == null ? status.mStreamPosition : position);
    }

    @Override
    public void onMessageReceived(CastDevice castDevice, String namespace, String message) {
        MediaStatus old = mMediaStatus;
        // The message text is ignored and the status is read straight from the device, where the
        // Cast library parses it from the message's JSON.
        mMediaStatus = castDevice.mReceiver.mMediaStatus;
        if (mMetadataListener != null && (old == null || old.mMediaInfo != mMediaStatus.mMediaInfo)) {
            mMetadataListener.onMetadataUpdated();
        }
        if (mStatusListener != null) {
            mStatusListener.onStatusUpdated();
        }
    }

}
