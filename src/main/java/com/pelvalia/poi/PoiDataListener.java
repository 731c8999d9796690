/*
 * Callback for changes to a layer's POI set (added, changed and removed lists) and to its scope.
 */
package com.pelvalia.poi;

import com.pelvalia.data.layer.Layer20;

import java.util.List;

public interface PoiDataListener {

	void dataChanged(Layer20 layer, List added, List changed, List removed);

	void scopeChanged(Layer20 layer, int newScope);
}
