/*
 * Holds the rule for which of a POI's actions are listed: every action except those marked
 * auto-trigger-only.
 */
package com.pelvalia.player.geo.ui.biw;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;

/**
 * Actions menu of a POI's brief info view; its helper decides which actions are listed.
 */
public class BriefInfoViewActionsMenu {

    /**
     * Which of a POI's actions appear as rows in an action list.
     */
    public static class BriefInfoViewActionMenuHelper {

        /**
         * An auto-trigger-only action has no row: it runs when it comes in range.
         */
        public static boolean isActionViewable(POI poi, PoiAction action) {
            // The poi argument is not consulted; the result depends on the action alone.
            return !action.autoTriggerOnly;
        }
    }
}
