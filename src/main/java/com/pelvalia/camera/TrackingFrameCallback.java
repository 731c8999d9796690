/*
 * Passes the bytes of every preview frame to the controller's processFrame, for as long as this
 * object is the camera's preview callback.
 */
package com.pelvalia.camera;

import android.hardware.Camera;

/**
 * The preview callback of tracking: every frame goes to the tracker.
 */
class TrackingFrameCallback implements Camera.PreviewCallback {
    final CameraController controller;

    TrackingFrameCallback(CameraController controller) {
        this.controller = controller;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        controller.processFrame(data);
    }
}
