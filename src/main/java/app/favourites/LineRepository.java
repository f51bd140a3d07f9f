package app.favourites;

import java.util.ArrayList;

import app.data.loader.DataManager;
import uk.co.teldera.isubway.model.datamanager.Line;

/** Lines and station names of one loaded map (app.data.loader.MapCache). */
public class LineRepository {
    /**
     * The loaded map that every lookup below delegates to. The repository keeps no state of its
     * own.
     */
    public final DataManager map;

    public LineRepository(DataManager map) {
        this.map = map;
    }

    /** The first map's lines. */
    public static LineRepository getInstance() {
        return getInstance(0);
    }

    /**
     * Builds a new wrapper on each call, so two calls with the same index return distinct
     * repositories over whatever app.data.loader.MapCache.getMap returns for that index.
     */
    public static LineRepository getInstance(int mapIndex) {
        return new LineRepository(app.data.loader.MapCache.getMap(mapIndex));
    }

    /** The line with this server id (as line-status and arrival responses name it), or null. */
    public Line getLine(String serverId) {
        return map.findLineByServerId(serverId);
    }

    /** The line with this index in the map's line table. */
    public Line getLineByCode(int lineIndex) {
        return map.getLine(lineIndex);
    }

    public Line getLineBySymbol(String symbol) {
        return map.findLineBySymbol(symbol);
    }

    /** The map's lines that carry passengers and have a status. */
    public ArrayList<Line> getLines() {
        return map.getActiveLines();
    }

    public String getStationName(int stationId) {
        return map.getStationDisplayName(stationId);
    }

    /** The id the backend knows the station's cluster by. */
    public String getClusterId(int stationId) {
        // Returns the station record's stationCode field unchanged.
        return map.getStation(stationId).stationCode;
    }

    /** The loaded maps, as repositories. */
    public static final class MapCache {
        private MapCache() {
        }

        /**
         * Same as LineRepository.getInstance(mapIndex): a new wrapper on every call.
         */
        public static LineRepository getMap(int mapIndex) {
            return LineRepository.getInstance(mapIndex);
        }

        public static LineRepository getFirstMap() {
            return new LineRepository(app.data.loader.MapCache.getFirstMap());
        }
    }
}
