package com.pelvalia.data;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * POI anchored to a reference image; description holds that image's key and is carried through
 * the parcel after the base fields.
 */
public class FTPoi extends POI {
    public String description;

    @Override
    public int getLevel(int screenDensity) {
        // Always level 0, whatever the screen density.
        return 0;
    }

    public static final Parcelable.Creator<FTPoi> CREATOR = new FTPoiCreator();

    public FTPoi() {
        // poiType 4 marks this subclass; GeoPOI uses 3.
        poiType = 4;
    }

    public FTPoi(Parcel in) {
        super();
        readFromParcel(in);
        // Read after the base fields, matching the order writeToParcel uses.
        this.description = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.description);
    }
}
