/*
 * A point of interest built from ten fields in one constructor, identified by its numeric id and
 * typed POI. Another location counts as the same when it is also a POI and its "lat,long" string
 * is equal, so matching goes by coordinates, not by id. Every field except the location tag is
 * written to and read back from a Parcel.
 */
package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

public class PointOfInterest implements SearchableLocation {

    private int id;
    private String name;
    private String buildingName;
    private String street;
    private String town;
    private String postcode;
    private double latitude;
    private double longitude;
    private String poiType;
    private String website;

    private String locationTag;

    public PointOfInterest(int id, String name, String buildingName, String street, String town,
                           String postcode, String type, double latitude, double longitude, String website) {
        this.id = id;
        this.name = name;
        this.buildingName = buildingName;
        this.street = street;
        this.town = town;
        this.postcode = postcode;
        this.poiType = type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.website = website;
    }

    @Override
    public void setLocationTag(String tag) {
        locationTag = tag;
    }

    public String getTitle() {
        return name;
    }

    /**
     * Identity is the stored id, unlike the hash-based identity of the local search types.
     */
    public int getIdentity() {
        return this.id;
    }

    @Override
    public String getSubtitle() {
        // Callers get null here, not an empty string.
        return null;
    }

    @Override
    public boolean isSameLocation(SearchableLocation other) {
        // Coordinates are compared as their formatted double text, so only identical double values
        // match.
        return Type.POI == other.getType() && this.getLocation().equals(other.getLocation());
    }

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getStreet() { return street; }

    @Override
    public String getLocation() {
        return latitude + "," + longitude;
    }

    @Override
    public SearchableLocation.Type getType() {
        return Type.POI;
    }

    // Parcelable

    public static final Parcelable.Creator<PointOfInterest> CREATOR = new Parcelable.Creator() {
        public PointOfInterest createFromParcel(Parcel in) {
            return new PointOfInterest(in);
        }

        public PointOfInterest[] newArray(int size) {
            return new PointOfInterest[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order is id, name, building name, street, town, postcode, type, latitude,
        // longitude, website; the private Parcel constructor must read exactly this sequence.
        out.writeInt(id);

        out.writeString(name);

        out.writeString(buildingName);

        out.writeString(street);

        out.writeString(town);

        out.writeString(postcode);

        out.writeString(poiType);

        out.writeDouble(latitude);
        out.writeDouble(longitude);

        out.writeString(website);

    }

    @Override
    public String getLocationTag() {
        return locationTag;
    }

    /**
     * Used only by CREATOR; it reads the fields back in the write order.
     */
    private PointOfInterest(Parcel in) {
        id = in.readInt();
        name = in.readString();
        buildingName = in.readString();
        street = in.readString();
        town = in.readString();
        postcode = in.readString();
        poiType = in.readString();

        latitude = in.readDouble();
        longitude = in.readDouble();

        website = in.readString();
    }
}
