/*
 * Carries one layer's description between activities. LayerParser fills the package-private fields
 * from JSON, and the public getters read them. The Parcel constructor and writeToParcel copy every
 * field in one fixed order, which both must keep in step. Strings start as "" and arrays as empty,
 * so a layer built with the no-argument constructor holds no null there.
 */
package com.pelvalia.data.layer;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.data.Filter;
import com.pelvalia.data.PoiAction;
import com.pelvalia.data.ReferenceImage;
import com.pelvalia.util.GeoUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A layer as the server describes it: its texts and links, search radius, icons, reference
 * images, actions and filters. Passed between activities as a Parcelable.
 */
public class Layer20 implements Parcelable {
    /**
     * Package-private, so LayerParser in the same package can set them directly.
     */
    String id = "";
    String name = "";
    String title = "";
    String description = "";
    String publisher = "";
    String link = "";
    String url = "";
    String hostedUrl = "";
    String hostedText = "";
    String status = "";
    String cookieDomain = "";
    String cookieUrl = "";
    boolean hasDirections;
    boolean suppressesDirections;
    /**
     * Stays the empty array when the JSON has no iconSets.
     */
    String[] iconSets = new String[0];
    /**
     * LayerParser stores parsed colour values in these four fields.
     */
    int smallIcon;
    int mediumIcon;
    int largeIcon;
    int focusedIcon;
    /**
     * Created empty here; LayerParser appends to these lists instead of replacing them.
     */
    List<PoiAction> actions = new ArrayList<PoiAction>();
    List<Filter> filters = new ArrayList<Filter>();

    public int radius;
    public boolean radiusLocked;
    public boolean autoRadius;
    public int scope;
    public ReferenceImage[] referenceImages = new ReferenceImage[0];
    public String screenshotUrl = "";

    /**
     * Android looks up this field by name when it reads a Layer20 from a parcel.
     */
    public static final Parcelable.Creator<Layer20> CREATOR = new Layer20Creator();

    public Layer20() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; a change to one needs the same
     * change in the other.
     */
    Layer20(Parcel in) {
        id = in.readString();
        name = in.readString();
        title = in.readString();
        description = in.readString();
        publisher = in.readString();
        link = in.readString();
        url = in.readString();
        hostedUrl = in.readString();
        hostedText = in.readString();
        status = in.readString();
        cookieDomain = in.readString();
        cookieUrl = in.readString();
        hasDirections = GeoUtils.readBoolean(in);
        suppressesDirections = GeoUtils.readBoolean(in);
        iconSets = in.createStringArray();
        smallIcon = in.readInt();
        mediumIcon = in.readInt();
        largeIcon = in.readInt();
        focusedIcon = in.readInt();
        // createTypedArrayList builds new lists, replacing the empty defaults.
        actions = in.createTypedArrayList(PoiAction.CREATOR);
        filters = in.createTypedArrayList(Filter.CREATOR);
        radius = in.readInt();
        radiusLocked = GeoUtils.readBoolean(in);
        autoRadius = GeoUtils.readBoolean(in);
        scope = in.readInt();
        referenceImages = in.createTypedArray(ReferenceImage.CREATOR);
        screenshotUrl = in.readString();
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(publisher);
        dest.writeString(link);
        dest.writeString(url);
        dest.writeString(hostedUrl);
        dest.writeString(hostedText);
        dest.writeString(status);
        dest.writeString(cookieDomain);
        dest.writeString(cookieUrl);
        GeoUtils.writeBoolean(dest, hasDirections);
        GeoUtils.writeBoolean(dest, suppressesDirections);
        // writeStringArray records the length before the strings, so createStringArray can rebuild
        // the array.
        dest.writeStringArray(iconSets);
        dest.writeInt(smallIcon);
        dest.writeInt(mediumIcon);
        dest.writeInt(largeIcon);
        dest.writeInt(focusedIcon);
        dest.writeTypedList(actions);
        dest.writeTypedList(filters);
        dest.writeInt(radius);
        GeoUtils.writeBoolean(dest, radiusLocked);
        GeoUtils.writeBoolean(dest, autoRadius);
        dest.writeInt(scope);
        // Unlike writeTypedList above, writeTypedArray takes the flags and passes them on to each
        // ReferenceImage.
        dest.writeTypedArray(referenceImages, flags);
        dest.writeString(screenshotUrl);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getLink() {
        return link;
    }

    public String getUrl() {
        return url;
    }

    public String getHostedUrl() {
        return hostedUrl;
    }

    public String getHostedText() {
        return hostedText;
    }

    public String getStatus() {
        return status;
    }

    public String getCookieDomain() {
        return cookieDomain;
    }

    public String getCookieUrl() {
        return cookieUrl;
    }

    /**
     * Returns the live list, not a copy, so a caller's changes change the layer.
     */
    public List getFilters() {
        return filters;
    }

    public ReferenceImage[] getReferenceImages() {
        return referenceImages;
    }

    public List getActions() {
        return actions;
    }

    /**
     * Returns the String array itself, typed as Object[].
     */
    public Object[] getIconSets() {
        return iconSets;
    }

    public int getSmallIcon() {
        return smallIcon;
    }

    public int getMediumIcon() {
        return mediumIcon;
    }

    public int getLargeIcon() {
        return largeIcon;
    }

    public int getFocusedIcon() {
        return focusedIcon;
    }

    public boolean hasDirections() {
        return hasDirections;
    }

    public boolean suppressesDirections() {
        return suppressesDirections;
    }
}
