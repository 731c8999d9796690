/*
 * Adds the actions a dialog offers, which stay null when none are given.
 */
package com.pelvalia.data;

public class PoiDialog extends DialogInfo {
    public PoiAction[] actions = null;
}
