/*
 * Filter for the action list adapter: on any action it dismisses the owning ActionListDialog and
 * returns false, whatever the action is.
 */
package com.pelvalia.ui2;

import com.pelvalia.adapter.ActionFilter;
import com.pelvalia.data.PoiAction;

class ActionSelectListener implements ActionFilter {

    final ActionListDialog owner;

    ActionSelectListener(ActionListDialog owner) {
        this.owner = owner;
    }

    public boolean intercept(PoiAction action) {
        // dismiss the action list once an item is clicked
        owner.dismiss();
        return false;
    }

}
