/*
 * Immutable record of a short route id, a boolean line flag and an integer one-way flag.
 */
package app.data.loader;

public class LinkInfo {
    public final short routeId;
    public final boolean lineFlag;
    public final int oneWayFlag;

    public LinkInfo(short routeId, boolean lineFlag, int oneWayFlag) {
        this.routeId = routeId;
        this.lineFlag = lineFlag;
        this.oneWayFlag = oneWayFlag;
    }
}
