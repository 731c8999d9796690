/*
 * Hands one preview frame to a caller's callback and then lets the rest of the stream go back to
 * tracking through the controller, so a single capture can ride on the normal preview without
 * stopping it.
 */
package com.pelvalia.camera;

import android.hardware.Camera;

/**
 * Gives one frame to a caller's callback, then puts the tracking callback back.
 */
class OneShotFrameCallback implements Camera.PreviewCallback {
    final CameraController controller;
    final Camera.PreviewCallback callback;

    OneShotFrameCallback(CameraController controller, Camera.PreviewCallback callback) {
        this.controller = controller;
        this.callback = callback;
    }

    public void onPreviewFrame(byte[] data, Camera camera) {
        // Restored first, so a callback that asks for another one-shot frame keeps it.
        controller.enableFrameProcessing();
        callback.onPreviewFrame(data, camera);
    }
}
