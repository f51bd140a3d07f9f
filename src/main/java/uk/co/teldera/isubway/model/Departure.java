/*
 * A destination and time pair passed between components as a Parcel; writeToParcel and the Parcel
 * constructor must both handle destination and then time in that order, or the two fields swap.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Departure implements Parcelable {

    public String destination;
    public String time;

    public static final Parcelable.Creator<Departure> CREATOR = new Parcelable.Creator() {
        public Departure createFromParcel(Parcel in) {
            return new Departure(in);
        }

        public Departure[] newArray(int size) {
            return new Departure[size];
        }
    };

    public Departure(final Parcel source) {
        this.destination = source.readString();
        this.time = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(destination);
        dest.writeString(time);
    }

    public Departure() {}
}
