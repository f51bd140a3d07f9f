package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Platform implements Parcelable {

    /**
     * Initialised here because the Parcel constructor fills this list through readTypedList, which
     * needs an existing list.
     */
    public List<Departure> departures = new ArrayList<>();
    public String name;

    public static final Parcelable.Creator<Platform> CREATOR = new Parcelable.Creator() {
        public Platform createFromParcel(Parcel in) {
            return new Platform(in);
        }

        public Platform[] newArray(int size) {
            return new Platform[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The list is written before the name; the constructor reads them in the same order.
        dest.writeTypedList(this.departures);
        dest.writeString(this.name);
    }

    private Platform(Parcel in) {
        in.readTypedList(this.departures, Departure.CREATOR);
        this.name = in.readString();
    }

    public Platform() {}
}
