/*
 * Handles a button press in the POI action dialog. It always dismisses the owning dialog first.
 * For the overflow button it then opens the full action list; otherwise it passes the bound
 * action, with the owner's layer and POI, to the owner's callback when one is set.
 */
package com.pelvalia.ui2;

import android.content.DialogInterface;

import com.pelvalia.data.PoiAction;

class ActionClickListener implements DialogInterface.OnClickListener {

    final PoiActionDialog owner;
    final boolean showList;
    final PoiAction action;

    ActionClickListener(PoiActionDialog owner, boolean showList, PoiAction action) {
        this.owner = owner;
        this.showList = showList;
        this.action = action;
    }

    public void onClick(DialogInterface dialog, int which) {
        owner.dismiss();
        // The overflow button still carries an action, but that action is ignored here because the
        // list shows every action anyway.
        if (showList) {
            owner.openActionList();
        } else {
            if (owner.callback != null) {
                owner.callback.executeAction(owner.layer, owner.poi, action);
            }
        }
    }

}
