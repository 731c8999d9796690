/*
 * Reply to a layer detail request; on success the "layer" object is parsed into a Layer20 by
 * LayerParser.
 */
package com.pelvalia.request;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerResponse extends BaseResponse{
    private Layer20 layer;

    public LayerResponse(JSONObject json) {
        super(json);
        if (isSuccess()) {
            try {
                // A missing or malformed layer object turns a successful code into -3 and leaves
                // layer null.
                this.layer = new LayerParser(json.getJSONObject("layer")).parse();
            } catch (JSONException e) {
                errorCode = -3;
            }
        }
    }

    /**
     * For local errors, getLayer returns null.
     */
    public LayerResponse(int error) {
        super(error);
    }
    
    public Layer20 getLayer() {
        return layer;
    }
}
