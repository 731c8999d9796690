/*
 * Keeps one Shown record per QR code id while the code is in view. shown updates the record each
 * frame and fires the two tags. hidden drops the record, so the code's next appearance tags again.
 */
package com.pelvalia.analytics;

import com.pelvalia.overlay.Renderable;

import java.util.HashMap;
import java.util.Map;

/**
 * Tags a QR code's qr_track when it comes into view and its qr_show_augment once its view has
 * been drawn for a while, each once per time the code is in view.
 */
public class VisibilityTracker {
	/** A view must be drawn for this many ms before it counts as shown, as in VisionTracker. */
	private static final int TIMEOUT_AUGMENT = 200;

	/** Codes in view, by id. */
	private final Map<String, Shown> shownCodes = new HashMap<String, Shown>();

	/** Called for each frame the code is drawn with view. <strong>GL thread only</strong> */
	public void shown(String id, Renderable view) {
		long now = System.currentTimeMillis();
		Shown state = shownCodes.get(id);
		if (state == null) {
			AnalyticsHelper.tagQrTrack(id);
			state = new Shown(view, now);
			shownCodes.put(id, state);
		} else if (state.view != view) {
			// Another view for the same code starts its own wait.
			state.view = view;
			state.since = now;
		}
		// Example: the first frame at t=0 tags qr_track, a frame at 150 ms tags nothing, and the
		// first frame at 200 ms or later tags qr_show_augment, once.
		if (!state.augmentSent && now - state.since >= TIMEOUT_AUGMENT) {
			AnalyticsHelper.tagQrShowAugment(id);
			state.augmentSent = true;
		}
	}

	public void hidden(String id) {
		shownCodes.remove(id);
	}

	/** What is known about one code in view. */
	static class Shown {
		Renderable view;
		long since;
		boolean augmentSent;

		Shown(Renderable view, long since) {
			this.view = view;
			this.since = since;
		}
	}
}
