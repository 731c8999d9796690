/*
 * VisionTracker that, after the base match tracking, passes each reference image match to the
 * activity's sdkListener with the layer id, layer name and the cartridge id as the image key.
 */
package com.pelvalia.sdk;

import com.pelvalia.analytics.VisionTracker;
import com.pelvalia.data.layer.Layer20;

/**
 * Makes sure the callback is triggered when a reference image has been tracked.
 */
class ReferenceTrackingPlayer extends VisionTracker {

    final LayarVisionActivity activity;

    ReferenceTrackingPlayer(LayarVisionActivity activity) {
        super();

        this.activity = activity;
    }

    @Override
    protected void trackVisionMatch(Layer20 layer20, String cartridgeId) {
        // Base tracking runs first, whether or not a listener is set.
        super.trackVisionMatch(layer20, cartridgeId);

        if (activity.sdkListener != null) {
            activity.sdkListener.onReferenceImageTracked(layer20.getId(), layer20.getName(), cartridgeId);
        }
    }
}
