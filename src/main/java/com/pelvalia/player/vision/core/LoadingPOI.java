/*
 * POI placeholder for the loading indicator, with a fresh POIObject at scale 1.
 */
package com.pelvalia.player.vision.core;

import com.pelvalia.data.POI;

class LoadingPOI extends POI {

    public LoadingPOI() {
        super();
        this.poiObject = new POIObject();
        poiObject.scale = 1;
    }
}
