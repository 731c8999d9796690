/*
 * Describes a reference image by thumbnail URL, key and features URL, plus optional navigation
 * links, and is built from JSON or from a parcel. fromJson fills every field. The parcel carries
 * only the three strings, so an unparcelled copy has hasLinks false and an empty links list.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceImage implements Parcelable{
    public String     thumbnailUrl;
    public String     key;
    public String     featuresUrl;
    public boolean    hasLinks   = false;
    public List<NavigationTarget> links = new ArrayList<NavigationTarget>();
    
    public ReferenceImage() {
    }
    
    /**
     * Reads the strings in the order writeToParcel writes them.
     */
    public ReferenceImage(Parcel in) {
        this.thumbnailUrl = in.readString();
        this.key = in.readString();
        this.featuresUrl = in.readString();
    }


    public static ReferenceImage fromJson(JSONObject jo) throws JSONException {
        ReferenceImage ri = new ReferenceImage();
        // optString returns an empty string, not null, for a missing name, so all three strings
        // are non-null after fromJson.
        ri.thumbnailUrl = jo.optString("thumbnailUrl");
        ri.key = jo.optString("key");
        ri.featuresUrl = jo.optString("featuresUrl");
        // hasLinks becomes true whenever the name exists, even for an empty array. A links value
        // that is not an array, or an entry that is not an object, throws JSONException out of
        // fromJson.
        if (jo.has("links")) {
            ri.hasLinks = true;
            JSONArray links = jo.getJSONArray("links");
            for (int i = 0; i < links.length(); i++) {
                NavigationTarget link = NavigationTarget.fromJson(links.getJSONObject(i));
                ri.links.add(link);
            }
        }
        return ri;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        // getFields lists the public fields, inherited ones included, and each is printed on its
        // own line. Fields that fail to read are skipped.
        Field[] fields = this.getClass().getFields();
        for (int i = 0; i < fields.length; i++) {
            try {
                Object obj = fields[i].get(this);
                sb.append("\n " + fields[i].getName() + " = "
                        + (obj == null ? "null" : obj.toString()));
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (o instanceof ReferenceImage) {
            ReferenceImage ri = (ReferenceImage) o;
            // Images match when both key and featuresUrl are equal; thumbnailUrl and links play no
            // part.
            return this.key.equals(ri.key) && this.featuresUrl.equals(ri.featuresUrl);
        }
        return false;
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.key);
        dest.writeString(this.featuresUrl);
    }

    public static final Parcelable.Creator<ReferenceImage> CREATOR = new ReferenceImageCreator();
}
