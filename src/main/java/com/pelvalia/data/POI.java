/*
 * Holds one point of interest and moves it between components as a Parcelable. writeToParcel and
 * readFromParcel must list fields in exactly the same order and types. A boolean goes before each
 * optional nested object, so the reader knows whether its fields follow. Only part of the state
 * travels: the offsets, orientation, model, kind, style, status, sortOrder, dialog, hasDetails,
 * invoke and animations are not parcelled and keep their defaults after reading.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.render.anim.AnimationController;
import com.pelvalia.util.GeoUtils;

/**
 * A point of interest of a layer: what PoiParser reads from a hotspot and the renderers draw.
 * The parcel carries the base part, class code first; subclasses append their own fields.
 */
public class POI implements Parcelable {

    /** The POI's content object: what is drawn in place of the icon. */
    public static class POIObject {
        public String url;
        public String reducedUrl;
        public String previewImage;
        public String contentType;
        public float scale = 1;
        public Viewport viewport;
    }

    /** The size and behaviour of an HTML object's view. */
    public static class Viewport {
        public int width;
        public int height;
        public boolean zoomEnabled;
        public boolean scrollBarsEnabled;
        public boolean interactive;
    }

    /** A 3D model's scale and sources, compared when a POI is updated. */
    public static class Model {
        public float scale = 1;
        public String primarySource;
        public String secondarySource;
    }

    public String id;
    /** The class code: 3 for GeoPOI, 4 for FTPoi. */
    public int poiType;
    /** The server's own "type" value. */
    public int type;
    public String title;
    public String footnote;
    public String descriptionText;
    public String iconUrl;
    public String imageUrl;
    public int objectType;
    public POIObject poiObject;
    public Transform transform;
    public PoiAction[] actions;
    /**
     * Each POI gets its own controller; it is not parcelled, so a POI built from a parcel starts
     * with a fresh one.
     */
    public AnimationController animations = new AnimationController();
    public boolean hasAbsoluteAltitude;
    public float absoluteAltitude;
    public boolean hasRelativeAltitude;
    public float relativeAltitude;
    public boolean inFocus;
    public boolean showSmallBiw;
    public boolean showBiwOnClick;
    public boolean collapsedBiw;
    /** Distance in metres from the user. */
    public int distance;
    public float offsetX;
    public float offsetY;
    public float orientation;
    public Model model;
    public int kind;
    public int style;
    public boolean hasDetails;
    public boolean invoke;
    public int status;
    public int sortOrder;
    public PoiDialog dialog;

    public POI() {
    }

    /**
     * The base POI answers level 0 whatever the screen density.
     */
    public int getLevel(int screenDensity) {
        return 0;
    }

    /** 1 when the POI lies within the given scope radius, else 0. */
    public int inScope(int scope) {
        // The bound is inclusive: with scope 500, distance 500 gives 1 and distance 501 gives 0.
        return distance <= scope ? 1 : 0;
    }

    public int describeContents() {
        // 0 tells Android that the parcel holds no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(poiType);
        dest.writeString(id);
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(footnote);
        dest.writeString(descriptionText);
        dest.writeString(iconUrl);
        dest.writeString(imageUrl);
        dest.writeInt(objectType);
        // The flag tells the reader whether the nested fields follow; a null poiObject writes only
        // the flag.
        GeoUtils.writeBoolean(dest, poiObject != null);
        if (poiObject != null) {
            dest.writeString(poiObject.url);
            dest.writeString(poiObject.reducedUrl);
            dest.writeString(poiObject.previewImage);
            dest.writeString(poiObject.contentType);
            dest.writeFloat(poiObject.scale);
            // The same scheme one level down: the viewport's five fields follow only when it is
            // non-null.
            GeoUtils.writeBoolean(dest, poiObject.viewport != null);
            if (poiObject.viewport != null) {
                dest.writeInt(poiObject.viewport.width);
                dest.writeInt(poiObject.viewport.height);
                GeoUtils.writeBoolean(dest, poiObject.viewport.zoomEnabled);
                GeoUtils.writeBoolean(dest, poiObject.viewport.scrollBarsEnabled);
                GeoUtils.writeBoolean(dest, poiObject.viewport.interactive);
            }
        }
        // writeParcelable records the class name with the object, so a null transform comes back
        // as null.
        dest.writeParcelable(transform, flags);
        // writeTypedArray records the length, or null, before the elements; createTypedArray
        // rebuilds them with PoiAction.CREATOR.
        dest.writeTypedArray(actions, flags);
        GeoUtils.writeBoolean(dest, hasAbsoluteAltitude);
        dest.writeFloat(absoluteAltitude);
        GeoUtils.writeBoolean(dest, hasRelativeAltitude);
        dest.writeFloat(relativeAltitude);
        GeoUtils.writeBoolean(dest, inFocus);
        GeoUtils.writeBoolean(dest, showSmallBiw);
        GeoUtils.writeBoolean(dest, showBiwOnClick);
        GeoUtils.writeBoolean(dest, collapsedBiw);
        dest.writeInt(distance);
    }

    public void readFromParcel(Parcel in) {
        // poiType is read back here as the first int, so the parcel must be positioned at the
        // start of what writeToParcel wrote.
        poiType = in.readInt();
        id = in.readString();
        type = in.readInt();
        title = in.readString();
        footnote = in.readString();
        descriptionText = in.readString();
        iconUrl = in.readString();
        imageUrl = in.readString();
        objectType = in.readInt();
        if (GeoUtils.readBoolean(in)) {
            // A new POIObject is built only when the flag says one was written; otherwise the
            // current poiObject is left as it was.
            poiObject = new POIObject();
            poiObject.url = in.readString();
            poiObject.reducedUrl = in.readString();
            poiObject.previewImage = in.readString();
            poiObject.contentType = in.readString();
            poiObject.scale = in.readFloat();
            if (GeoUtils.readBoolean(in)) {
                poiObject.viewport = new Viewport();
                poiObject.viewport.width = in.readInt();
                poiObject.viewport.height = in.readInt();
                poiObject.viewport.zoomEnabled = GeoUtils.readBoolean(in);
                poiObject.viewport.scrollBarsEnabled = GeoUtils.readBoolean(in);
                poiObject.viewport.interactive = GeoUtils.readBoolean(in);
            }
        }
        // Transform's class loader lets readParcelable find the class named in the parcel.
        transform = in.readParcelable(Transform.class.getClassLoader());
        actions = in.createTypedArray(PoiAction.CREATOR);
        hasAbsoluteAltitude = GeoUtils.readBoolean(in);
        absoluteAltitude = in.readFloat();
        hasRelativeAltitude = GeoUtils.readBoolean(in);
        relativeAltitude = in.readFloat();
        inFocus = GeoUtils.readBoolean(in);
        showSmallBiw = GeoUtils.readBoolean(in);
        showBiwOnClick = GeoUtils.readBoolean(in);
        collapsedBiw = GeoUtils.readBoolean(in);
        distance = in.readInt();
    }
}
