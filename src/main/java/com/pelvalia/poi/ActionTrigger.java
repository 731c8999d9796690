package com.pelvalia.poi;

import android.app.Dialog;
import android.location.Location;
import android.os.Handler;

import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Fires auto-trigger actions at most once per POI id, and pauses while a confirmation dialog is
 * open.
 */
public class ActionTrigger {
	
	protected final Set triggeredPois = new HashSet();
	
	private static final String TAG = ActionTrigger.class.getSimpleName();
	
	private final PoiSource poiSource;
	
	private final Layer20 layer;
	
	private ActionHandler listener = null;
	
	public ActionTrigger(Layer20 layer, PoiSource poiSource) {
		this.poiSource = poiSource;
		this.layer = layer;
	}
	
	public void setListener(ActionHandler listener) {
		this.listener = listener;
	}
	
	public void onLocationChanged(Location location) {
		if (location != null && listener != null && paused == false) {
			List pois = poiSource.getPois();
			for (Object obj : pois) {
				POI poi = (POI)obj;
				triggerActions(poi, location);
			}
		}
		
	}
	
	Location lastLocation;
	
	public void triggerActions(POI poi, Location location) {
		if (location != null && listener != null && paused == false) {
			lastLocation = location;
			
			if (poi == null || poi.actions == null || poi.actions.length == 0) {
				return;
			}
			if (poi instanceof GeoPOI) {
				((GeoPOI) poi).setDistanceFrom(location);
			}
			boolean triggered = false;
			for (PoiAction action : poi.actions) {
				if (shouldTrigger(poi, action)) {
					if (triggered) {
						triggeredPois.add(poi.id);
						continue;
					}
					if (listener == null) {
						return;
					}
					triggered = true;
					// Exceptions from the handler are swallowed, and the POI stays marked as
					// triggered. A dialog that did not open never dismisses, so the pause ends here.
					try {
						triggeredPois.add(poi.id);
						if (directExecute) {
							listener.executeAction(layer, poi, action);
						} else {
							// Pausing first means location updates arriving while the dialog is up
							// cannot open a second one.
							setPaused(true);
							Dialog dialog = listener.showAutoTriggerDialog(poi, action);
							dialog.setOnDismissListener(new DismissListener(this));
						}
					} catch (Exception e) {
						if (paused) {
							setPaused(false);
						}
					}
				}
			}
		}
		
	}
	
	private final Handler handler = new TriggerHandler(this);
	
	public void setPaused(boolean paused) {
		this.paused = paused;
		if (!paused) {
			// Replays the last location 2 s after resuming, so POIs skipped while paused get
			// checked again.
			handler.sendEmptyMessageDelayed(1, 2000);
		}
	}
	
	private boolean paused = false;
	
	/**
	 * Gets to know whether a given POI should trigger the action.
	 * 
	 * The action must be an auto-trigger action, the POI must be within
	 * the action's range, and the POI must not have triggered before.
	 * 
	 * @param poi the POI
	 * @param action the action to check
	 * @return true if the action should be triggered
	 */
	protected boolean shouldTrigger(POI poi, PoiAction action) {
		// Scaling before truncating keeps a range just under a whole meter from losing it: 99.995
		// gives 100, not 99.
		int range = (int)(action.autoTriggerRange * 1.0001);
		return (action.autoTrigger
				&& poi.distance <= range
				&& triggeredPois.contains(poi.id) == false);
	}
	
	private boolean directExecute;

	void setDirectExecute(boolean directExecute) {
		this.directExecute = directExecute;
	}
}
