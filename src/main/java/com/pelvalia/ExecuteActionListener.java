/*
 * Dialog button listener that runs a stored POI action, then dismisses the activity's tracked
 * dialog. The layer is read from the data manager at click time, not when the listener is built.
 */
package com.pelvalia;

import android.content.DialogInterface;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.poi.PoiDataManager;

class ExecuteActionListener implements DialogInterface.OnClickListener {
    final ActionHandlingActivity activity;
    final PoiDataManager session;
    final POI poi;
    final PoiAction action;

    ExecuteActionListener(ActionHandlingActivity activity, PoiDataManager session, POI poi, PoiAction action) {
        this.activity = activity;
        this.session = session;
        this.poi = poi;
        this.action = action;
    }

    public void onClick(DialogInterface dialog, int which) {
        activity.executeAction(session.getLayer(), poi, action);
        activity.dismissDialog();
    }
}
