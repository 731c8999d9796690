/*
 * Listeners added here get onOrientationChanged calls until removed; getOrientation returns the
 * current code at any time.
 */
package com.pelvalia.ui;

/**
 * Gives the current orientation code and tells its listeners when it changes.
 */
public interface OrientationSource {
    public int getOrientation();

    public void addOrientationListener(OrientationListener listener);

    public void removeOrientationListener(OrientationListener listener);
}
