/*
 * Lets Parcel rebuild GeoPOI objects through the GeoPOI(Parcel) constructor and allocate typed
 * arrays of them.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

final class GeoPOICreator implements Parcelable.Creator<GeoPOI> {
    public GeoPOI createGeoPOI(Parcel source) {
        return new GeoPOI(source);
    }

    public GeoPOI[] newGeoPOIArray(int size) {
        return new GeoPOI[size];
    }

    public GeoPOI[] newArray(int size) {
        return newGeoPOIArray(size);
    }

    /**
     * Delegates to createGeoPOI, the same path that newArray follows for arrays.
     */
    public GeoPOI createFromParcel(Parcel source) {
        return createGeoPOI(source);
    }
}
