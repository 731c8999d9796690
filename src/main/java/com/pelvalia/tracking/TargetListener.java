/*
 * Target lifecycle callbacks that TrackingManager's notify methods call on each registered
 * listener.
 */
package com.pelvalia.tracking;

public interface TargetListener {

    void targetLoaded(String targetId);

    void targetUnloaded(String targetId);

    void targetsCleared();

    void targetTracked(String targetId);

    void targetLost(String targetId);
}
