/*
 * A search result for a station or another typed location, identified by a short id and carrying a
 * Type chosen by the caller. isSameLocation needs both the same type and the same id. A Parcel
 * keeps the id, name, type and location text, but not the subtitle or the location tag.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StationSearchResult implements SearchableLocation {
    private short id;

    private String locationTag;

    /**
     * Starts empty, so getLocation returns "" until setLocationString is called.
     */
    private String locationString = "";
    private String name;

    private  String subtitleText;

    private Type locationType;

    @Override
    public void setLocationTag(String tag) {
        locationTag = tag;
    }

    public StationSearchResult(String name, short id, Type locationType) {
        this.name = name;
        this.id = id;
        this.locationType = locationType;
    }

    public String getTitle() {
        return name;
    }

    public int getIdentity() {
        return id;
    }

    @Override
    public boolean isSameLocation(SearchableLocation other) {
        // The short id is widened for the int comparison, e.g. id 42 matches any location of the
        // same type whose identity is 42.
        return locationType == other.getType() && this.id == other.getIdentity();
    }

    public short getId() {
        return id;
    }

    public void setLocationString(String locationString) {this.locationString = locationString; }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getSubtitle() {
        return subtitleText;
    }

    public void setSubtitleText(String text) { subtitleText = text; }

    @Override
    public String getLocation() {
        return locationString;
    }

    @Override
    public Type getType() {
        return locationType;
    }

    @Override
    public String toString() {
        return "Name: " + this.name + ", Id: " + this.id;
    }

    // Parcelable

    public static final Parcelable.Creator<StationSearchResult> CREATOR = new Parcelable.Creator() {
        public StationSearchResult createFromParcel(Parcel in) {
            return new StationSearchResult(in);
        }

        public StationSearchResult[] newArray(int size) {
            return new StationSearchResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The short is written as an int and narrowed back on read. The type is written by enum
        // name, and valueOf on read throws if that name is not a Type constant.
        out.writeInt((int)id);
        out.writeString(name);
        out.writeString(locationType.name());
        out.writeString(locationString);
    }

    @Override
    public String getLocationTag() {
        return locationTag;
    }

    private StationSearchResult(Parcel in) {
        id = (short)in.readInt();
        name = in.readString();
        locationType = SearchableLocation.Type.valueOf(in.readString());
        locationString = in.readString();
    }
}
