/*
 * A named, addressed place from local search, typed LOCAL_SEARCH_POI. Its hashCode, built from
 * name and address, serves as its identity. Two places with the same name and address therefore
 * match in isSameLocation whatever their coordinates.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Place implements SearchableLocation {

    private String name;
    private double latitude;
    private double longitude;
    private String address;

    private String locationTag;

    @Override
    public void setLocationTag(String tag) {
        locationTag = tag;
    }

    public String getTitle() {
        return name;
    }

    public int getIdentity() {
        return this.hashCode();
    }

    @Override
    public boolean isSameLocation(SearchableLocation other) {
        // Compares type and identity; for another Place this means equal hashes of name and
        // address.
        return this.getType() == other.getType() && this.hashCode() == other.getIdentity();
    }

    public String getName() {
        return name;
    }
    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String getSubtitle() {
        return address;
    }

    @Override
    public String getLocation() {
        return latitude + "," + longitude;
    }

    public void setName(String name) {
        this.name = name;
    }
    @Override
    public SearchableLocation.Type getType() {
        return Type.LOCAL_SEARCH_POI;
    }

    @Override
    public int hashCode() {
        // Adds name.hashCode()*11 and, when there is an address, address.hashCode()*11; the name
        // must be non-null. Integer overflow wraps, which still gives the same value for the same
        // strings.
        int hash = 0;

        hash = (hash + (name.hashCode()*11));

        if(address != null) {
            hash = (hash + (address.hashCode()*11));
        }

        return hash;
    }

    // Parcelable

    public static final Parcelable.Creator<Place> CREATOR = new Parcelable.Creator() {
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        public Place[] newArray(int size) {
            return new Place[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is latitude, longitude, name, address, which matches the Parcel constructor;
        // the location tag is not written.
        out.writeDouble(latitude);
        out.writeDouble(longitude);
        out.writeString(name);
        out.writeString(address);
    }

    @Override
    public String getLocationTag() {
        return locationTag;
    }

    public Place(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        name = in.readString();
        address = in.readString();
    }

    public Place() {

    }
}
