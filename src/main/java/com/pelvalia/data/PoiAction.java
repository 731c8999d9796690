package com.pelvalia.data;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.URLUtil;

import com.pelvalia.player.R;
import com.pelvalia.util.AppEnvironment;
import com.pelvalia.util.GeoUtils;
import com.pelvalia.util.IntentUtils;
import com.pelvalia.util.LogTags;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Action object for a poi based on the json received from the server, contains type and type-specific value
 */
public class PoiAction implements Parcelable {

    private static final String LOG_TAG = LogTags.tagFor(PoiAction.class);

    /** The resource id to use for the title of the action */
    public int titleResId;

    /** The media type reference for the click action */
    public int mediaType;

    /** The label to display for this action */
    public String label;

    /** The actual action to be performed; URL, activity, etc. */
    public String uri;

    /** For autotrigger activities */
    public boolean autoTrigger = false;

    /**
     * If true, effectively removes the label for the item in the list; item is instead triggered as soon as it is in
     * range.
     */
    public boolean autoTriggerOnly = false;

    /** The range within which to automatically trigger the action */
    public int autoTriggerRange;

    /** Dialog information */
    public PoiDialog dialog = null;

    public String params;
    public int activityType;

    public String contentType;
    public boolean closeWebView;
    public boolean showActivity;
    public String activityMessage;
    public boolean enabled = false;

    public String httpMethod;
    
    /**
     * Field order must match writeToParcel exactly; adding a field means changing both.
     */
    public PoiAction(Parcel in) {
        mediaType = in.readInt();
        httpMethod = in.readString();
        activityType = in.readInt();
        uri = in.readString();
        params = in.readString();
        closeWebView = GeoUtils.readBoolean(in);
        showActivity = GeoUtils.readBoolean(in);
        activityMessage = in.readString();
        enabled = GeoUtils.readBoolean(in);
        label = in.readString();
        titleResId = in.readInt();
        autoTrigger = GeoUtils.readBoolean(in);
        autoTriggerOnly = GeoUtils.readBoolean(in);
        autoTriggerRange = in.readInt();
        contentType = in.readString();
        if (GeoUtils.readBoolean(in)) {
            dialog = new PoiDialog();
            dialog.title = in.readString();
            dialog.description = in.readString();
            dialog.iconUrl = in.readString();
            dialog.actions = in.createTypedArray(CREATOR);
        }
    }

    public PoiAction() {
        super();
    }

    /**
     * Returns the media type constant for an action type string
     * 
     * @param actionType the action type in string form
     * @return the media type constant
     */
    public static int mediaTypeFor(String actionType) {
        // The exact "text/plain" check has to come before the "text" prefix check, or plain text
        // would map to 5 instead of 4.
        if (actionType.equals("text/plain")) {
            return 4;
        }
        if (actionType.startsWith("text")) {
            return 5;
        }
        if (actionType.startsWith("audio")) {
            return 6;
        }
        if (actionType.startsWith("video")) {
            return 7;
        }
        // Unknown types fall through to 8, the same as the internal type. Example: a missing
        // contentType gives "" from optString, which maps to 8.
        if (actionType.equals("application/vnd.layar.internal")) {
            return 8;
        }
        if (actionType.equals("application/vnd.layar.async")) {
            return 9;
        }
        return 8;
    }
    
    /**
     * Creates a built-in "take me there" action
     */
    public static PoiAction createDirectionsAction() {
        PoiAction action = new PoiAction();
        // Media type 10 shows as TAKE_ME_THERE in getTypeName. No uri is set, so uri stays null.
        action.mediaType = 10;
        action.activityType = 6;
        action.titleResId = R.string.poi_action_directions;
        return action;
    }

