/*
 * Route node that can be sent through a Parcel, writing the node index, cost, predecessor node and
 * predecessor link index in that order.
 */
package uk.co.teldera.isubway.model.datamanager;

import android.os.Parcel;
import android.os.Parcelable;

public class RouteNode extends RouteNodeBase implements Parcelable {
    public RouteNode(short nodeIndex) {
        super(nodeIndex);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.nodeIndex);
        dest.writeInt(this.cost);
        // The predecessor is written as a nested parcelable, so the whole chain back to the first
        // node is written, and it must be a RouteNode.
        dest.writeParcelable((RouteNode) this.prevRouteNode, 1);
        dest.writeInt(this.prevLinkIndex);
    }

    private RouteNode(Parcel in) {
        super((short)in.readInt());
        this.cost = in.readInt();
        this.prevRouteNode = in.readParcelable(RouteNode.class.getClassLoader());
        this.prevLinkIndex = (short)in.readInt();
    }

    public static final Creator<RouteNode> CREATOR = new Creator<RouteNode>() {
        @Override
        public RouteNode createFromParcel(Parcel in) {
            return new RouteNode(in);
        }

        @Override
        public RouteNode[] newArray(int size) {
            return new RouteNode[size];
        }
    };
}
