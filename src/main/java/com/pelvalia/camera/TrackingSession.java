/*
 * Wraps the tracking manager with one reset that clears both the frame state and the found QR
 * codes, so callers clear the two together.
 */
package com.pelvalia.camera;

import com.pelvalia.tracking.TrackingManager;

/**
 * What the tracker holds of the frames seen so far; reset when the screen pauses, so tracking
 * starts afresh on resume.
 */
public class TrackingSession {
    private final TrackingManager trackingManager;

    TrackingSession(TrackingManager trackingManager) {
        this.trackingManager = trackingManager;
    }

    /**
     * Drops the buffered frames, their results and the QR codes found.
     */
    public void reset() {
        trackingManager.cleanup();
        trackingManager.clearQRCodes();
    }
}
