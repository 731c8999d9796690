/*
 * Callback interface; OrientationSource implementations call it on each change of orientation
 * code.
 */
package com.pelvalia.ui;

/**
 * Receives the orientation code (0, 1 or 3, as Surface.ROTATION_*) whenever an OrientationSource
 * sees it change.
 */
public interface OrientationListener {
    public void onOrientationChanged(int orientation);
}
