/*
 * PoiSelection that ignores scope and data changes and never has a selection. It reports no
 * selected POI, nothing shown and not locked, and selecting does nothing.
 */
package com.pelvalia.player.vision.target;

import com.pelvalia.data.POI;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.poi.PoiSelection;

import java.util.List;

/**
 * Ignores any scope/data changes
 */
public class NoOpPoiListener implements PoiSelection {

	@Override
	public void scopeChanged(Layer20 layer, int scope) {
	}
	
	@Override
	public void dataChanged(Layer20 layer, List added, List changed,
			List removed) {
	}

	/* (non-Javadoc)
	 * @see com.pelvalia.poi.PoiSelection#getSelectedPoi()
	 */
	@Override
	public POI getSelectedPoi() {
		// Always null, since nothing is ever stored by setSelectedPoi.
		return null;
	}

	/* (non-Javadoc)
	 * @see com.pelvalia.poi.PoiSelection#isSelectedPoiShown()
	 */
	@Override
	public boolean isSelectedPoiShown() {
		return false;
	}

	/* (non-Javadoc)
	 * @see com.pelvalia.poi.PoiSelection#setSelectedPoi(com.pelvalia.data.POI, boolean)
	 */
	@Override
	public void setSelectedPoi(POI selectedPoi, boolean invoke) {
	}

	@Override
	public boolean isLocked() {
		return false;
	}

}
