/*
 * Rebuilds Transform objects from parcels through Transform's Parcel constructor and allocates
 * Transform arrays for typed-array reads.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of Transform.
 */
final class TransformCreator implements Parcelable.Creator<Transform> {
    public Transform createFromParcel(Parcel source) {
        return new Transform(source);
    }

    public Transform[] newArray(int size) {
        return new Transform[size];
    }
}
