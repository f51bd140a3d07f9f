/*
 * Holds the state of one route result row: the raw JSON options, the endpoints, the parsed legs
 * and lines, and display flags read by the summary adapter and RouteLegsRunnable.
 */
package app.route.results;

import java.util.ArrayList;

import org.json.JSONObject;

import app.data.loader.StationInfo;
import uk.co.teldera.isubway.model.SearchableLocation;

public class RouteRowHolder {

    public JSONObject firstJson;
    public JSONObject secondJson;
    public JSONObject thirdJson;
    public SearchableLocation fromLocation;
    public SearchableLocation toLocation;
    public boolean expanded;
    public String summaryText;
    public int selectedIndex = -1;
    public boolean loaded = false;
    public ArrayList<RouteLeg> legs = null;
    public ArrayList<StationInfo> lines = null;
    public int visibleCount = 0;
    /**
     * When true, RouteLegsRunnable uses summaryText as the row title instead of the
     * departure-to-arrival times.
     */
    public boolean hasMore = false;
    public boolean nearestStationUsed;

    public RouteRowHolder() {
        this.loaded = false;
    }
}
