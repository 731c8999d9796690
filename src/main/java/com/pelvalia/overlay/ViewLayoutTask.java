/*
 * Builds the owner's view through createView, enables its drawing cache and forces a measure and
 * layout at the owner's exact width and height. This gives the view a real size before its drawing
 * cache is read.
 */
package com.pelvalia.overlay;

import android.content.Context;
import android.view.View.MeasureSpec;

import com.pelvalia.data.POI;

/**
 * Creates and lays out the overlay view.
 */
class ViewLayoutTask implements Runnable {

	final ViewOverlay owner;
	final Context context;
	final POI poi;
	
	ViewLayoutTask(ViewOverlay owner, Context context, POI poi) {
		this.owner = owner;
		this.context = context;
		this.poi = poi;
	}
	
	@Override
	public void run() {
		owner.view = owner.createView(context, poi);
		owner.view.setDrawingCacheEnabled(true);
		// EXACTLY specs force the size regardless of layout params; for example, a WebOverlay
		// without a viewport gets 512 × 512.
		owner.view.measure(
				MeasureSpec.makeMeasureSpec(owner.width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(owner.height, MeasureSpec.EXACTLY));
		owner.view.layout(0, 0, owner.width, owner.height);
	}
}
