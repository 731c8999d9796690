package com.pelvalia.overlay;

import com.pelvalia.data.POI;

/* package */
class ImageLoadTask implements Runnable {
	
	final VideoOverlay owner;
	final POI.POIObject poiObject;
	
	ImageLoadTask(VideoOverlay owner, POI.POIObject poiObject) {
		this.owner = owner;
		this.poiObject = poiObject;
	}
	
	public void run() {
		owner.imageFailed = !owner.loadVideo(poiObject.url);
		if (!owner.imageFailed && owner.visible) {
			// start playback right away when already visible
			owner.startPlayback();
		}			
	}
}
