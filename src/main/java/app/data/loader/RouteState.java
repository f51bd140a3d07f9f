package app.data.loader;

import java.util.ArrayList;

import org.json.JSONObject;

import app.route.results.RouteRowHolder;
import app.route.results.RouteSummary;

import uk.co.teldera.isubway.model.SearchableLocation;

/**
 * Static references to the current route and station details.
 */
public class RouteState {

    /**
     * The currently selected row index
     */
    public static int selectedIndex = -1;

    /**
     * Route summary rows
     */
    public static ArrayList<RouteSummary> stations;

    /**
     * Route rows
     */
    public static ArrayList<RouteRowHolder> lines;

    /**
     * The currently selected route row
     */
    public static RouteRowHolder line;

    /**
     * Static and shared across screens. It is null until some caller assigns it.
     */
    public static JSONObject stationJson;

    /**
     * Null until assigned. Like the other fields here, whatever sets it last is what every reader
     * sees.
     */
    public static JSONObject mapsJson;

    /**
     * The currently selected start location
     */
    public static SearchableLocation startLocation;

    /**
     * The currently selected end location
     */
    public static SearchableLocation endLocation;

    /**
     * Null until assigned, like the other static lists in this class.
     */
    public static ArrayList<RouteRowHolder> matchedLines;

}
