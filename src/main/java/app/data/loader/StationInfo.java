/*
 * Holds one station's data in read-only fields that the constructor sets once, plus two mutable
 * display fields, zone and nightService, that can be set afterwards.
 */
package app.data.loader;

public class StationInfo {
    public final int stationId;
    /**
     * Route search uses these node indexes as its start candidates. The array is stored as given,
     * so changing it later changes this station.
     */
    public final short[] nodeIndexes;
    /**
     * Kept as text. The nearest-station searches parse it with Double.parseDouble, so it must hold
     * a decimal number or the search throws.
     */
    public final String latitude;
    public final String longitude;
    public final short mapX;
    public final short mapY;
    public final short nameOffset;
    public final boolean isOpen, hasStationInfo, isMyTrainsStation, hasDisabledAccess;
    public final String stationCode;
    public final String stationName;
    public final String openStatus;
    public final boolean isRail;
    /** Fare zone shown after the name in the station popup ("" when the network has none). */
    public String zone = "";
    /** Served by a night service (the popup shows the night icon). */
    public boolean nightService;

    public StationInfo(int stationId, short[] nodeIndexes, String latitude, String longitude, short mapX, short mapY, short nameOffset, boolean isOpen, boolean hasStationInfo, boolean isMyTrainsStation, boolean hasDisabledAccess, String stationCode, String stationName, String openStatus, boolean isRail) {
        this.stationId = stationId;
        this.nodeIndexes = nodeIndexes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapX = mapX;
        this.mapY = mapY;
        this.nameOffset = nameOffset;
        this.isOpen = isOpen;
        this.hasStationInfo = hasStationInfo;
        this.isMyTrainsStation = isMyTrainsStation;
        this.hasDisabledAccess = hasDisabledAccess;
        this.stationCode = stationCode;
        this.stationName = stationName;
        this.openStatus = openStatus;
        this.isRail = isRail;
    }
}
