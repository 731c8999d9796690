/*
 * Rebuilds ReferenceImage objects from parcels through ReferenceImage's Parcel constructor and
 * allocates ReferenceImage arrays for typed-array reads.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of ReferenceImage.
 */
final class ReferenceImageCreator implements Parcelable.Creator<ReferenceImage> {
    public ReferenceImage createFromParcel(Parcel source) {
        return new ReferenceImage(source);
    }

    public ReferenceImage[] newArray(int size) {
        return new ReferenceImage[size];
    }
}
