/*
 * A TargetListener that reports tracking starts to analytics for whichever layer was last set; the
 * other target events are ignored.
 */
package com.pelvalia.analytics;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.tracking.TargetListener;

/**
 * Tags start_tracking for the current layer each time the tracker starts tracking one of its
 * targets.
 */
public class LayerTracker implements TargetListener {
	private Layer20 layer;

	public void setLayer(Layer20 layer) {
		this.layer = layer;
	}

	public void targetTracked(String targetId) {
		// The field is read once, so the null check and the tag call see the same layer. With no
		// layer set, nothing is tagged.
		Layer20 current = layer;
		if (current != null) {
			AnalyticsHelper.tagStartTracking(current, targetId);
		}
	}

	public void targetLoaded(String targetId) {
	}

	public void targetUnloaded(String targetId) {
	}

	public void targetsCleared() {
	}

	public void targetLost(String targetId) {
	}
}
