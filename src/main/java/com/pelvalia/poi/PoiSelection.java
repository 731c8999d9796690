package com.pelvalia.poi;

import com.pelvalia.data.POI;

/**
 * Tracks the selected POI and also receives the manager's data changes.
 */
public interface PoiSelection extends PoiDataListener {
	
	public void setSelectedPoi(POI poi, boolean invoke);
	
	public POI getSelectedPoi();
	
	public boolean isSelectedPoiShown();

	/** While locked, the renderer keeps the current selection. */
	public boolean isLocked();

}
