/*
 * Immutable description of a transit line: its name, colours, offset, flags, symbol and
 * identifiers. It implements Parcelable so it can be passed between Android components.
 * writeToParcel and the private Parcel constructor must handle the fields in exactly the same
 * order and with the same types, or every later field is read from the wrong place.
 */
package uk.co.teldera.isubway.model.datamanager;

import android.os.Parcel;
import android.os.Parcelable;

public class Line implements Parcelable {
    public final String name;
    public final int backColor;
    public final int foreColor;
    public final int offset;
    public final boolean useDarkFont;
    public final boolean isRealRoute;
    public final boolean lineStatus;
    public final int serviceType;
    public final String lineSymbol;
    public final int lineId;
    public final String serverId;

    public Line(String name, int backColor, int foreColor, int offset, boolean useDarkFont, boolean isRealRoute, boolean lineStatus, int serviceType, String lineSymbol, int lineId, String serverId) {
        this.name = name;
        this.backColor = backColor;
        this.foreColor = foreColor;
        this.offset = offset;
        this.useDarkFont = useDarkFont;
        this.isRealRoute = isRealRoute;
        this.lineStatus = lineStatus;
        this.serviceType = serviceType;
        this.lineSymbol = lineSymbol;
        this.lineId = lineId;
        this.serverId = serverId;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: name, three colour/offset ints, three flag ints, service type, symbol, line
        // id, server id.
        dest.writeString(this.name);
        dest.writeInt(this.backColor);
        dest.writeInt(this.foreColor);
        dest.writeInt(this.offset);
        // Each boolean is written as the int 1 for true or 0 for false.
        int value;
        if (this.useDarkFont) {
            value = 1;
        } else {
            value = 0;
        }

        dest.writeInt(value);
        if (this.isRealRoute) {
            value = 1;
        } else {
            value = 0;
        }

        dest.writeInt(value);
        if (this.lineStatus) {
            value = 1;
        } else {
            value = 0;
        }

        dest.writeInt(value);
        dest.writeInt(this.serviceType);
        dest.writeString(this.lineSymbol);
        dest.writeInt(this.lineId);
        dest.writeString(this.serverId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    private Line(Parcel in) {
        this.name = in.readString();
        this.backColor = in.readInt();
        this.foreColor = in.readInt();
        this.offset = in.readInt();
        boolean flag;
        // Only 1 reads as true. Any other int, such as 2, reads as false.
        if (in.readInt() == 1) {
            flag = true;
        } else {
            flag = false;
        }

        this.useDarkFont = flag;
        if (in.readInt() == 1) {
            flag = true;
        } else {
            flag = false;
        }

        this.isRealRoute = flag;
        if (in.readInt() == 1) {
            flag = true;
        } else {
            flag = false;
        }

        this.lineStatus = flag;
        this.serviceType = in.readInt();
        this.lineSymbol = in.readString();
        this.lineId = in.readInt();
        this.serverId = in.readString();
    }

    /**
     * Android uses this static CREATOR to rebuild Line objects, and arrays of them, from a Parcel.
     */
    public static final Creator<Line> CREATOR = new Creator<Line>() {
        @Override
        public Line createFromParcel(Parcel in) {
            return new Line(in);
        }

        @Override
        public Line[] newArray(int size) {
            return new Line[size];
        }
    };
}
