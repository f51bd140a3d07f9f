package app.map.overlay;

import android.content.Context;

import app.transit.client.core.data.stations.WalkingConnection;

/** The view of a walking connection drawn by the walking-route overlay. */
public class WalkingLink extends LinkView {
    public WalkingLink(Context context, WalkingConnection connection) {
        super(context, connection.link);
    }
}
