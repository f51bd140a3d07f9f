/*
 * Plain holder for one route option's labels, leg count, sort order and endpoint JSON.
 */
package app.route.results;

import org.json.JSONObject;

public class RouteSummary {

    public String code;
    public String subtitle;
    public String title;
    public String label;
    public int legCount;
    public int sortOrder;
    public JSONObject fromJson;
    public JSONObject toJson;
}
