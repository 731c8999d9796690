/*
 * Receives VideoOverlay callbacks, which the overlay sends on auto-start and when it hands
 * playback to the fullscreen activity.
 */
package com.pelvalia.overlay;

/**
 * Captures state changes to the video player.
 */
public interface VideoStateListener {
	public void onVideoEvent(VideoOverlay overlay);
	public void onVideoPlayChanged(VideoOverlay overlay, boolean playing);
}
