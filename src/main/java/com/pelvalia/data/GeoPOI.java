package com.pelvalia.data;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelvalia.util.GeoUtils;

public class GeoPOI extends POI {
    public float height;
    public float northing; // y-location
    public float easting; // x-location

    /**
     * NEGATIVE_INFINITY means "not computed yet". Each getter computes its value once and caches
     * it, so later changes to transform or position are not reflected.
     */
    private float relativeHeight = Float.NEGATIVE_INFINITY;
    private float relativeOffset = Float.NEGATIVE_INFINITY;

    public GeoPOI() {
        poiType = 3;
    }

    public GeoPOI(Parcel in) {
        super();
        readFromParcel(in);
        this.height = in.readFloat();
        this.northing = in.readFloat();
        this.easting = in.readFloat();
    }

    public static final Parcelable.Creator<GeoPOI> CREATOR = new GeoPOICreator();

    /**
     * The vertical position of the POI as perceived by the end user (ie, after
     * adding the "offset" transformation).
     * 
     * @return the relativeHeight
     */
    public float getRelativeHeight() {
        // With no transform, or a zero y translation, this is just northing.
        if (Float.isInfinite(this.relativeHeight)) {
            this.relativeHeight = (this.transform != null && this.transform.translation[1] != 0) ? GeoUtils
                    .offsetLatitude(this.northing, this.transform.translation[1])
                    : this.northing;
        }
        return this.relativeHeight;
    }

    /**
     * The horizontal position of the POI as perceived by the end user (ie,
     * after adding the "offset" transformation).
     * 
     * @return the relativeOffset
     */
    public float getRelativeOffset() {
        if (Float.isInfinite(this.relativeOffset)) {
            // Longitude offset also gets northing, because the x translation is applied at that
            // latitude.
            this.relativeOffset = (this.transform != null && this.transform.translation[0] != 0) ? GeoUtils
                    .offsetLongitude(this.northing, this.easting,
                            this.transform.translation[0])
                    : this.easting;
        }
        return this.relativeOffset;
    }

    /**
     * Sets distance to the metres between the given location and the POI's shown position.
     */
    public void setDistanceFrom(Location location) {
        float[] result = new float[1];
        Location.distanceBetween(location.getLatitude(), location.getLongitude(),
                getRelativeHeight(), getRelativeOffset(), result);
        this.distance = (int) result[0];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields first, then height, northing, easting; the Parcel constructor reads them in
        // this order.
        super.writeToParcel(dest, flags);
        dest.writeFloat(this.height);
        dest.writeFloat(this.northing);
        dest.writeFloat(this.easting);
    }

}
