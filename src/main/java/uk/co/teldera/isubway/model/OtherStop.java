/*
 * A stop found by local search, reported as LOCAL_SEARCH_POI with an empty subtitle and "lat,long"
 * location text. Only latitude, longitude and name travel through a Parcel, so code, mode type and
 * location tag are unset on a recreated stop.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class OtherStop implements SearchableLocation {

    private String code;
    private String name;
    private double latitude;
    private double longitude;
    private String modeType;

    private String locationTag;

    @Override
    public void setLocationTag(String tag) {
        locationTag = tag;
    }

    public String getTitle() {
        return name;
    }

    /**
     * hashCode is not overridden here, so identity is the default per-object hash.
     */
    public int getIdentity() {
        return this.hashCode();
    }

    @Override
    public String getSubtitle() {
        return "";
    }

    @Override
    public boolean isSameLocation(SearchableLocation other) {
        // Matches only a LOCAL_SEARCH_POI whose identity equals this object's hash; for another
        // OtherStop that normally means the same instance.
        return Type.LOCAL_SEARCH_POI == other.getType() && this.hashCode() == other.getIdentity();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setModeType(String modeType) {
        this.modeType = modeType;
    }

    @Override
    public String getLocation() {
        return latitude + "," + longitude;
    }


    @Override
    public SearchableLocation.Type getType() {
        return Type.LOCAL_SEARCH_POI;
    }

    // Parcelable

    public static final Parcelable.Creator<OtherStop> CREATOR = new Parcelable.Creator<OtherStop>() {
        // Rebuilds the stop through its setters, in the order the values were written: latitude,
        // longitude, name.
        public OtherStop createFromParcel(Parcel in) {
            OtherStop stop = new OtherStop();
            stop.setLatitude(in.readDouble());
            stop.setLongitude(in.readDouble());
            stop.setName(in.readString());
            return stop;
        }

        public OtherStop[] newArray(int size) {
            return new OtherStop[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(name);
    }

    @Override
    public String getLocationTag() {
        return locationTag;
    }
}
