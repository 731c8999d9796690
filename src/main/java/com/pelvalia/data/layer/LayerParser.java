/*
 * Turns a layer JSON object into a new Layer20. Scalar keys are copied with optString, optInt and
 * optBoolean. The four icon keys are parsed as colour strings. The iconSets, referenceImages,
 * actions and filters arrays are converted element by element. Each parse call builds a new
 * Layer20, so one parser can run more than once.
 */
package com.pelvalia.data.layer;

import android.graphics.Color;

import com.pelvalia.data.Filter;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.ReferenceImage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a layer object, keyed by Layer20's member names, into a Layer20. Missing keys keep the
 * member's default.
 */
public class LayerParser {
    private final JSONObject json;

    public LayerParser(JSONObject json) {
        this.json = json;
    }

    /**
     * A JSONException comes from an array element that is not an object; a bad colour string makes
     * Color.parseColor throw IllegalArgumentException, which nothing here catches.
     */
    public Layer20 parse() throws JSONException {
        Layer20 layer = new Layer20();
        layer.id = json.optString("id", layer.id);
        layer.name = json.optString("name", layer.name);
        layer.title = json.optString("title", layer.title);
        layer.description = json.optString("description", layer.description);
        layer.publisher = json.optString("publisher", layer.publisher);
        layer.link = json.optString("link", layer.link);
        layer.url = json.optString("url", layer.url);
        layer.hostedUrl = json.optString("hostedUrl", layer.hostedUrl);
        layer.hostedText = json.optString("hostedText", layer.hostedText);
        layer.status = json.optString("status", layer.status);
        layer.cookieDomain = json.optString("cookieDomain", layer.cookieDomain);
        layer.cookieUrl = json.optString("cookieUrl", layer.cookieUrl);
        layer.screenshotUrl = json.optString("screenshotUrl", layer.screenshotUrl);
        layer.radius = json.optInt("radius", layer.radius);
        layer.radiusLocked = json.optBoolean("radiusLocked", layer.radiusLocked);
        layer.autoRadius = json.optBoolean("autoRadius", layer.autoRadius);
        layer.scope = json.optInt("scope", layer.scope);
        layer.hasDirections = json.optBoolean("hasDirections", layer.hasDirections);
        layer.suppressesDirections = json.optBoolean("suppressesDirections", layer.suppressesDirections);
        layer.smallIcon = parseColor("smallIcon");
        layer.mediumIcon = parseColor("mediumIcon");
        layer.largeIcon = parseColor("largeIcon");
        layer.focusedIcon = parseColor("focusedIcon");

        JSONArray iconSets = json.optJSONArray("iconSets");
        if (iconSets != null) {
            layer.iconSets = new String[iconSets.length()];
            for (int i = 0; i < iconSets.length(); i++) {
                // Elements are kept in their string form, so a number 3 becomes "3".
                layer.iconSets[i] = iconSets.get(i).toString();
            }
        }
        JSONArray referenceImages = json.optJSONArray("referenceImages");
        if (referenceImages != null) {
            // A present array replaces the empty default entirely and is sized to the JSON array.
            layer.referenceImages = new ReferenceImage[referenceImages.length()];
            for (int i = 0; i < referenceImages.length(); i++) {
                layer.referenceImages[i] = ReferenceImage.fromJson(referenceImages.getJSONObject(i));
            }
        }
        JSONArray actions = json.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                // Actions for which fromJson returns null are skipped, so the list can be shorter
                // than the JSON array.
                PoiAction action = PoiAction.fromJson(actions.getJSONObject(i), -1);
                if (action != null) {
                    layer.actions.add(action);
                }
            }
        }
        JSONArray filters = json.optJSONArray("filters");
        if (filters != null) {
            for (int i = 0; i < filters.length(); i++) {
                JSONObject params = filters.getJSONObject(i);
                // The filter's type comes from its "type" key, "" when missing, and the whole
                // object is kept as its params.
                Filter filter = new Filter(params.optString("type"));
                filter.params = params;
                layer.filters.add(filter);
            }
        }
        return layer;
    }

    /** A Color.parseColor string, or 0 when the key is missing. */
    private int parseColor(String key) {
        // optString without a default gives "" for a missing key, which maps to 0 here; e.g.
        // "#FF0000" gives opaque red, 0xFFFF0000.
        String value = json.optString(key);
        return value.length() == 0 ? 0 : Color.parseColor(value);
    }
}
