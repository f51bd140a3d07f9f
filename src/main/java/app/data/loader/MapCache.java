package app.data.loader;

import java.util.ArrayList;

public class MapCache {

    public static final ArrayList<RouteFinder> maps = new ArrayList<>();

    // Waits until the requested map has been loaded
    public static RouteFinder getMap(int mapId) {
        RouteFinder mapItem = null;
        // Spins without sleeping until index mapId exists, and never returns if that index is
        // never added.
        while (mapItem == null) {
            // The interned "" literal is the shared lock, so code that adds to maps must hold the
            // same literal.
            synchronized("") {
                if (maps.size() > mapId) {
                    mapItem = maps.get(mapId);
                }
            }
        }
        return mapItem;
    }

    // Waits until the first map has been loaded
    public static RouteFinder getFirstMap() {
        RouteFinder mapItem = null;
        while (mapItem == null) {
            synchronized("") {
                if (maps.size() > 0) {
                    mapItem = maps.get(0);
                }
            }
        }
        return mapItem;
    }

}
