/*
 * Holds one departure board row in final fields and carries it between components as a Parcel.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One row of the departure board: a platform header (type 1: direction and platform)
 * or a destination with its next times (type 0).
 */
public class DepartureFragmentRowItem implements Parcelable {
    public final String destination;
    public final String platform;
    public final String shortTime;
    public final String longTime;
    public final int type;

    public static final Parcelable.Creator<DepartureFragmentRowItem> CREATOR = new Parcelable.Creator<DepartureFragmentRowItem>() {
        public DepartureFragmentRowItem createFromParcel(Parcel in) {
            // Reads must follow the order of writeToParcel, four strings and then the type;
            // changing one order without the other would swap fields.
            return new DepartureFragmentRowItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt());
        }

        public DepartureFragmentRowItem[] newArray(int size) {
            return new DepartureFragmentRowItem[size];
        }
    };

    public DepartureFragmentRowItem(String destination, String platform, String shortTime, String longTime, int type) {
        this.destination = destination;
        this.platform = platform;
        this.shortTime = shortTime;
        this.longTime = longTime;
        this.type = type;
    }

    @Override
    public int describeContents() {
        // 0, since the row holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel writes null strings as null, so a missing platform or time survives the round
        // trip.
        dest.writeString(destination);
        dest.writeString(platform);
        dest.writeString(shortTime);
        dest.writeString(longTime);
        dest.writeInt(type);
    }
}
