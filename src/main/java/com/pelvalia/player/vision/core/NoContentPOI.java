/*
 * POI placeholder for the no-content icon, starting with a fresh POIObject at scale 1.
 */
package com.pelvalia.player.vision.core;

import com.pelvalia.data.POI;

class NoContentPOI extends POI {

    public NoContentPOI() {
        super();
        this.poiObject = new POIObject();
        poiObject.scale = 1.0f;
    }
}
