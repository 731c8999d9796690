/*
 * Builds and sends the hotspot query for one layer and parses the reply into a PoiResponse.
 * fetchPois fills the caller's params map in place: it sets defaults for the action and location,
 * then syncs each layer filter with the params in both directions. On a first load the layer's
 * values go into the params; once a param exists, its value is written back into the filter's
 * JSON. It then sets or reads the radius and lists recognized reference images. Through
 * PagedRequest the page key is added too, so repeated nextPage calls keep using and updating the
 * same map.
 */
package com.pelvalia.request;

import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.data.Filter;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.player.PlayerConfig;
import com.pelvalia.util.CookieHelper;
import com.pelvalia.util.LayarHttpClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayerPoiRequest extends PagedRequest {
    private static final String TAG = LayerPoiRequest.class.getSimpleName();
    private Layer20 layer;
    /**
     * The initial map is replaced by the constructor's argument, which is used and modified
     * directly, so it must be mutable and not null; values are read back as Strings.
     */
    private Map params = new HashMap();
    private Location location;

    public LayerPoiRequest(Layer20 layer, Map params, Location location) {
        this.layer = layer;
        this.params = params;
        this.location = location;
    }

    protected PoiResponse fetchPois() {
        String action;
        
        // The default action "refresh" is written into the map so that later pages send the same
        // action.
        if (!params.containsKey("action")) {
            action = "refresh";
            params.put("action", action);
        } else {
            action = (String)params.get("action");
        }

        // Without a location, lat and lon are sent as "0.0"; alt is sent only when the fix has
        // one, rounded to whole metres, so 12.6 becomes "13".
        if (location != null) {
            params.put("lat", Double.toString(location.getLatitude()));
            params.put("lon", Double.toString(location.getLongitude()));
            
            if (location.hasAltitude()) {
                params.put("alt", Long.toString(Math.round(location.getAltitude())));
            }
        } else {
            params.put("lat", "0.0");
            params.put("lon", "0.0");
        }
        
        List filters = layer.getFilters();
        Iterator i = filters.iterator();
        int searchBoxIndex = 0;
        int sliderIndex = 0;
        while (i.hasNext()) {
            Filter filter = (Filter) i.next();
            // These shared filter constants are compared by identity.
            if (filter == Filter.FILTER_GEO || filter == Filter.FILTER_RADIUS || filter == Filter.FILTER_KEYWORD) {
                // geo, radius and keyword filters are not sent as filter parameters
            } else {
                try {
                    JSONObject json = filter.params;                
                    String type = json.getString("type");
                    // Keys are numbered by position among search boxes: the first is SEARCHBOX,
                    // the second SEARCHBOX_2, the third SEARCHBOX_3; the counter advances even for
                    // a box without a value.
                    if (type.startsWith("SEARCHBOX")) {
                        searchBoxIndex++;
                        if (json.has("value")) {
                            String fullType = "SEARCHBOX";
                            if (searchBoxIndex > 1) {
                                fullType += "_" + searchBoxIndex;
                            }
                            if (!params.containsKey(fullType)) {
                                // first load time, populate params with what's in the layer.
                                params.put(fullType, json.getString("value"));
                            } else {
                                // params has custom value, populate search box with params.
                                json.putOpt("value", params.get(fullType));
                            }
                        }
                    } else if (type.startsWith("RADIOLIST")) {
                        // Radio lists are keyed by their full type string with no numbering; if
                        // neither the layer nor the params hold a value, nothing is sent.
                        if (json.has("selectedvalue") && !params.containsKey(type)) {
                            // first load time, populate params with what's in the layer
                            params.put(type, json.getString("selectedvalue"));
                        } else if (params.containsKey(type)) {
                            // params has custom value, populate the radio list with params.
                            json.putOpt("selectedvalue", params.get(type));
                        }
                    } else if (type.startsWith("CUSTOM_SLIDER")) {
                        // Sliders are numbered like search boxes (CUSTOM_SLIDER, CUSTOM_SLIDER_2,
                        // ...), but a slider with no value throws JSONException on first load, and
                        // that filter is logged and skipped.
                        sliderIndex++;
                        String fullType = "CUSTOM_SLIDER";
                        if (sliderIndex > 1) {
                            fullType += "_" + sliderIndex;
                        }
                        if (!params.containsKey(fullType)) {
                            params.put(fullType, json.getString("value"));
                        } else {
                            json.putOpt("value", params.get(fullType));
                        }
                    } else if (type.startsWith("CHECKBOXLIST")) {
                        JSONArray selectedValues = json.optJSONArray("selectedvalues");
                        if (selectedValues != null && !params.containsKey(type)) {
                            // Joins the selected values with commas, so ["a","b","c"] becomes
                            // "a,b,c"; an empty array still puts an empty string.
                            String checkedValuesStr = "";
                            for (int si = 0, ssize = selectedValues.length(); si < ssize; si++) {
                                if (checkedValuesStr.length() == 0) {
                                    checkedValuesStr = selectedValues.getString(si);
                                } else {
                                    checkedValuesStr += "," + selectedValues.getString(si);
                                }
                            }
                            params.put(type, checkedValuesStr);
                        } else if (params.containsKey(type)) {
                            // An empty string leaves the filter's selectedvalues as they were;
                            // otherwise the comma list is split back into a JSON array.
                            String csv = (String)params.get(type);
                            if (!TextUtils.isEmpty(csv)) {
                                String[] values = csv.split(",");
                                if (values != null && values.length > 0) {
                                    JSONArray valuesArray = new JSONArray();
                                    for (String value : values) {
                                        valuesArray.put(value);
                                    }
                                    json.put("selectedvalues", valuesArray);
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    // A malformed filter is logged and skipped; the remaining filters are still
                    // processed, and params already set for this filter stay.
                    Log.e(TAG, "Exception parsing filters", e);
                }
            }
        }
        
        // A radius param overrides the layer's radius and must parse as an integer, otherwise
        // NumberFormatException leaves fetchPois; when the layer's radius is locked and no param
        // is given, no radius is sent.
        if (params.containsKey("radius")) {
            layer.radius = Integer.valueOf((String)params.get("radius")); 
        } else if (!layer.radiusLocked) {
            // make sure the radius is in the params.
            params.put("radius", "" + layer.radius);
        }

        // The array is expected to be non-null; when it is empty, no reference image parameter is
        // sent.
        ReferenceImage[] images = layer.getReferenceImages();
        if (images.length > 0) {
            // Joins the keys with commas, so keys k1 and k2 become "k1,k2".
            StringBuilder keys = new StringBuilder(images[0].key);
            for (int ii = 1; ii < images.length; ii++) {
                keys.append("," + images[ii].key);
            }
            params.put("recognizedReferenceImage", keys.toString());
        }
                
        // PagedRequest's buildUrl adds the page key before the base URL is built.
        String url = buildUrl("/api/layer/pois/" + layer.getId() + "/", params);
        
        try {
            HttpGet request = new HttpGet(url);
            // Cookies go only to layers with a cookie domain and are sent both in a custom header
            // and in the standard Cookie header.
            if (layer.getCookieDomain() != null) {
                String cookieHeader = CookieHelper.getInstance().getCookieHeader(layer.getCookieUrl());
                if (cookieHeader != null && cookieHeader.length() > 0) {
                    request.setHeader("X-Layar-Dev-Cookies", cookieHeader);
                    request.addHeader("Cookie", cookieHeader);
                }
            }
            HttpResponse response = LayarHttpClient.executeOAuth(new HttpHost(PlayerConfig.getInstance().getServerHost()), request);
            // The HTTP status is not checked; the body is parsed whatever it is.
            String responseStr = LayarHttpClient.readResponseBody(url, response);
            JSONObject json = new JSONObject(responseStr);
            // The action sent is passed along so the response records which action produced it.
            return new PoiResponse(layer, json, action);
        } catch (IOException e) {
            // I/O and parse failures both give -3; only the parse failure is logged.
            return new PoiResponse(-3);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to parse JSON:", e);
            return new PoiResponse(-3);
        }
    }
    
    @Override
    protected BaseResponse doRequest() {
        return fetchPois();
    }
}
