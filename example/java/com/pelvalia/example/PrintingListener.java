/*
 * Receives the SDK's layer and tracking callbacks and writes each one, with its arguments, to
 * standard output prefixed with "host:".
 */
package com.pelvalia.example;

import com.pelvalia.sdk.LayarSDKListener;

/** Prints the SDK's callbacks, as a host app would log them. */
class PrintingListener implements LayarSDKListener {

    public void onLayerLaunched(String layerId, String layerName) {
        System.out.println("host: onLayerLaunched(" + layerId + ", " + layerName + ")");
    }

    public void onReferenceImageTracked(String layerId, String layerName, String imageKey) {
        System.out.println("host: onReferenceImageTracked(" + layerId + ", " + layerName + ", " + imageKey + ")");
    }
}
