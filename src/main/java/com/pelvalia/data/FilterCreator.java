/*
 * Rebuilds Filter objects from parcels through Filter's Parcel constructor and allocates Filter
 * arrays for typed-array reads.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of Filter.
 */
final class FilterCreator implements Parcelable.Creator<Filter> {
    public Filter createFromParcel(Parcel source) {
        return new Filter(source);
    }

    public Filter[] newArray(int size) {
        return new Filter[size];
    }
}
