/*
 * Receives the result of an asynchronous 3D model load. On success it wraps the model in an
 * ObjModel and stores it in the QR code manager under the model URL; on failure it only logs.
 */
package com.pelvalia.player.vision.content;

import android.util.Log;

import com.pelvalia.data.cache.ResultCallback;
import com.pelvalia.model3d.Model3D;
import com.pelvalia.overlay.ObjModel;

/**
 * Turns a loaded model into a renderable
 */
final class ModelLoadCallback implements ResultCallback<Model3D> {
	private final QrCodeManager owner;
	private final String modelUrl;
	
	ModelLoadCallback(QrCodeManager owner, String modelUrl) {
		this.owner = owner;
		this.modelUrl = modelUrl;
	}

	@Override
	public void onLoaded(String key, Model3D result) {
		ObjModel renderable = new ObjModel(result);
		// putView releases whatever renderable was stored under the same key, so this loaded model
		// replaces the earlier entry.
		owner.putView(modelUrl, renderable);
	}

	@Override
	public void onFailed(String message) {
		Log.e(QrViewFactory.TAG, "Failed to load 3D model: " + message);
	}
}
