/*
 * Status record for one line; its display name, slug and map Line come from an explicit name, or
 * else from the first map in MapCache looked up by lineId.
 */
package uk.co.teldera.isubway.model;

import java.io.Serializable;

import app.data.loader.MapCache;

import uk.co.teldera.isubway.model.datamanager.Line;

public class LineStatus implements Serializable {
    public String serverId = "";
    public int lineId = -1;
    public String status = "";
    public String postedAt = "";
    public String detail = "";
    public String[] codes = null;
    public String[] plannedIssues = null;
    public String[] weekendIssues = null;
    public int inferredPosition;

    private String name;

    public void setName(String n) { name = n; }

    /**
     * An empty or null serverId returns the raw name field, which may be null. Otherwise "DLR"
     * gives "dlr", "OGALL" gives "london-overground", and a name such as "Hammersmith & City"
     * gives "hammersmith-city".
     */
    public String getSlug() {
        if (serverId == null || serverId.length() == 0) { return name; }
        if (serverId == null && getName() == null) { return null; }
        if (serverId.equals("DLR")) { return serverId.toLowerCase(); }
        if (serverId.equals("OGALL")) { return "london-overground"; }
        return getName().toLowerCase().replace(" & ", "-").replace(" ", "-");
    }

    public Line getLine() {
        if (lineId == -1) {
            return null;
        }
        return MapCache.getFirstMap().getLine(lineId);
    }

    /**
     * A looked-up name such as "Central Line" is shortened to "Central"; with no name and no
     * matching line the result is an empty string.
     */
    public String getName() {
        if (name != null) { return name; }
        if (MapCache.getFirstMap().getLine(lineId) != null) { return MapCache.getFirstMap().getLine(lineId).name.replace(" Line", ""); }
        return "";
    }
}
