package app.data.loader;

public class StationInfo {
    public final int stationId;
    public final short[] nodeIndexes;
    public final String latitude;
    public final String longitude;
    public final short mapX;
    public final short mapY;
    public final short nameOffset;
    public final boolean hasToilet, hasDisabledAccess, hasCarPark, hasBikeStorage;
    public final String multiLocation;
    public final String openStatus;
    public final String tubeLine;
    public final boolean isRail;
    /** Fare zone shown after the name in the station popup ("" when the network has none). */
    public String zone = "";
    /** Served by a night service (the popup shows the night icon). */
    public boolean nightService;

    public StationInfo(int stationId, short[] nodeIndexes, String latitude, String longitude, short mapX, short mapY, short nameOffset, boolean hasToilet, boolean hasDisabledAccess, boolean hasCarPark, boolean hasBikeStorage, String multiLocation, String openStatus, String tubeLine, boolean isRail) {
        this.stationId = stationId;
        this.nodeIndexes = nodeIndexes;
        this.latitude = latitude;
        this.longitude = longitude;
        this.mapX = mapX;
        this.mapY = mapY;
        this.nameOffset = nameOffset;
        this.hasToilet = hasToilet;
        this.hasDisabledAccess = hasDisabledAccess;
        this.hasCarPark = hasCarPark;
        this.hasBikeStorage = hasBikeStorage;
        this.multiLocation = multiLocation;
        this.openStatus = openStatus;
        this.tubeLine = tubeLine;
        this.isRail = isRail;
    }
}
