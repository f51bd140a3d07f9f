package app.transit.client.core.data.stations;

import app.data.loader.RouteLink;
import app.map.overlay.Point2;

/** A walking link between two stations of a map: a link of the walking route (DataManager.specialRoutes). */
public class WalkingConnection {
    public final RouteLink link;
    public final Point2 start;
    public final Point2 end;
    public final int fromStationId;
    public final int toStationId;

    public WalkingConnection(RouteLink link) {
        this.link = link;
        this.start = link.fromNode;
        this.end = link.toNode;
        this.fromStationId = link.weight;
        this.toStationId = link.distance;
    }
}
