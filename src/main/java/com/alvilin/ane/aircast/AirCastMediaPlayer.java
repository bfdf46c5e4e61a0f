/*
 * Wraps a Cast RemoteMediaPlayer tied to one GoogleApiClient and session id, and exposes load,
 * play, pause, stop, seek and volume commands to the AirCastRouter. The constructor attaches the
 * player at once, so it is created and registered as the message receiver for its namespace before
 * any command runs. detachMediaPlayer unregisters and drops the player; after that, every command
 * except setVolume returns early until attachMediaPlayer runs again. Status and metadata updates
 * from the device update mIsPlaying and then call the router's onMediaStatusChanged.
 * getMediaStatus flattens the player's current state into nested JSON.
 */
package com.alvilin.ane.aircast;

import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCastMediaPlayer 
{
	
	private static final String TAG = "AirCastMediaPlayer";
	
	/**
	 * Passed to every Cast call; hasApiClient only checks that it is non-null.
	 */
	private GoogleApiClient mApiClient;
	private AirCastRouter mAirCast;
	/**
	 * Null before attachMediaPlayer and after detachMediaPlayer; hasRemoteMediaPlayer needs both
	 * this and mApiClient to be non-null.
	 */
	private RemoteMediaPlayer mRemoteMediaPlayer;
	private String mSessionId;
	
	/**
	 * True from the moment a seek request is sent until its result callback runs, whether the seek
	 * succeeded or failed.
	 */
	private Boolean mIsSeeking = false;
    /**
     * Written only by the status listener, so it stays false until the first status update
     * arrives.
     */
    private Boolean mIsPlaying = false;
    
    public AirCastMediaPlayer(GoogleApiClient apiClient, AirCastRouter airCast, String sessionId) 
    {
    	mApiClient = apiClient;
    	mAirCast = airCast;
    	mSessionId = sessionId;
    	attachMediaPlayer();
    }
    
    /**
     * 
     * Set the message received callback on the API client and update the listener interface
     * 
     */
    
	public void attachMediaPlayer() 
    {
    	// Calling attach again reuses the existing player and listeners and only registers the
    	// message callback again.
    	if (mRemoteMediaPlayer == null) 
    	{
    		mRemoteMediaPlayer = new RemoteMediaPlayer();
    		mRemoteMediaPlayer.setOnStatusUpdatedListener(new RemoteMediaPlayer.OnStatusUpdatedListener() 
    	        {
                    @Override
                    public void onStatusUpdated() {
                        AirCastLog.d(TAG, "MediaControlChannel.onStatusUpdated");
                        MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
                        if (mediaStatus != null) {
                            // Only the playing state counts, so buffering, paused and idle all set
                            // this to false.
                            mIsPlaying = mediaStatus.getPlayerState() == mediaStatus.PLAYER_STATE_PLAYING;
                            AirCastLog.d(TAG, "Playing: " + String.valueOf(mIsPlaying));
                        }
                        // The router is notified even when no media status is available yet.
                        mAirCast.onMediaStatusChanged();
                    }
	        });
	        
	        mRemoteMediaPlayer.setOnMetadataUpdatedListener(new RemoteMediaPlayer.OnMetadataUpdatedListener()
	        {
                @Override
                public void onMetadataUpdated() {
                    AirCastLog.d(TAG, "MediaControlChannel.onMetadataUpdated");
                    mAirCast.onMediaStatusChanged();
                }
	        });
    	}
		
		try 
		{
			// Registers the player as the receiver for its own namespace, so the device's replies
			// and status messages reach it; the player is non-null here, so getNamespace returns a
			// value.
			Cast.CastApi.setMessageReceivedCallbacks(
				mApiClient, 
				getNamespace(), 
				mRemoteMediaPlayer
			);
		} 
		catch (IOException e) 
		{
			// The failure is logged and swallowed; the player field stays set, so later commands
			// still go ahead.
			AirCastLog.e(TAG, "Exception while launching application: " + e.getMessage());
		} 
    }
    
    
    /**
     * Remove the message received callback
     */
    
    public void detachMediaPlayer() 
    {
    	if (hasRemoteMediaPlayer()) 
    	{
    		try 
    		{
    			Cast.CastApi.removeMessageReceivedCallbacks(
    				mApiClient, 
    				getNamespace()
				);
    		} 
    		catch (IOException e) 
    		{
    			AirCastLog.e(TAG, "Exception while launching application: " + e.getMessage());
			}
    	}
    	
    	// Cleared whether or not unregistering succeeded, which makes the guarded commands and
    	// isPlaying act as disconnected.
    	mRemoteMediaPlayer = null;
    }
    
    /**
     * Get the namespace associated with the remote media player
     */
    
    public String getNamespace()
    {
    	if (mRemoteMediaPlayer != null)
    	{
    		return mRemoteMediaPlayer.getNamespace();
    	}
    	
    	return null;
    }
    
    /**
     * Get the status of the media player
     */

    public JSONObject getMediaStatus() 
    {
    	// Every level is created up front so the nested shape is always returned; with no player
    	// the result is {"mediaInformation":{"metadata":{"images":[],"fields":{}}}}.
    	JSONObject mediaStatus = new JSONObject();
    	JSONObject mediaInformation = new JSONObject();
    	JSONObject mediaMetadataWrapper = new JSONObject();
    	JSONObject mediaMetadataFields = new JSONObject();
    	JSONArray imagesArray = new JSONArray();
    
    	try 
    	{
    		if (hasRemoteMediaPlayer()) 
    		{
    			MediaStatus remoteMediaStatus = mRemoteMediaPlayer.getMediaStatus();
    			// Duration is added before the status null check, so it appears even when no
    			// status exists yet.
    			long streamDuration = mRemoteMediaPlayer.getStreamDuration();
    			mediaStatus.put("duration", streamDuration);
    				
    			if (remoteMediaStatus != null) 
    			{
    				mediaStatus.put("mediaSessionID", mSessionId);
    				mediaStatus.put("playerState", remoteMediaStatus.getPlayerState());
    				mediaStatus.put("idleReason", remoteMediaStatus.getIdleReason());
    				mediaStatus.put("playbackRate", remoteMediaStatus.getPlaybackRate());
    				// Position comes from the player's approximation rather than the status
    				// snapshot.
    				mediaStatus.put("streamPosition", mRemoteMediaPlayer.getApproximateStreamPosition());
    				mediaStatus.put("customData", remoteMediaStatus.getCustomData());
    			
    				MediaInfo remoteMediaInfo = remoteMediaStatus.getMediaInfo();
    				if (remoteMediaInfo != null)
    				{
    					mediaInformation.put("contentId", remoteMediaInfo.getContentId());
    					mediaInformation.put("streamType", remoteMediaInfo.getStreamType());
    					mediaInformation.put("contentType", remoteMediaInfo.getContentType());
    					mediaInformation.put("streamDuration", remoteMediaInfo.getStreamDuration());
    					mediaInformation.put("customData", remoteMediaInfo.getCustomData());
    					
    					MediaMetadata remoteMediaMetadata = remoteMediaInfo.getMetadata();
    					if (remoteMediaMetadata != null)
    					{
    						mediaMetadataFields.put("mediaDataType", remoteMediaMetadata.getMediaType());
    						mediaMetadataFields.put("title", remoteMediaMetadata.getString(MediaMetadata.KEY_TITLE));
    						mediaMetadataFields.put("subtitle", remoteMediaMetadata.getString(MediaMetadata.KEY_SUBTITLE));
    						
    						List<WebImage> remoteMediaMetadataImages = remoteMediaMetadata.getImages();
    						if (remoteMediaMetadataImages != null && !remoteMediaMetadataImages.isEmpty())
    						{
    							// Only the first image is reported, even when the metadata holds
    							// several.
    							WebImage image = remoteMediaMetadataImages.get(0);
    							JSONObject mediaMetadataImage = new JSONObject();
    							mediaMetadataImage.put("url", image.getUrl());
    							mediaMetadataImage.put("width", image.getWidth());
    							mediaMetadataImage.put("height", image.getHeight());
    							imagesArray.put(mediaMetadataImage);
    						}
    					}
    					
    				}
    			}
    		}
    		
    		mediaMetadataWrapper.put("images", imagesArray);
    		mediaMetadataWrapper.put("fields", mediaMetadataFields);
    		mediaInformation.put("metadata", mediaMetadataWrapper);
    		
    		mediaStatus.put("mediaInformation", mediaInformation);
    	} 
    	catch (JSONException e) 
    	{
    		// On a JSON error the partly filled object is still returned.
    		AirCastLog.e(TAG, e.getMessage());
    	}
    	
    	return mediaStatus;
	}
    
    public void load(String mediaUrl, String imageUrl, String title, String subtitle, String contentType, Long time, Boolean autoplay) 
    {
    	if (!hasRemoteMediaPlayer()) 
        {
        	AirCastLog.e(TAG, "load: not connected to remote media player");
            return;
        }
    	
    	MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);    	
    	mediaMetadata.putString(MediaMetadata.KEY_TITLE, title);
    	mediaMetadata.putString(MediaMetadata.KEY_SUBTITLE, subtitle);
    	mediaMetadata.addImage(new WebImage(Uri.parse(imageUrl)));
    	
    	// A missing or empty type is guessed from the URL extension; for example, a URL ending in
    	// ".mp4" gives extension "mp4" and MimeTypeMap maps it to "video/mp4". An unknown
    	// extension leaves the type null.
    	if (contentType == null || contentType.equals(""))
    	{
    		contentType = this.getMimeType(mediaUrl);
    	}
    	
        // Every load is sent as a buffered stream with generic metadata.
        MediaInfo mediaInfo = new MediaInfo.Builder(mediaUrl)
    		.setContentType(contentType)
    		.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
    		.setMetadata(mediaMetadata)
        	.build();
        	
        try {
        	// The time value is the start position and autoplay decides whether playback begins.
        	// The callback only logs success, so a failed load is silent.
        	mRemoteMediaPlayer.load(mApiClient, mediaInfo, autoplay, time)
        		.setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() 
        		{
        			@Override
        			public void onResult(RemoteMediaPlayer.MediaChannelResult result) 
        			{
        				if (result.getStatus().isSuccess()) 
        				{
        					AirCastLog.d(TAG, "Media loaded successfully");
        				}
        			}
        		});
        } 
        catch (IllegalStateException e) 
        {
        	AirCastLog.e(TAG, "Problem occurred with media during load", e);
        } 
        catch (Exception e) 
        {
        	AirCastLog.e(TAG, "Problem opening media during load", e);
        } 
    }
    
    
    public void play() 
    {
    	if (!hasRemoteMediaPlayer()) 
    	{
    		return;
    	}
    	
    	try 
    	{
            mRemoteMediaPlayer.play(mApiClient);
        } 
    	catch (IllegalStateException e) 
    	{
        	AirCastLog.e(TAG, e.getMessage());
        }
    }
    
    public boolean isPlaying() 
    {
    	// Returns false after a detach even if the last status update reported playing.
    	return ((mRemoteMediaPlayer != null) && mIsPlaying);
    }
    
    public void pause() 
    {
    	if (!hasRemoteMediaPlayer()) 
    	{
    		return;
    	}
    	
    	try 
    	{
			MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
			if (mediaStatus != null) 
			{
				int playerState = mediaStatus.getPlayerState();
				// Pause is sent only when the player is neither paused nor idle, for example while
				// playing or buffering.
				if (playerState != mediaStatus.PLAYER_STATE_PAUSED && playerState != mediaStatus.PLAYER_STATE_IDLE) 
		        {
		            mRemoteMediaPlayer.pause(mApiClient);
		        }
			}
		} 
    	catch (Exception e) 
    	{
        	AirCastLog.e(TAG, e.getMessage());
		}
    }
    
    public void stop() 
    {
    	if (!hasRemoteMediaPlayer()) 
    	{
    		return;
    	}
    	
    	try 
    	{
    		MediaStatus mediaStatus = mRemoteMediaPlayer.getMediaStatus();
    		// A stop request is skipped when no status is known or the player is already idle.
    		if (mediaStatus != null && mediaStatus.getPlayerState() != mediaStatus.PLAYER_STATE_IDLE) 
	        {
	            mRemoteMediaPlayer.stop(mApiClient);
	        }
		} 
    	catch (Exception e) 
    	{
        	AirCastLog.e(TAG, e.getMessage());
		}
    }
    
	public void seek(Long time) 
    {
    	if (!hasRemoteMediaPlayer()) 
    	{
    		return;
    	}
    	
    	Long streamDuration = mRemoteMediaPlayer.getStreamDuration();
    	// Clamps the target into the range 0 to the duration; with a duration of 60000, a time of
    	// -500 becomes 0 and 90000 becomes 60000.
    	time = Math.min(streamDuration, Math.max(time, 0L));

        mIsSeeking = true;
    	
    	mRemoteMediaPlayer.seek(mApiClient, time).setResultCallback(new ResultCallback<RemoteMediaPlayer.MediaChannelResult>() 
    	{
			@Override
			public void onResult(RemoteMediaPlayer.MediaChannelResult result) 
			{
    			Status status = result.getStatus();
    			if (!status.isSuccess()) 
    			{
    				AirCastLog.e(TAG, "Unable to seek: " + status.getStatusCode());
    			}
    			// Reset for both outcomes, so a failed seek does not leave the flag set.
    			mIsSeeking = false;
			}
		});
    }
    
    /**
     * Set volume
     */
    
    public void setVolume(double volume)
	{
    	// Only the API client is checked, so volume can still be changed after the media player is
    	// detached.
    	if (!hasApiClient())
    	{
    		return;
    	}
    	
		try
		{
			// Sets the volume through the Cast API for the session as a whole, not through the
			// media channel.
			Cast.CastApi.setVolume(mApiClient, volume);
		}
		catch (Exception e)
		{
			AirCastLog.e(TAG, "Unable to change volume: " + e.getMessage());
		}
	}
    
    /**
     * Get file mime type from url
     */
    
    public String getMimeType(String url) 
    {
        String type = null;
        // The MIME type is looked up only by the URL's extension; null is returned when no mapping
        // is found.
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) 
        {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }
    
    private Boolean hasApiClient()
    {
    	return (mApiClient != null);
    }

    private Boolean hasRemoteMediaPlayer() 
    {
    	// Guards the media commands, which need both a player and an API client.
    	return (mRemoteMediaPlayer != null && hasApiClient());
    }
    
}
