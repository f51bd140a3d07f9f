/*
 * Advances the route overlay to its next step when clicked, then refreshes the route controls; the
 * step index wraps to the first marker after the last.
 */
package app.map.overlay;

import android.view.View;

import java.util.Iterator;

import app.map.overlay.layer.Layer;
import app.map.overlay.layer.RouteTextFormatter;

import uk.co.teldera.isubway.ui.map.MapOverlayView;

public final class NextStepClickListener implements View.OnClickListener {

    public final RouteMapFragment2 fragment;

    @Override
    public final void onClick(View view) {
        MapOverlayView overlayView = fragment.overlayView;
        if (overlayView != null) {
            // Only the first RouteTextFormatter found among the overlays is changed; the loop
            // stops there or when the overlays run out.
            Iterator it = overlayView.overlays.iterator();
            while (true) {
                if (it.hasNext()) {
                    Layer layer = (Layer) it.next();
                    if (layer instanceof RouteTextFormatter) {
                        RouteTextFormatter routeOverlay = (RouteTextFormatter) layer;
                        int i = routeOverlay.currentIndex + 1;
                        routeOverlay.currentIndex = i;
                        // Wraps around: with 3 markers, index 2 becomes 3, which is not below the
                        // size, so it is reset to 0.
                        if (i >= routeOverlay.markers.size()) {
                            routeOverlay.currentIndex = 0;
                        }
                        routeOverlay.overlayView.invalidate();
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        fragment.updateRouteControls();
    }

    public NextStepClickListener(RouteMapFragment2 fragment) {
        this.fragment = fragment;
    }
}