    /**
     * Returns null when the uri is missing, empty or unusable, or when any required JSON value
     * (including a dialog's title or description) is missing.
     */
    public static PoiAction fromJson(JSONObject actionJson, int surfaceType) {
        try {
            //Don't crash on non-existing "uri" attribute
            String uriString = actionJson.isNull("uri") ? null : actionJson.getString("uri");
            
            //Label can be optionally empty
            String labelText = actionJson.optString("label", "");      

            boolean validUri = false;   
            String scheme = null;
            int schemeCorrectedMediaType = 0;

            //If URI is not null or empty, check if it's a valid one
            if (!TextUtils.isEmpty(uriString)) {
                validUri = URLUtil.isValidUrl(uriString);
            
                //There is a scheme, so adapt appropriately
                if(!validUri) {
                    Uri uri = Uri.parse(uriString);
                    if(uriString != null && !TextUtils.isEmpty(uriString) && !TextUtils.isEmpty(uri.getScheme())) {
                        scheme = uri.getScheme();
                        if(!TextUtils.isEmpty(scheme) && !scheme.equals("rtsp")) {
                            //If action is anything other than one of these, and no-one can handle it, then ignore
                            if(scheme.equals("audio") || scheme.equals("video") || scheme.equals("layar") ||
                               scheme.equals("layarshare") || scheme.equals("sms")) {
                                
                                schemeCorrectedMediaType = 1;
                                validUri = true;
                            } else {
                                //Ask whether some app can handle it
                                AppEnvironment appEnv = AppEnvironment.requireInstance();
                                PackageManager pm = appEnv.getPackageManager();
                                Intent customIntent = new Intent(Intent.ACTION_VIEW, uri);
                                validUri = IntentUtils.hasHandler(pm, customIntent);
                            }
                        }
                    }
                }
            }

            if (TextUtils.isEmpty(uriString) || !validUri && !uriString.startsWith("www.")) {
                Log.e("ArBrowser", "Action structure malformed: " + uriString);
                return null;
            }

            PoiAction action = new PoiAction();
            action.mediaType = mediaTypeFor(actionJson.optString("contentType"));
            action.contentType = actionJson.optString("contentType");
            action.httpMethod = actionJson.optString("method");
            action.activityType = actionJson.optInt("activityType");
            action.uri = uriString;
            if(schemeCorrectedMediaType != 0 && scheme != null) {
                if(!uriString.startsWith(scheme+"://")) {
                    action.uri = uriString.replace(scheme+":", scheme+"://");
                    Log.e("ArBrowser", "malformed scheme tag, corrected"+action.uri);                
                }
            }

            if (action.uri.startsWith("http://m.ar-browser.example/open/")) {
                action.uri = "layar://" + action.uri.substring("http://m.ar-browser.example/open/".length());
            }

            // Parsing the audio and video protocols
            if (action.uri.startsWith("audio://")) {
                action.uri = action.uri.replaceFirst("audio://", "http://");
                action.mediaType = 6;
                action.activityType = 2;
            } else if (action.uri.startsWith("video://")) {
                action.uri = action.uri.replaceFirst("video://", "http://");
                action.mediaType = 7;
                action.activityType = 3;
            }
            // http and https with internal schemes should load in the webview
            else if (action.mediaType == 8 && (action.uri.startsWith(
                    "http://") || action.uri.startsWith("https://"))) {
                action.mediaType = 5;
            }
            // Internal layar and layarshare links get their pluses encoded as spaces
            else if (action.mediaType == 8 && (action.uri.startsWith("layarshare://") || action.uri.startsWith("layar://"))) {
                // "+" is replaced by an encoded space, so "a+b" becomes "a%20b".
                action.uri = action.uri.replace("+", "%20");
            } else if (action.uri.startsWith("www.")) {
                action.uri = "http://" + uriString;
                action.mediaType = 5;
            }

            if (!actionJson.isNull("params")) {
                action.params = actionJson.getString("params");
            }
            action.closeWebView = actionJson.optBoolean("closeBiw", false);
            action.showActivity = actionJson.optBoolean("showActivity", true);

            if (!actionJson.isNull("activityMessage")) {
                action.activityMessage = actionJson.getString("activityMessage");
            }
            action.label = labelText;

            // Surface 3 turns auto-trigger on only when autoTriggerRange is present. Surface 4
            // reads the explicit flags. Any other surface never auto-triggers.
            switch (surfaceType) {
                case 3:
                    if (!actionJson.isNull("autoTriggerRange")) {
                        action.autoTrigger = true;
                        action.autoTriggerOnly = actionJson.optBoolean("autoTriggerOnly", false);
                        action.autoTriggerRange = actionJson.getInt("autoTriggerRange");
                    }
                    break;
                case 4:
                    action.autoTrigger = actionJson.optBoolean("autoTrigger", false);
                    action.autoTriggerOnly = actionJson.optBoolean("autoTriggerOnly", false);
                    break;
            }

            // Nested actions are parsed recursively with the same surfaceType. Invalid ones are
            // dropped, and dialog.actions stays null if none survive.
            JSONObject dialogJson = actionJson.optJSONObject("showDialog");
            if (dialogJson != null) {
                action.dialog = new PoiDialog();
                action.dialog.title = dialogJson.getString("title");
                action.dialog.description = dialogJson.getString("description");
                action.dialog.iconUrl = dialogJson.optString("iconURL");

                // check if the dialog contains actions
                if (dialogJson.has("actions")) {
                    // get the json array containing the actions
                    JSONArray jsonActions = dialogJson.getJSONArray("actions");

                    // get the number of actions
                    int length = jsonActions.length();
                    List<PoiAction> actions = new ArrayList<PoiAction>();
                    for (int i = 0; i < length; i++) {
                        // parse the json actions
                        PoiAction poiAction = PoiAction.fromJson(jsonActions.getJSONObject(i), surfaceType);
                        if (poiAction != null) {
                            actions.add(poiAction);
                        }
                    }

                    if (!actions.isEmpty()) {
                        action.dialog.actions = new PoiAction[actions.size()];
                        actions.toArray(action.dialog.actions);
                    }
                }

                // An action that opens a dialog is never auto-triggered, whatever the JSON said.
                action.autoTrigger = false;
                action.autoTriggerOnly = false;
            }

            return action;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * @return true iff the POI action uses the HTTP GET method
     */
    public boolean usesGetMethod() {
        // POI action uses GET by default
        return TextUtils.isEmpty(httpMethod) || httpMethod.equalsIgnoreCase("GET");
    }

    @Override
    public String toString() {
        return this.label + " [" + getTypeName() + " : " + this.uri + "]";
    }

    private String getTypeName() {
        // Unmatched codes print "N/A"; this is only used by toString.
        switch (mediaType) {
            case 8:
                return "INTERNAL";
            case 5:
                return "HTTP";
            case 2:
                return "LOCK";
            case 4:
                return "PLAIN";
            case 6:
                return "AUDIO";
            case 7:
                return "VIDEO";
            case 9:
                return "ASYNC";
            case 101:
                return "SCREENSHOT";
            case 102:
                return "EMAIL";
            case 103:
                return "SHARE_FACEBOOK";
            case 104:
                return "SHARE_TWITTER";
            case 105:
                return "STAR";
            case 10:
                return "TAKE_ME_THERE";
        }
        return "N/A";
    }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must mirror the Parcel constructor field for field.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mediaType);
        dest.writeString(httpMethod);
        dest.writeInt(activityType);
        dest.writeString(uri);
        dest.writeString(params);
        GeoUtils.writeBoolean(dest, closeWebView);
        GeoUtils.writeBoolean(dest, showActivity);
        dest.writeString(activityMessage);
        GeoUtils.writeBoolean(dest, enabled);
        dest.writeString(label);
        dest.writeInt(titleResId);
        GeoUtils.writeBoolean(dest, autoTrigger);
        GeoUtils.writeBoolean(dest, autoTriggerOnly);
        dest.writeInt(autoTriggerRange);
        dest.writeString(contentType);
        // A flag tells whether the dialog follows.
        GeoUtils.writeBoolean(dest, dialog != null);
        if (dialog != null) {
            dest.writeString(dialog.title);
            dest.writeString(dialog.description);
            dest.writeString(dialog.iconUrl);
            dest.writeTypedArray(dialog.actions, flags);
        }
    }

    public static final Parcelable.Creator<PoiAction> CREATOR = new PoiActionCreator();
}
