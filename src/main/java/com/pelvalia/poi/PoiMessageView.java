/*
 * Receiver for a layer's text message and actions dialog taken from responses.
 */
package com.pelvalia.poi;

import com.pelvalia.data.PoiDialog;

public interface PoiMessageView {
	
	void showLayerMessage(String message);
	
	void showActionsDialog(PoiDialog dialog);

}
