package app.data.loader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.RouteNode;

/** The readers of DataManager on the shipped day map (src/main/assets/data/day). */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    /**
     * Reduces a route to its node indexes so a whole path can be checked with one
     * assertArrayEquals. An empty route gives an empty array.
     */
    static short[] nodes(RouteNode[] route) {
        short[] n = new short[route.length];
        for (int i = 0; i < route.length; i++) n[i] = route[i].nodeIndex;
        return n;
    }

    @Test
    public void readersGiveTheStationsLinesAndLinksOfTheData() throws Exception {
        RouteFinder map = new RouteFinder(0);

        // The count includes Kyobashi, which is closed; only the nearest-station search below
        // leaves it out.
        assertEquals(13, map.stations.size());
        assertEquals("Ginza (G09, M16, H08)", map.getStationDisplayName(3));
        assertEquals("Hamamatsucho", map.getStationDisplayName(12));
        assertEquals("GNZ", map.getStationId(3));
        assertEquals(9, map.getStationByCode("TKY").stationId);
        assertEquals(500, map.getStation(3).mapX);
        assertEquals(560, map.getStation(3).mapY);

        ArrayList<String> names = new ArrayList<>();
        for (Line line : map.getActiveLines()) names.add(line.name);
        assertEquals("[Ginza Line, Marunouchi Line, Hibiya Line]", names.toString());
        assertEquals(0xFFF39700, map.getLine(0).backColor);
        // Ginza serves all three active lines, which matches the three codes in its display name.
        assertArrayEquals(new short[]{0, 1, 2}, map.getStationLines(3, false));
        assertEquals("marunouchi", map.findLineByServerId("MARUNOUCHI").serverId);

        // link 8: Marunouchi Line, Akasaka-mitsuke -> Ginza, 5 minutes, direction "Tokyo"
        assertEquals(2, map.nodeStations[map.linkFrom[8]]);
        assertEquals(3, map.nodeStations[map.linkTo[8]]);
        assertEquals(5, map.linkCost[8]);
        assertEquals(1, map.routes[map.linkRoute[8]].routeId);
        // the walking link (last line) becomes the map's one walking connection
        assertEquals(1, map.walkingLinks.size());
        // For the walk, the stops field holds its 8 minutes; that cost is what lets it beat the
        // Hibiya route with a change below.
        assertEquals(10, map.walkingLinks.get(0).fromStationId);
        assertEquals(2, map.walkingLinks.get(0).toStationId);
        assertEquals(8, map.walkingLinks.get(0).link.stops);

        assertEquals(1, map.defaultTimeZone);
        assertEquals("Senso-ji", map.getPointOfInterest((short) 1).getTitle());
        assertEquals("35.7148,139.7967", map.getPointOfInterest((short) 1).getLocation());
    }

    @Test
    public void routeSearchFollowsLinksChangesAndTimeZones() {
        RouteFinder map = new RouteFinder(0);

        // Shibuya -> Tokyo: Ginza Line, change at Akasaka-mitsuke, Marunouchi Line
        assertArrayEquals(new short[]{0, 1, 2, 9, 10, 11}, nodes(map.findRoute(0, 9, true, 1)));
        // Kasumigaseki -> Akasaka-mitsuke: the 8-minute walk (nodes of the Walk line) beats Hibiya + change + Ginza Line
        assertArrayEquals(new short[]{16, 17}, nodes(map.findRoute(10, 2, true, 1)));
        // no route runs in time zone 8
        assertNull(map.findRoute(0, 9, true, 8));
    }

    @Test
    public void nearestStationToALocationSkipsClosedStations() {
        RouteFinder map = new RouteFinder(0);

        // standing at Kyobashi (closed): the nearest open station is Tokyo
        assertEquals(9, map.findNearestStation(new LatLng(35.6768, 139.7702)));
        // A point closer to Ginza gives Ginza itself, so an open station is never passed over.
        assertEquals(3, map.findNearestStation(new LatLng(35.6717, 139.7640)));
    }
}
