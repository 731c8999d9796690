package com.pelvalia.sdk;

/**
 * General callbacks for keeping track of the user journey through the LayarVisionSDK.
 */
public interface LayarSDKListener {

    /**
     * Called when a layer has been launched.
     *
     * @param layerId The unique ID of the Layer.
     * @param layerName The non-unique name of the Layer.
     */
    public void onLayerLaunched(String layerId, String layerName);

    /**
     * Called when a reference image has been tracked.
     *
     * @param layerId The unique ID of the Layer.
     * @param layerName The non-unique name of the Layer.
     * @param imageKey The key of the reference image that was recognized.
     */
    public void onReferenceImageTracked(String layerId, String layerName, String imageKey);

}
