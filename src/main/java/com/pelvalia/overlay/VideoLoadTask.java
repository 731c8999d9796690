/*
 * Loads the POI's video into its overlay, records whether loading failed, and starts playback if
 * the overlay is already visible.
 */
package com.pelvalia.overlay;

import com.pelvalia.data.POI;

/* package */
class VideoLoadTask implements Runnable {
	
	final VideoOverlay owner;
	final POI.POIObject poiObject;
	
	VideoLoadTask(VideoOverlay owner, POI.POIObject poiObject) {
		this.owner = owner;
		this.poiObject = poiObject;
	}
	
	public void run() {
		owner.videoFailed = !owner.loadVideo(poiObject.url);
		if (!owner.videoFailed && owner.visible) {
			// start playback right away when already visible
			owner.startPlayback();
		}			
	}
}
