package uk.co.teldera.isubway.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * Common type for every search result. It is both Parcelable and Serializable, so implementations
 * must support both.
 */
public interface SearchableLocation extends Parcelable, Serializable {

    /**
     * Parcelled as its ordinal, so inserting or reordering constants changes the meaning of
     * written values. An out-of-range ordinal throws on read.
     */
    enum Type implements Parcelable {
        STATION,
        POI,
        LOCAL_SEARCH_POI,
        LIVE_LOCATION,
        CURRENT_LOCATION,
        OTHER_STOP,
        SECTION_HEADING,
        USER_LOGIN;

        /**
         * Reads and writes a Type as its ordinal.
         */
        public static final Parcelable.Creator<Type> CREATOR = new Parcelable.Creator<Type>() {
            /**
             * Create a Type from a Parcel.
             *
             * @param parcel Source Parcel.
             * @return The Type with the parcelled ordinal.
             */
            @Override
            public Type createFromParcel(final Parcel parcel) {
                return Type.values()[parcel.readInt()];
            }

            /**
             * Create a new array of the Parcelable object.
             *
             * @param size Size of the array.
             * @return New array instance.
             */
            @Override
            public Type[] newArray(final int size) {
                return new Type[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(final Parcel dest, final int flags) {
            dest.writeInt(this.ordinal());
        }
    }

    String getTitle();
    String getSubtitle();
    String getLocation();

    Type getType();

    /**
     * Implementations compare this value together with getType in isSameLocation.
     */
    int getIdentity();

    boolean isSameLocation(SearchableLocation other);

    void setLocationTag(String tag);
    String getLocationTag();
}
