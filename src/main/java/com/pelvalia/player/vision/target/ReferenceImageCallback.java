/*
 * Receives the feature data loaded for one reference image and registers it as a tracking target
 * under the layer-prefixed key given at construction. The new target is active only if the owning
 * layer is requesting at that moment, so a load that finishes after cancelRequest stays inactive.
 * Failures are only logged.
 */
package com.pelvalia.player.vision.target;

import android.util.Log;

import com.pelvalia.data.cache.ResultCallback;

/**
 * Adds data to tracking manager once reference has loaded.
 */
class ReferenceImageCallback implements ResultCallback<String> {

	final ReferenceImageLayer owner;
	
	private String imageId;
	
	public ReferenceImageCallback(ReferenceImageLayer owner, String imageId) {
		this.owner = owner;
		this.imageId = imageId;
	}
	
	/* (non-Javadoc)
	 * @see com.pelvalia.data.cache.ResultCallback#onLoaded(java.lang.String, java.lang.Object)
	 */
	public void onLoaded(String descriptionKey, String featureData) {
		owner.tracking.addTarget(imageId, featureData);
		owner.tracking.setTargetActive(imageId, owner.isRequesting());
	}
	
	/* (non-Javadoc)
	 * @see com.pelvalia.data.cache.ResultCallback#onFailed(java.lang.String)
	 */
	public void onFailed(String message) {
		Log.e(ReferenceImageLayer.TAG, "Could not load image features: " + message);
	}
}
