/*
 * Plain mutable holder for one route's name, time, type, mode and its start and end stops.
 */
package app.route.results;

public class RouteInfo {

    public String name;
    public String time;
    public int type;
    public String mode;
    public String startStop;
    public String endStop;

    public RouteInfo() {
    }
}
