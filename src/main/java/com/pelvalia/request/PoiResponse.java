/*
 * Parses a layer's hotspot reply into POIs, deleted hotspot ids, reference images, layer-level
 * actions, an optional dialog, and layer settings such as radius and refresh hints. On success the
 * final settings take server values or defaults; otherwise they are set to zeros and nulls. Error
 * codes 20 to 29 also count as success, so those replies are parsed in full. The element lists are
 * public and filled only by the JSON constructor.
 */
package com.pelvalia.request;

import android.text.TextUtils;

import com.pelvalia.data.POI;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.PoiDialog;
import com.pelvalia.data.PoiParser;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.data.layer.Layer20;
import com.pelvalia.render.anim.AnimationController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PoiResponse extends PagedResponse {
    /**
     * The element types of these lists are named in their trailing comments.
     */
    public final List pois = new ArrayList(); //POI
    public final List deletedHotspots = new ArrayList(); // String
    public final List referenceImages = new ArrayList(); // ReferenceImage
    public ArrayList actions = new ArrayList(); // PoiAction
    public PoiDialog dialog = null;
    public final String action;
    public final String biwStyle;
    public final AnimationController animations;
    public final int radius;
    public final String showMessage;
    public final int refreshInterval;
    public final int refreshDistance;
    public final boolean fullRefresh;

    /**
     * Throws JSONException on a successful reply that lacks hotspots, or a dialog without a title
     * or description; LayerPoiRequest turns that into -3.
     */
    public PoiResponse(Layer20 layer, JSONObject json, String action) throws JSONException {
        super(json);

        this.action = action;
        this.dialog = null;
        this.actions.clear();
        
        if (isSuccess()) {
            String biwStyle = json.optString("biwStyle");
            // An empty biwStyle becomes null, and that value is passed to each POI's parser.
            this.biwStyle = TextUtils.isEmpty(biwStyle) ? null : biwStyle;
            this.animations = AnimationController.parse(json.optJSONObject("animations"));
            // -1 when the reply has no radius.
            this.radius = json.optInt("radius", -1);
            this.showMessage = json.optString("showMessage", null);
            // Defaults of 300 and 100 apply when absent, and fullRefresh defaults to true.
            this.refreshInterval = json.optInt("refreshInterval", 300);
            this.refreshDistance = json.optInt("refreshDistance", 100);
            this.fullRefresh = json.optBoolean("fullRefresh", true);
            JSONArray hotspots = json.getJSONArray("hotspots");
            for (int i = 0; i < hotspots.length(); i++) {
                POI poi = PoiParser.parsePoi(layer, hotspots.getJSONObject(i), this.biwStyle);
                // Null POIs from the parser are dropped; the others fill in missing animations
                // from the response-level set.
                if (poi != null) {
                    poi.animations.copyMissingFrom(this.animations);
                    pois.add(poi);
                }
            }

            // deletedHotspots is optional
            JSONArray deletedHotspots = json.optJSONArray("deletedHotspots");
            if (deletedHotspots != null) {
                int hotSpotCount = deletedHotspots.length();
                for (int i = 0; i < hotSpotCount; i++) {
                    this.deletedHotspots.add(deletedHotspots.getString(i));
                }
            }
            
            if (json.has("actions")) {
                JSONArray actionsJson = json.getJSONArray("actions");
                int length = actionsJson.length();
                for (int i = 0; i < length; i++) {
                    // Entries are added without a null check, so a null from fromJson is stored as
                    // is.
                    PoiAction poiAction = PoiAction.fromJson(actionsJson.getJSONObject(i), -1);
                    this.actions.add(poiAction);
                }
            }

            JSONObject dialogJson = json.optJSONObject("showDialog");
            if (dialogJson != null)  {
                // A dialog exists only when showDialog is present; iconUrl is an empty string when
                // iconURL is missing.
                dialog = new PoiDialog();
                dialog.title = dialogJson.getString("title");
                dialog.description = dialogJson.getString("description");
                dialog.iconUrl = dialogJson.optString("iconURL");

                if (dialogJson.has("actions")) {
                    JSONArray actionsJson = dialogJson.getJSONArray("actions");
                    int length = actionsJson.length();
                    ArrayList<PoiAction> actions = new ArrayList<PoiAction>();
                    for (int i = 0; i < length; i++) {
                        PoiAction poiAction = PoiAction.fromJson(actionsJson.getJSONObject(i), -1);
                        if (poiAction != null) {
                            actions.add(poiAction);
                        }
                    }
                    // Null actions were skipped above; when none remain, dialog.actions keeps its
                    // default.
                    if (!actions.isEmpty()) {
                        dialog.actions = new PoiAction[actions.size()];
                        actions.toArray(dialog.actions);
                    }
                }
            }
            
            if (json.has("referenceImages")) {
                // Parse the reference images
                JSONArray referenceImagesJson = json.getJSONArray("referenceImages");
                for (int i = 0; i < referenceImagesJson.length(); i++) {
                    // Reference images are parsed in reply order; LayerPoiRequest reads the
                    // layer's reference images for the next query.
                    ReferenceImage referenceImage = ReferenceImage.fromJson(referenceImagesJson.getJSONObject(i));
                    this.referenceImages.add(referenceImage);
                }
            }
        } else {
            // Error branch: the lists stay empty and dialog stays null.
            this.biwStyle = null;
            this.animations = null;
            this.radius = 0;
            this.showMessage = null;
            this.fullRefresh = false;
            this.refreshInterval = 0;
            this.refreshDistance = 0;
        }
    }

    public PoiResponse(int error) {
        super(error);
        this.action = null;
        this.biwStyle = null;
        this.animations = null;
        this.radius = 0;
        this.showMessage = null;
        this.fullRefresh = false;
        this.refreshInterval = 0;
        this.refreshDistance = 0;
    }

    /**
     * Code 23 counts as success, 30 does not, and 0 succeeds through the base check.
     */
    @Override
    public boolean isSuccess() {
        // error codes 20 to 29 count as success
        if (errorCode >= 20 && errorCode <= 29) return true;

        return super.isSuccess();
    }
}
