/*
 * Rebuilds Layer20 objects through the package-private Parcel constructor and allocates Layer20
 * arrays for typed-array reads.
 */
package com.pelvalia.data.layer;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of Layer20.
 */
final class Layer20Creator implements Parcelable.Creator<Layer20> {
    public Layer20 createFromParcel(Parcel source) {
        return new Layer20(source);
    }

    public Layer20[] newArray(int size) {
        return new Layer20[size];
    }
}
