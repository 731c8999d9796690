/*
 * BaseResponse decides success, and only then is each entry of "layers" parsed, in order, into a
 * Layer20.
 */
package com.pelvalia.request;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.data.layer.LayerParser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The layers an image search found, from the response's "layers" array.
 */
public class ImageSearchResponse extends BaseResponse {
    public List<Layer20> layers = new ArrayList<Layer20>();

    public ImageSearchResponse(JSONObject json) {
        super(json);
        if (isSuccess()) {
            try {
                // A success response without a parseable "layers" array becomes error -3.
                JSONArray array = json.getJSONArray("layers");
                for (int i = 0; i < array.length(); i++) {
                    // An entry that is not a JSON object stops the loop, so layers keeps the
                    // entries parsed before it while errorCode becomes -3.
                    layers.add(new LayerParser(array.getJSONObject(i)).parse());
                }
            } catch (JSONException e) {
                errorCode = -3;
            }
        }
    }

    /**
     * The error constructor leaves layers empty, not null.
     */
    public ImageSearchResponse(int error) {
        super(error);
    }
}
