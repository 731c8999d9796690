package com.pelvalia.analytics;

import android.util.Log;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.render.PoiRenderer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Turns vision frames into analytics tags. Each session sends its match tag, its render tag and
 * each augment's tag at most once, until the session is stopped for longer than the stop timeout.
 */
public class VisionTracker
{
	/** Object must be seen for this many ms before the match is tagged. */
	private static final int TIMEOUT_MATCH = 200;

	/** Augment must be active for this many ms before tagging it shown. */
	private static final int TIMEOUT_AUGMENT = 200;

	/** Idle sessions stopped more than this many ms ago are discarded. */
	private static final int TIMEOUT_STOP = 5000;

	private static final String TAG = VisionTracker.class.getSimpleName();

	long lastFrameTime = 0;
	int visibleCount = 0;
	private Layer20 layer;

	private final Map activeSessions = new HashMap();

	private final Map idleSessions = new HashMap();

	public VisionTracker() {
	}

	/**
	 * Analyzes list of augments for this object.
	 *
	 * @param sessionKey unique key for the session in the analytics system
	 * @param augments renderers of the augments of the tracked object
	 */
	public void onVisionFrame(String sessionKey, List augments) {
		// An empty frame changes no state and leaves lastFrameTime as it was.
		if (augments == null || augments.size() == 0) return;

		lastFrameTime = System.currentTimeMillis();

		VisionState visionState = (VisionState)activeSessions.get(sessionKey);
		if (visionState == null) {
			// An idle state is reused only if it stopped at most 5000 ms ago. Otherwise a fresh
			// state lets the match, render and augment tags fire again.
			visionState = (VisionState)idleSessions.remove(sessionKey);
			if (visionState == null ||
					lastFrameTime - visionState.lastStopped > TIMEOUT_STOP) {
				visionState = new VisionState();
			}
			// lastSeen restarts on every activation, resumed ones included. For example, a session
			// activated at t=1000 sends its match on the first frame after t=1200.
			visionState.lastSeen = lastFrameTime;
			activeSessions.put(sessionKey, visionState);
		}

		// NOTE: This "if" must be before "visionRender", that way if we come
		// out of idle, but see a visible augment in the same frame, we'll
		// send "visionMatch" followed by "visionRender" in the same frame.
		if (!visionState.matchSent &&
				lastFrameTime - visionState.lastSeen > TIMEOUT_MATCH) {
			trackVisionMatch(layer, sessionKey);
			Log.d(TAG, "visionMatch: " + sessionKey);
			visionState.matchSent = true;
		}

		visibleCount = 0; // record number of visible augments
		for (Iterator i = augments.iterator(); i.hasNext();) {
			PoiRenderer poiRenderer = ((PoiRenderer)i.next());
			if (!poiRenderer.visible || poiRenderer.poi == null ||
					poiRenderer.poi.id == null) continue;

			visibleCount++;

			String poiId = poiRenderer.poi.id;
			if (visionState.shownAugments.contains(poiId)) continue; // already shown

			// The first visible frame only starts this augment's timer. Tagging needs a later
			// frame more than 200 ms on, e.g. first seen at 1000, tagged at 1201 or later.
			if (!visionState.augmentTimes.containsKey(poiId)) {
				// first time at the timer for this augment
				visionState.augmentTimes.put(poiId, lastFrameTime);
				continue;
			}

			if (lastFrameTime - (Long)visionState.augmentTimes.get(poiId) > TIMEOUT_AUGMENT) {
				AnalyticsHelper.tagShowAugment(layer, poiRenderer.poi, sessionKey);
				Log.d(TAG, "showAugment: " + poiRenderer.poi.id);
				visionState.shownAugments.add(poiId);
			}
		}

		if (!visionState.renderSent && visibleCount > 0) {
			trackVisionRender(layer, sessionKey);
			Log.d(TAG, "visionRender: " + sessionKey);
			visionState.renderSent = true;
		}
	}

	public void onVisionLost(String sessionKey) {
		VisionState visionState = (VisionState)activeSessions.remove(sessionKey);
		if (visionState == null) return;

		visionState.lastStopped = System.currentTimeMillis();
		// Augment timers restart after a resume, while the sent flags and the shown augments
		// survive.
		visionState.augmentTimes.clear();
		idleSessions.put(sessionKey, visionState);
	}

	public void setLayer(Layer20 layer) {
		// Clear the cache when the tracked object (layer20) is changed
		clearSessions();
		this.layer = layer;
	}

	public void clearSessions() {
		activeSessions.clear();
		idleSessions.clear();
	}

	protected void trackVisionMatch(Layer20 layer, String sessionKey) {
		AnalyticsHelper.tagVisionMatch(this.layer, sessionKey);
	}

	protected void trackVisionRender(Layer20 layer, String sessionKey) {
		AnalyticsHelper.tagVisionRender(this.layer, sessionKey);
	}

}
