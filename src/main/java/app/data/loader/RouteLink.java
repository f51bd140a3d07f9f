/*
 * Mutable link record holding a line code, two endpoint points, a weight, a stop count and a
 * distance.
 */
package app.data.loader;

import app.map.overlay.Point2;

public class RouteLink {
    public short lineCode;
    public Point2 fromNode, toNode;
    public int weight;
    public int stops, distance;
}
