/*
 * Rebuilds FTPoi objects from parcels through FTPoi's Parcel constructor and allocates FTPoi
 * arrays for typed-array reads.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of FTPoi.
 */
final class FTPoiCreator implements Parcelable.Creator<FTPoi> {
    public FTPoi createFromParcel(Parcel source) {
        return new FTPoi(source);
    }

    public FTPoi[] newArray(int size) {
        return new FTPoi[size];
    }
}
