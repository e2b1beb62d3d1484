// Stand-in for the Drive API's DriveId: names one item of the local Drive stand-in. a() = asDriveFile,
// c() = asDriveResource, as the app calls them. Parcelable, as it travels in intents.
package com.google.android.gms.drive;

import android.os.Parcel;
import android.os.Parcelable;

public class DriveId implements Parcelable {

    final String resourceId;

    DriveId(String resourceId) {
        if (resourceId == null) throw new NullPointerException("resourceId");
        this.resourceId = resourceId;
    }

    /** asDriveFile */
    public f a() {
        return new f(this);
    }

    /** asDriveResource */
    public DriveResource c() {
        return new DriveResource(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).resourceId.equals(resourceId);
    }

    @Override
    public int hashCode() {
        return resourceId.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + resourceId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(resourceId);
    }

    public static final Parcelable.Creator<DriveId> CREATOR = new Parcelable.Creator<DriveId>() {
        @Override
        public DriveId createFromParcel(Parcel in) {
            return new DriveId(in.readString());
        }

        @Override
        public DriveId[] newArray(int size) {
            return new DriveId[size];
        }
    };
}
