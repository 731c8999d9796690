/*
 * Repaints the owner's canvas from its view and reads the owner's view, canvas, paint and dirty
 * fields directly, so the view must already exist when this runs.
 */
package com.pelvalia.overlay;

import android.graphics.Bitmap;
import android.graphics.PorterDuff;

/**
 * Copies the view's drawing cache onto the overlay canvas.
 */
class DrawCacheTask implements Runnable {

	final ViewOverlay owner;
	
	DrawCacheTask(ViewOverlay owner) {
		this.owner = owner;
	}
	
	@Override
	public void run() {
		Bitmap drawingCache = owner.view.getDrawingCache();
		if ( drawingCache != null ) {
			// Clearing with PorterDuff CLEAR first stops transparent parts of the cache from
			// showing the previous pixels underneath.
			owner.canvas.drawColor(0, PorterDuff.Mode.CLEAR);
			owner.canvas.drawBitmap(drawingCache, 0, 0, owner.paint);
		}
		// Set even when no cache was available, so every run flags the owner dirty.
		owner.dirty = true;
	}
}
