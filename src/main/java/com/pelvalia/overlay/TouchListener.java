/*
 * Callback that WebOverlay fires after a loaded page has handled a touch.
 */
package com.pelvalia.overlay;

/**
 * Listener for touch events.
 */
public interface TouchListener {
	void onInteraction();
}
