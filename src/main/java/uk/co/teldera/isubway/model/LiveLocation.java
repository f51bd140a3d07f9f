/*
 * A labelled latitude and longitude pair offered as a SearchableLocation of type LIVE_LOCATION; it
 * has no subtitle, keeps no location tag and reports no match with any other location.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class LiveLocation implements SearchableLocation {
    public String geoLat = "";
    public String geoLong = "";
    public String label = "";

    @Override
    public String getTitle() {
        return this.label;
    }

    @Override
    public int getIdentity() {
        // hashCode is not overridden, so identity is per object rather than per coordinates.
        return this.hashCode();
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public String getLocation() {
        // Joins the stored strings as "lat,long", e.g. "51.5" and "-0.12" give "51.5,-0.12".
        return geoLat + "," + geoLong;
    }

    @Override
    public Type getType() {
        return Type.LIVE_LOCATION;
    }

    // Parcelable

    public static final Parcelable.Creator<LiveLocation> CREATOR = new Parcelable.Creator() {
        public LiveLocation createFromParcel(Parcel in) {
            return new LiveLocation(in);
        }

        public LiveLocation[] newArray(int size) {
            return new LiveLocation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written as label, latitude, longitude; the Parcel constructor reads them back in the
        // same order.
        out.writeString(label);
        out.writeString(geoLat);
        out.writeString(geoLong);
    }

    public LiveLocation(Parcel in) {
        label = in.readString();
        geoLat = in.readString();
        geoLong = in.readString();
    }

    public LiveLocation() {

    }

    @Override
    public boolean isSameLocation(SearchableLocation other) {
        return false;
    }

    @Override
    public void setLocationTag(String tag) {

    }

    @Override
    public String getLocationTag() {
        return null;
    }
}
