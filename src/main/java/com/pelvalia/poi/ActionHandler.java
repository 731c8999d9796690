/*
 * Callback that either shows a dialog for a triggered POI action or executes that action for a
 * layer.
 */
package com.pelvalia.poi;

import android.app.Dialog;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.layer.Layer20;

public interface ActionHandler {
	
	Dialog showAutoTriggerDialog(POI poi, PoiAction action);
	
	void executeAction(Layer20 layer, POI poi, PoiAction action);

}
