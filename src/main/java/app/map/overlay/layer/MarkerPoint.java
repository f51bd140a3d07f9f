/*
 * Adds a map point to an Insets selection record, one per route marker.
 */
package app.map.overlay.layer;

import app.map.overlay.Insets;
import app.map.overlay.Point2;

public class MarkerPoint extends Insets {
    public Point2 point;
}
