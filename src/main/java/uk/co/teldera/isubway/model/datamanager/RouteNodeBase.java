package uk.co.teldera.isubway.model.datamanager;

/** A node reached by the route search: its network node, the cost so far and the link it was reached by. */
public class RouteNodeBase {
    public final short nodeIndex;
    public int cost;
    public RouteNodeBase prevRouteNode;
    public short prevLinkIndex;

    public RouteNodeBase(short nodeIndex) {
        this.nodeIndex = nodeIndex;
    }
}
