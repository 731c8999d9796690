package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Filter implements Parcelable {
    public static final Filter FILTER_GEO     = new Filter("geo");
    public static final Filter FILTER_RADIUS  = new Filter("radius");
    public static final Filter FILTER_KEYWORD = new Filter("keyword");

    public String type;
    public JSONObject params;

    public Filter(String type) {
        this.type = type;
    }

    /**
     * Reads type, then the params JSON text, in the same order writeToParcel writes them. A null
     * text, as written for a filter without params, leaves params null.
     */
    Filter(Parcel in) {
        this.type = in.readString();
        try {
            String json = in.readString();
            params = json == null ? null : new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(params == null ? null : params.toString());
    }

    public static final Parcelable.Creator<Filter> CREATOR = new FilterCreator();
}
