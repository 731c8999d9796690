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
     * Reads type, then the params JSON text, in the same order writeToParcel writes them.
     */
    Filter(Parcel in) {
        this.type = in.readString();
        try {
            params = new JSONObject(in.readString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeString(params.toString());
    }

    public static final Parcelable.Creator<Filter> CREATOR = new FilterCreator();
}
