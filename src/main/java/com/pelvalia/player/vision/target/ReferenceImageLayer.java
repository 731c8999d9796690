/*
 * POI data manager for a layer whose targets are reference images. Feature data is loaded once per
 * layer-prefixed image key and added to the tracking manager through ReferenceImageCallback.
 * requestData activates those targets or reloads missing ones, and cancelRequest deactivates them
 * all. Responses add new images, replace the navigation links between targets and record which
 * images have links. showPoisForImage fires the actions of the POIs described by a given image
 * through a TargetPoiLayer.
 */
package com.pelvalia.player.vision.target;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.data.FTPoi;
import com.pelvalia.data.NavigationTarget;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.poi.ActionTrigger;
import com.pelvalia.poi.PoiDataManager;
import com.pelvalia.poi.PoiMessageView;
import com.pelvalia.request.BaseResponse;
import com.pelvalia.request.PoiResponse;
import com.pelvalia.tracking.TrackingManager;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.location.LocationService;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reference image layer. Loads image features into the tracking manager and links targets.
 * 
 * <p>Any actions associated with POIs are also tracked through the use of an {@link TargetPoiLayer}.
 */
public class ReferenceImageLayer extends PoiDataManager {

	/**
	 * TAG
	 */
	static final String TAG = ReferenceImageLayer.class.getSimpleName();
	
	/**
	 * Actions layer
	 */
	private final ActionTrigger poiLayer; 
	
	/**
	 * Image tracking
	 */
	final TrackingManager tracking;
	
	/**
	 * Image keys that have target links
	 */
	private final Set activeTargets = new HashSet();
	
	/**
	 * Features url per image key
	 */
	private final Map imageKeys = new HashMap();
	
	/**
	 * Constructor
	 * @param layer layer object
	 * @param locationService location service
	 */
	public ReferenceImageLayer(Layer20 layer, TrackingManager tracking, LocationService locationService) {
		super(layer, locationService);
		
		// Create actions
		this.poiLayer = new TargetPoiLayer(layer, this);
		
		// Image tracking
		this.tracking = tracking;
		
		// Force load all image features
		if (layer.referenceImages != null) {
			// Images from the layer definition are loaded right away, before any request; a key
			// that appears twice is loaded only once.
			for (ReferenceImage image : layer.referenceImages) {
				String key = imageKey(image.key);
				if (!imageKeys.containsKey(key)) {
					imageKeys.put(key, image.featuresUrl);
					AppEnvironment.requireInstance()
						.getRepository()
						.loadTrackingImage(image.featuresUrl, new ReferenceImageCallback(this, key));
				}
			}
		}
	}
	
	/* (non-Javadoc)
	 * @see com.pelvalia.poi.PoiDataManager#getTrigger()
	 */
	@Override
	protected ActionTrigger getTrigger() {
		return poiLayer;
	}
	
	@Override
	protected void notifyLocation(Location location) {
		// Don't
	}
	
	public void showPoisForImage(String imageKey) {
		
		// Each POI description is prefixed before the comparison, so imageKey must already be
		// prefixed: for layer demo and description cover it must equal demo_cover.
		for (POI poi : (Collection<POI>) getPoiMap().values()) {
			
			boolean active = false;
			// Only FTPoi entries carry an image description; other POIs never match.
			if (poi instanceof FTPoi) {
				if (imageKey.equals(imageKey(((FTPoi) poi).description))) {
					active = true;
				}
			}
			
			if (active) {
				ActionTrigger trigger = getTrigger();
				// TargetPoiLayer supplies its own location when this one is null and fires only
				// auto-trigger actions of POIs not in triggeredPois.
				trigger.triggerActions(poi, LocationService.getCurrentLocation());
			}	
		}
	}
	
	@Override
	public void requestData(Map attributes) {
		super.requestData(attributes);
		
		// Activate image targets
		for (Iterator it = imageKeys.keySet().iterator(); it.hasNext(); ) {
			String key = (String) it.next();
			if (tracking.hasTarget(key)) {
				tracking.setTargetActive(key, true);
			} else {
				Log.d(TAG, "Restoring reference image: " + key);
				AppEnvironment.requireInstance()
					.getRepository()
					.loadTrackingImage((String) imageKeys.get(key), new ReferenceImageCallback(this, key));
			}
		}
	}
	
	@Override 
	public void cancelRequest() {
		super.cancelRequest();
		
		// Deactivate all targets
		for (Iterator it = imageKeys.keySet().iterator(); it.hasNext(); ) {
			tracking.setTargetActive((String) it.next(), false);
		}
	}
	
	@Override
	public void applyResponse(PoiResponse response) {
		super.applyResponse(response);
		
		// Add links
		for (ReferenceImage image : (List<ReferenceImage>) response.referenceImages) {
			String key = imageKey(image.key);
			if (!imageKeys.containsKey(key)) {
				imageKeys.put(key, image.featuresUrl);
				AppEnvironment.requireInstance()
					.getRepository()
					.loadTrackingImage(image.featuresUrl, new ReferenceImageCallback(this, key));
			}
			// Links are replaced as a whole. Old ones are removed first, then each link is added
			// from this image to the prefixed target key with its transform matrix.
			if (image.hasLinks) {
				activeTargets.add(key);

				// Remove old links
				tracking.removeTargetLinks(key);
				
				// Add new links
				for (NavigationTarget target : (List<NavigationTarget>) image.links) {
					tracking.addTargetLink(key, imageKey(target.to), target.transform.matrix);
				}
			} else {
				// Images without links are removed from activeTargets, which isTargetActive
				// reports on.
				activeTargets.remove(key);
			}
		}
		
		
		// Check for error messages
		int errorCode = response.getErrorCode();
		// Error codes 20 to 29 inclusive are shown as a layer message when their text is
		// non-empty; other codes are not displayed here.
		if (errorCode >= 20 && errorCode <= 29) {
			String errorText = response.getErrorString();
			if (!TextUtils.isEmpty(errorText)) {
				PoiMessageView listener = getListener();
				if (listener != null) {
					listener.showLayerMessage(errorText);
				}
			}
		}
	}
	
	@Override
	public void selectPoi(POI poi) {
		super.selectPoi(poi);
		// The analytics tag is recorded only when an action was chosen, and only then is the POI
		// cast to FTPoi; executeAction runs either way.
		PoiAction action = selectAction(poi.actions);
		if (action != null) {
			AnalyticsHelper.tagClickAugment(getLayer(), poi.id, 
					action.contentType, ((FTPoi) poi).description);
		}
		
		executeAction(poi, action);
	}
	
	public boolean isTargetActive(String key) {
		return activeTargets.contains(key);
	}
	
	/**
	 * Layer specific image key
	 * @param descImageKey original key
	 */
	private String imageKey(String descImageKey) {
		// Prefixes the layer name so equal image keys from different layers stay distinct: layer
		// demo and key cover give demo_cover.
		return getLayer().getName() + "_" + descImageKey;
	}

	@Override
	public void handleResponse(BaseResponse response) {
		// Every response passed here is treated as a PoiResponse.
		applyResponse((PoiResponse) response);
	}

}
