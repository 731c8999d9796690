/*
 * Lets Android's Parcelable machinery rebuild PoiAction objects from a Parcel through PoiAction's
 * Parcel constructor, and create PoiAction arrays of a requested size.
 */
package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator of PoiAction.
 */
final class PoiActionCreator implements Parcelable.Creator<PoiAction> {
    public PoiAction createFromParcel(Parcel source) {
        return new PoiAction(source);
    }

    public PoiAction[] newArray(int size) {
        return new PoiAction[size];
    }
}
