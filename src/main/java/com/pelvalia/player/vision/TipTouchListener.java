/*
 * Touch listener that passes every event to the host renderer and returns the renderer's answer as
 * whether the event was consumed.
 */
package com.pelvalia.player.vision;

import android.view.MotionEvent;
import android.view.View;

class TipTouchListener implements View.OnTouchListener {

	final VisionActivity host;
	
	TipTouchListener(VisionActivity host) {
		this.host = host;
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		return host.renderer.handleTouch(event);
	}

}
