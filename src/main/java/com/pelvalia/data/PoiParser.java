/*
 * Turns one POI JSON object into an FTPoi or a GeoPOI, chosen by the key its anchor object holds.
 * parsePoi picks the subclass, runs parseCommonFields to fill the shared fields, then
 * applyBiwStyle, then reads the anchor-specific fields. Errors among the common fields are logged
 * and turn into a null result. Anchor errors propagate to the caller as JSONException. The layer
 * is consulted only to decide whether a directions action is appended.
 */
package com.pelvalia.data;

import android.text.TextUtils;
import android.util.Log;

import com.pelvalia.data.layer.Layer20;
import com.pelvalia.render.anim.AnimationController;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parses a POI from JSON data to a POI object.
 */
public class PoiParser {
  public static final String tag = PoiParser.class.getSimpleName();
  
  /**
   * Parse the POI JSON data.
   * @return the {@link POI}, or null when a common field is missing or malformed
   * @throws JSONException if the anchor is missing or malformed
   */
  public static POI parsePoi(Layer20 layer, JSONObject poiJson, String biwStyle) throws JSONException {
    POI poi;

    JSONObject anchor = poiJson.getJSONObject("anchor");
    if (anchor == null) {
      throw new JSONException("Can't find anchor type");
    }
    // referenceImage is checked first, so an anchor holding both keys becomes an FTPoi.
    if (anchor.has("referenceImage")) {
      poi = new FTPoi();
      // If a common field fails, that method logs and returns null, and so does this one.
      if (parseCommonFields(layer, poiJson, poi) == null) {
        return null;
      }
      // The style is applied only after the common fields succeed, so a POI that failed them is
      // never styled.
      applyBiwStyle(poiJson, poi, biwStyle);
      ((FTPoi)poi).description = anchor.getString("referenceImage");
    }
    else if (anchor.has("geolocation")) {
      poi = new GeoPOI();
      if (parseCommonFields(layer, poiJson, poi) == null) {
        return null;
      }
      applyBiwStyle(poiJson, poi, biwStyle);
      // getJSONObject throws if geolocation is not an object, but lat, lon and alt use optDouble,
      // so a missing or non-numeric value becomes Float.NaN instead of an error.
      JSONObject geolocation = anchor.getJSONObject("geolocation");
      ((GeoPOI)poi).northing = (float) geolocation.optDouble("lat");
      ((GeoPOI)poi).easting = (float) geolocation.optDouble("lon");
      ((GeoPOI)poi).height = (float) geolocation.optDouble("alt");
    }
    else {
      // An anchor with neither key is rejected outright rather than returned as null.
      throw new JSONException("Anchor type is malformed");
    }
    
    return poi;
  }
  
