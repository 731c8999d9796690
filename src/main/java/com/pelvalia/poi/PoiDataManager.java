/*
 * Keeps one layer's POIs in a map keyed by id, fetching them asynchronously and refetching by time
 * and by distance moved. requestData starts a cycle by posting a what-0 message to RefreshHandler,
 * which calls fetchData while requesting stays true. The finished request returns through
 * handleResponse into applyResponse, which merges the page into the map, adopts the server's
 * refresh interval, distance and default action, and queues the next fetch. onLocation can force
 * an early fetch. Merged results go to data listeners and the selection, and locations go to the
 * subclass's trigger.
 */
package com.pelvalia.poi;

import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.pelvalia.analytics.AnalyticsHelper;
import com.pelvalia.data.GeoPOI;
import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiComparator;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.request.BaseResponse;
import com.pelvalia.request.LayerPoiRequest;
import com.pelvalia.request.PoiResponse;
import com.pelvalia.request.RequestTask;
import com.pelvalia.request.ResponseListener;
import com.pelvalia.util.LayarHttpClient;
import com.pelvalia.util.ItemHolder;
import com.pelvalia.util.location.LocationObserver;
import com.pelvalia.util.location.LocationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class PoiDataManager implements ResponseListener, PoiSource,
		LocationObserver {

	private static final String TAG = PoiDataManager.class.getSimpleName();

	protected final Handler handler;

	private final Layer20 layer;

	/**
	 * applyResponse swaps in a new map instead of editing this one, so a map taken earlier from
	 * getPoiMap keeps its old contents.
	 */
	private Map pois = new HashMap();

	protected final ItemHolder helper = new ItemHolder();

	private PoiMessageView listener;

	private boolean stopped = false;

	/**
	 * True from requestData until cancelRequest. It blocks a second requestData, and
	 * RefreshHandler and onLocation do nothing while it is false.
	 */
	private boolean requesting;

	protected final LocationService locationProvider;

	private Location fetchLocation;

	private long lastFetchTime;

	/**
	 * This interval and the distance threshold below start at these values and are replaced by
	 * every response.
	 */
	private int refreshIntervalSeconds = 300;

	private int moveThresholdMeters = 100;

	/**
	 * Goes into request maps that lack an action key, and becomes refresh or update after each
	 * response depending on its fullRefresh flag.
	 */
	private String defaultAction = "refresh";

	private ActionHandler actionListener;

	private PoiSelection selection;

	private PoiRankComparator poiComparator = new PoiRankComparator();

	public PoiDataManager(Layer20 layer, LocationService locationProvider) {
		this.layer = layer;
		this.locationProvider = locationProvider;
		handler = new RefreshHandler(this);
	}

	/**
	 * Gets the layer that this PoiDataManager is handling.
	 * 
	 * @return the layer
	 */
	public Layer20 getLayer() {
		return layer;
	}

	public PoiSelection getSelection() {
		return selection;
	}

	public void setSelection(PoiSelection selection) {
		this.selection = selection;
	}

	public void setActionListener(ActionHandler listener) {
		// The trigger needs the handler too, because ActionTrigger ignores location updates while
		// its own listener is null.
		getTrigger().setListener(listener);
		this.actionListener = listener;
	}

	protected abstract ActionTrigger getTrigger();

	public void refresh() {
		requestData(new HashMap());
	}

	private final Set dataListeners = new HashSet();

	private final Set pendingIds = new HashSet();

	/**
	 * Does nothing while a cycle is active, so the caller's map is dropped then; forceRequest
	 * replaces the pending message instead. The map is modified in place to add the default
	 * action.
	 */
	public void requestData(Map data) {
		if (requesting) {
			return;
		}
		LayarHttpClient.setReferer("http://m.vendor.example/open/" + layer.getName());
		if (!data.containsKey("action")) {
			data.put("action", defaultAction);
		}
		Message m = Message.obtain(handler, 0);
		m.obj = data;
		// Keeps fetches at least refreshIntervalSeconds apart: with the default 300 s and a fetch
		// 120 s ago, the message goes out 180 000 ms later; after more than 300 s it goes at once.
		long elapsed = System.currentTimeMillis() - lastFetchTime;
		if (elapsed > refreshIntervalSeconds * 1000) {
			handler.sendMessage(m);
		} else {
			handler.sendMessageDelayed(m, refreshIntervalSeconds * 1000
					- elapsed);
		}
		locationProvider.addObserver(this);
		requesting = true;
	}

	/**
	 * Stops the cycle: queued fetch messages are dropped, a running request task is cancelled, and
	 * location updates stop.
	 */
	public void cancelRequest() {
		LayarHttpClient.setReferer(null);
		locationProvider.removeObserver(this);
		requesting = false;
		handler.removeMessages(0);
		if (task != null) {
			task.cancel(true);
		}
	}

	private RequestTask task = null;

	/**
	 * True only while a task is held and has reached FINISHED; applyResponse drops the task, so
	 * after a merge this returns false.
	 */
	public boolean isTaskFinished() {
		return task != null
				&& task.getStatus() == AsyncTask.Status.FINISHED;
	}

	/**
	 * Zeroing lastFetchTime makes any interval count as elapsed, so requestData posts at once.
	 * With a cycle running, the queued message is replaced by one carrying this map, which then
	 * gets no default action added.
	 */
	public void forceRequest(Map data) {
		lastFetchTime = 0;
		if (requesting) {
			handler.removeMessages(0);
			Message m = Message.obtain(handler, 0);
			m.obj = data;
			handler.sendMessage(m);
		} else {
			requestData(data);
		}
	}

	/**
	 * For the first page of a refresh, only POIs in this page survive and the rest are reported
	 * removed. For later pages or update responses, held POIs stay unless the server deletes them
	 * or shouldSkip rejects them.
	 */
	public void applyResponse(PoiResponse data) {
		List added = new ArrayList();
		List changed = new ArrayList();
		List removed = new ArrayList();
		Map newPois = new HashMap();
		boolean isRefresh = "refresh".equals(data.action);
	
		boolean scopeChanged = false;
		
		// A positive server radius overrides the layer's and counts as a scope change, which also
		// skips the auto-radius step below.
		if (data.radius > 0) {
			layer.radius = data.radius;
			scopeChanged = true;
		}
		if (!isRefresh || data.getPageIndex() > 0) {
			for (Object o : pois.keySet()) {
				String id = (String)o;
				POI state = (POI)pois.get(id);
				prepare(state);
				if (data.deletedHotspots.contains(id)
						|| shouldSkip(state, scopeChanged)) {
					removed.add(state);
				} else {
					newPois.put(id, state);
				}
			}
		}
		for (Object o : data.pois) {
			POI state = (POI)o;
			// A deleted id wins over the same POI in the page; it is reported removed even if it
			// was never held.
			if (data.deletedHotspots.contains(state.id)) {
				removed.add(state);
				continue;
			}
			prepare(state);
			if (!shouldSkip(state, scopeChanged)) {
				newPois.put(state.id, state);
				// Checked against the old map: an id held before this response is changed, a new
				// one is added.
				if (pois.containsKey(state.id)) {
					changed.add(state);
				} else {
					added.add(state);
				}
			}
		}
		// Example: held ids a and b, and a refresh first page with b and c, gives changed b, added
		// c and removed a.
		if (isRefresh && data.getPageIndex() == 0) {
			for (Object id : pois.keySet()) {
				if (!newPois.containsKey(id)) {
					removed.add(pois.get(id));
				}
			}
		}
		this.pois = newPois;
		// The next fetch is queued at least 10 s away even if the server sends less; an interval
		// of 0 becomes 10 000 ms.
		refreshIntervalSeconds = data.refreshInterval;
		moveThresholdMeters = data.refreshDistance;
		defaultAction = data.fullRefresh ? "refresh" : "update";
		Map map = new HashMap();
		map.put("action", defaultAction);
		// Dropping the pending fetch first leaves only the one queued here.
		handler.removeMessages(0);
		if (isRequesting()) {
			Message m = handler.obtainMessage(0, map);
			handler
					.sendMessageDelayed(m, Math.max(data.refreshInterval, 10) * 1000);
		}

		layer.getActions().clear();
		layer.getActions().addAll(data.actions);

		if (listener != null) {
			if (data.dialog != null) {
				listener.showActionsDialog(data.dialog);
			}
			if (data.showMessage != null) {
				listener.showLayerMessage(data.showMessage);
			}
		}

		boolean zoomLockChanged = false;
		// Only added and changed POIs from this response count, and the step is skipped when the
		// server set a radius. Example: a farthest POI at 200 m gives 210; one at 20 m gives 21,
		// raised to 30.
		if (layer.autoRadius && !scopeChanged) {
			List poisList = new ArrayList();
			poisList.addAll(added);
			poisList.addAll(changed);
			
			if (!poisList.isEmpty()) {
				Collections.sort(poisList, poiComparator);
				
				// widen the radius slightly beyond the farthest POI, at least 30
				POI poi = (POI)poisList.get(poisList.size() - 1);
				int scope = (int)(poi.distance * 1.05);
				if (scope < 30) {
					scope = 30;
				}
				layer.radius = scope;
				zoomLockChanged = true;
			}
		}
		if (zoomLockChanged || scopeChanged) {
			notifyScopeChanged(layer.radius);
		}

		if (data.getPageIndex() == 0) {
			AnalyticsHelper.tagGetPosition(layer, data.getErrorCode(),
					layer.radius);
		}
		// Listeners see the merged lists before the trigger re-checks POIs against the current
		// location.
		notifyDataChanged(added, changed, removed);

		notifyLocation(LocationService.getCurrentLocation());

		// Clearing the task makes isTaskFinished false and keeps reset and cancelRequest from
		// cancelling a task already done.
		task = null;
	}

	public void onLocation(Location location) {
		if (isRequesting() == false || location == null) {
			return;
		}
		// The first fix, or moving farther than moveThresholdMeters from where the last fetch ran,
		// fetches at once and ignores the time interval; for example, 150 m with the default 100
		// m. Smaller moves only update the trigger.
		if (fetchLocation == null  || fetchLocation.distanceTo(location) > moveThresholdMeters) {
			handler.removeMessages(0);
			Map map = new HashMap();
			map.put("action", defaultAction);
			Message m = Message.obtain();
			m.what = 0;
			m.obj = map;
			handler.sendMessage(m);
		}
		notifyLocation(location);
	}

	public boolean isRequesting() {
		return this.requesting;
	}

	public PoiMessageView getListener() {
		return listener;
	}

	public void setListener(PoiMessageView listener) {
		this.listener = listener;
	}

	public void addDataListener(PoiDataListener listener) {
		synchronized (dataListeners) {
			dataListeners.add(listener);
			List added = new ArrayList();
			added.addAll(pois.values());
			// A new listener gets every POI already held as one added list, unless none are held.
			if (!pois.isEmpty()) {
				listener.dataChanged(layer, added, Collections.emptyList(),
						Collections.emptyList());
			}
		}
	}

	public void removeDataListener(PoiDataListener listener) {
		synchronized (dataListeners) {
			dataListeners.remove(listener);
		}
	}

	/**
	 * Builds a new sorted list on each call; changing it does not change the map.
	 */
	public List getPois() {
		List list = new ArrayList();
		list.addAll(pois.values());
		Collections.sort(list, new PoiComparator());
		return list;
	}

	protected Map getPoiMap() {
		return pois;
	}

	protected void notifyLocation(Location location) {
		getTrigger().onLocationChanged(location);
	}

	/**
	 * Prepares the POI before its datum is displayed. You can put your
	 * initialization code here.
	 * 
	 * @param poi
	 *            the POI data
	 */
	protected void prepare(POI poi) {
		// Only GeoPOIs get their distance refreshed; without a current location the old distance
		// stays.
		Location location = LocationService.getCurrentLocation();
		if (poi instanceof GeoPOI && location != null) {
			((GeoPOI) poi).setDistanceFrom(location);
		}
	}

	/**
	 * Gets to know whether a POI datum from server side should be ignored by
	 * the client.
	 * 
	 * @param poi
	 *            the POI data
	 * @param isScopeChanged
	 *            whether the scope was changed in the last request
	 * 
	 * @return true if the POI datum should be ignored.
	 */
	protected boolean shouldSkip(POI poi, boolean isScopeChanged) {
		// Keeps every POI here; subclasses override this to filter.
		return false;
	}

	/**
	 * Runs from RefreshHandler. The location and time recorded here are what onLocation's distance
	 * check and requestData's interval check compare against.
	 */
	protected void fetchData(Map data) {
		fetchLocation = LocationService.getCurrentLocation();
		lastFetchTime = System.currentTimeMillis();
		task = new LayerPoiRequest(layer, data, fetchLocation)
				.executeAsync(this);
	}

	protected void notifyDataChanged(List added, List changed, List removed) {
		synchronized (dataListeners) {
			for (PoiDataListener dataListener : (Set<PoiDataListener>) dataListeners) {
				dataListener.dataChanged(layer, added, changed, removed);
			}
			// The selection is told after all registered listeners, still under the lock.
			if (selection != null) {
				selection.dataChanged(layer, added, changed, removed);
			}
		}
	}

	protected void notifyScopeChanged(int scope) {
		synchronized (dataListeners) {
			for (PoiDataListener listener : (Set<PoiDataListener>) dataListeners) {
				listener.scopeChanged(layer, scope);
			}
		}
	}

	public void selectPoi(POI poi) {
		if (poi == null) {
			return;
		}
		if (selection == null) {
			return;
		}
		// The current selection is cleared before the new POI is set with its invoke flag.
		selection.setSelectedPoi(null, false);
		if (poi != null) {
			selection.setSelectedPoi(poi, poi.invoke);
		}
	}

	public void executeAction(POI poi, PoiAction action) {
		if (poi == null || action == null) {
			return;
		}
		if (actionListener != null) {
			actionListener.executeAction(layer, poi, action);
		}
	}

	public void setDirectExecute(boolean doExecute) {
		ActionTrigger trigger = getTrigger();
		if (trigger != null) {
			trigger.setDirectExecute(doExecute);
		}
	}

	/**
	 * Returns the first non-null action that is not auto-trigger-only, or null when the array is
	 * null, empty or has none.
	 */
	protected PoiAction selectAction(PoiAction[] actions) {
		if (actions != null && actions.length > 0) {
			for (PoiAction action : actions) {
				if (action != null && action.autoTriggerOnly == false) {
					return action;
				}
			}
		}
		return null;
	}

	/**
	 * The held POIs, the selection and the requesting flag are kept, so queued fetches still run
	 * until cancelRequest.
	 */
	public void reset() {
		if (task != null) {
			task.cancel(true);
		}
		dataListeners.clear();
		setActionListener(null);
	}

	public void handleResponse(BaseResponse response) {
		// Any response type other than PoiResponse throws ClassCastException here.
		applyResponse((PoiResponse)response);
	}

}
