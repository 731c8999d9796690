/*
 * Action trigger for image-target POIs, where actions fire when an image is recognised rather than
 * when the device moves. Location updates are ignored. A missing location is replaced by a single
 * Location created with the class tag as its provider, so the base trigger logic always gets one.
 * Only auto-trigger actions of POIs whose ids are not in triggeredPois qualify.
 */
package com.pelvalia.player.vision.target;

import android.location.Location;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.poi.ActionTrigger;
import com.pelvalia.poi.PoiSource;

public class TargetPoiLayer extends ActionTrigger {

	/**
	 * TAG
	 */
	private static final String TAG = TargetPoiLayer.class.getSimpleName();
	
	/**
	 * Location used for triggering actions
	 */
	private final Location defaultLocation = new Location(TAG);
	
	public TargetPoiLayer(Layer20 layer, PoiSource source) {
		super(layer, source);
	}
	
	/* (non-Javadoc)
	 * @see com.pelvalia.poi.ActionTrigger#shouldTrigger(com.pelvalia.data.POI, com.pelvalia.data.PoiAction)
	 */
	@Override
	protected boolean shouldTrigger(POI poi, PoiAction action) {
		// An action qualifies only if it is marked auto-trigger and its POI id is absent from
		// triggeredPois.
		return action.autoTrigger && !triggeredPois.contains(poi.id);
	}
	
	/* (non-Javadoc)
	 * @see com.pelvalia.poi.ActionTrigger#onLocationChanged(android.location.Location)
	 */
	@Override
	public void onLocationChanged(Location location) {
	}
	
	/* (non-Javadoc)
	 * @see com.pelvalia.poi.ActionTrigger#triggerActions(com.pelvalia.data.POI, android.location.Location)
	 */
	@Override
	public void triggerActions(POI poi, Location location) {
		// Disregard actual location
		if (location == null) {
			// The same Location object is reused for every call that comes without a location.
			location = defaultLocation;
		}
		super.triggerActions(poi, location);
	}
}