  /** Parse the common fields in both the GeoPOI and the FTPOI. */
  private static POI parseCommonFields(Layer20 layer, JSONObject poiJson, POI poi) {
    try {
      // "id" wins over "poiId"; with neither present getString throws, and the catch below turns
      // that into a null result.
      if (poiJson.has("id")) {
        poi.id = poiJson.getString("id");
      }
      else {
        poi.id = poiJson.getString("poiId");
      }
      
      // The text object and its title are required. footnote and description are optional, since
      // isNull is true both for an absent key and for a JSON null.
      JSONObject text = poiJson.getJSONObject("text");
      poi.title = text.getString("title");
      if (!text.isNull("footnote")) {
        poi.footnote = text.getString("footnote");
      }
      if (!text.isNull("description")) {
        poi.descriptionText = text.getString("description");
      }
      if (!poiJson.isNull("icon")) {
        JSONObject icon = poiJson.getJSONObject("icon");
        // optInt yields 0 without a type. A top-level "type" read further down overrides this
        // value.
        poi.type = icon.optInt("type");
        if (!icon.isNull("url")) {
          poi.iconUrl = icon.getString("url");
        }
      }
      if (!poiJson.isNull("object")) {
        JSONObject object = poiJson.getJSONObject("object");
        poi.poiObject = new POI.POIObject();
        if (!object.isNull("url")) {
          poi.poiObject.url = object.optString("url");
        }
        if (!object.isNull("reducedURL")) {
          poi.poiObject.reducedUrl = object.optString("reducedURL");
        }
        if (!object.isNull("previewImage")) {
          poi.poiObject.previewImage = object.optString("previewImage");
        }
        // size defaults to a scale of 1 when absent.
        poi.poiObject.scale = (float) object.optDouble("size", 1);
        poi.poiObject.contentType = object.optString("contentType", null);
        // The content type picks the objectType: 3 for the l3d model type, 2 for the listed image
        // types, and 1 otherwise, including a missing contentType, since a null matches none of
        // the strings.
        if ("model/vnd.layar.l3d".equals(poi.poiObject.contentType)) {
          poi.objectType = 3;
        } else if (
            "image/vnd.layar.generic".equals(poi.poiObject.contentType) ||
            "image/jpeg".equals(poi.poiObject.contentType) ||
            "image/jpg".equals(poi.poiObject.contentType) ||
            "image/png".equals(poi.poiObject.contentType) ||
            "image/gif".equals(poi.poiObject.contentType)
        ) {
          poi.objectType = 2;
        } else {
          poi.objectType = 1;
        }
        
        // Inside a viewport, width and height are required, and a missing one aborts the whole
        // POI. Each flag keeps the value POI.Viewport was created with unless the JSON gives a
        // boolean.
        if (object.has("viewport")) {
          JSONObject viewport = object.getJSONObject("viewport");
          poi.poiObject.viewport = new POI.Viewport();
          poi.poiObject.viewport.width = viewport.getInt("width");
          poi.poiObject.viewport.height = viewport.getInt("height");
          poi.poiObject.viewport.zoomEnabled = viewport.optBoolean("scalable", poi.poiObject.viewport.zoomEnabled);
          poi.poiObject.viewport.scrollBarsEnabled = viewport.optBoolean("scrollable", poi.poiObject.viewport.scrollBarsEnabled);
          poi.poiObject.viewport.interactive = viewport.optBoolean("interactive", poi.poiObject.viewport.interactive);
        }
      }
  
      if (!poiJson.isNull("transform")) {
        JSONObject transform = poiJson.getJSONObject("transform");
        poi.transform = Transform.fromJson(transform);
      }
  
      if (!poiJson.isNull("type")) {
        poi.type = poiJson.getInt("type");
      }
  
      if (!poiJson.isNull("alt")) {
        // The flag lets an altitude of 0 be told apart from no altitude; relativeAlt follows the
        // same pattern.
        poi.hasAbsoluteAltitude = true;
        poi.absoluteAltitude = (float) poiJson.getDouble("alt");
      }
  
      if (!poiJson.isNull("relativeAlt")) {
        poi.hasRelativeAltitude = true;
        poi.relativeAltitude = (float) poiJson.getDouble("relativeAlt");
      }
      
      if (!poiJson.isNull("imageURL")) {
        // Trimming comes before the "null" check, so " null " is also cleared.
        poi.imageUrl = poiJson.getString("imageURL").trim();
      }
      
      // treat "null" given as a string as no image
      if ("null".equals(poi.imageUrl)) {
        poi.imageUrl = null;
      }
      
      // optJSONArray returns null both when actions is absent and when it is not an array.
      JSONArray actionsArray = poiJson.optJSONArray("actions");
      if (actionsArray == null) {
        // no actions given: only the directions action, if the layer offers it
        if (!layer.suppressesDirections() && layer.hasDirections()) {
          poi.actions = new PoiAction[1];
          poi.actions[0] = PoiAction.createDirectionsAction();
        } else {
          poi.actions = new PoiAction[0];
        }
      } else {
        ArrayList<PoiAction> actions = new ArrayList<PoiAction>(actionsArray.length());
  
        for (int i = 0; i < actionsArray.length(); i++) {
          // Entries for which PoiAction.fromJson returns null are dropped, so the result can be
          // shorter than the JSON array.
          PoiAction action = PoiAction.fromJson(actionsArray.getJSONObject(i), poi.poiType);
          if (action != null) {
            actions.add(action);
          }
        }
        
        if (!layer.suppressesDirections() && layer.hasDirections()) {
          // append the directions action after the given ones
          actions.add(PoiAction.createDirectionsAction());
        }
  
        poi.actions = new PoiAction[actions.size()];
        actions.toArray(poi.actions);
      }
      
      // Absent flags default to inFocus false, and showSmallBiw and showBiwOnClick true.
      poi.inFocus = poiJson.optBoolean("inFocus", false);
      poi.showSmallBiw = poiJson.optBoolean("showSmallBiw", true);
      poi.showBiwOnClick = poiJson.optBoolean("showBiwOnClick", true);
      poi.animations = AnimationController.parse(poiJson.optJSONObject("animations"));
    } catch (JSONException e) {
      // The partly filled poi is abandoned; parsePoi sees null and returns null.
      Log.e(tag, "JSONException:", e);
      return null;
    }
    
    return poi;
  }


  /**
   * Order of precedence: a non-empty per-POI biwStyle, then the layer default, then collapsing
   * POIs whose poiType is 4. Each of the first two returns after applying its name, even an
   * unrecognised one. For example, a biwStyle of "fancy" leaves collapsedBiw untouched and never
   * falls back to the layer default.
   */
  private static void applyBiwStyle(JSONObject poiJson, POI poi, String defaultStyleForLayar) {
    if (!poiJson.isNull("biwStyle")) {
      String biwStyle = poiJson.optString("biwStyle");
      if (!TextUtils.isEmpty(biwStyle)) {
        applyStyleName(biwStyle, poi);
        
        return;
      }
    }

    // fall back to the default style
    if (defaultStyleForLayar != null) {
      applyStyleName(defaultStyleForLayar, poi);
      
      return;
    }
    
    // no style given at all: POIs of class code 4 are collapsed
    if (poi.poiType == 4) {
      poi.collapsedBiw = true;
    }
  }

  /**
   * Only "collapsed" and "classic" change collapsedBiw; any other name leaves it as it was.
   */
  private static void applyStyleName(String biwStyle, POI poi) {
    if (biwStyle.equals("collapsed")) {
      poi.collapsedBiw = true;
    } else if (biwStyle.equals("classic")) {
      poi.collapsedBiw = false;
    }
  }
}
