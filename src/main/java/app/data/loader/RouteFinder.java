package app.data.loader;

import com.google.android.gms.maps.model.LatLng;

import app.support.PlaceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.datamanager.RouteNode;
import uk.co.teldera.isubway.model.datamanager.RouteNodeBase;

/**
 * Route search and station lookups over the loaded data, with map files read from the app's
 * assets.
 */
public class RouteFinder extends DataManager {

    public RouteFinder(int version) {
        super(version);
    }

    @Override
    public InputStream openStream(String fileName) throws IOException {
        return SubwayApplication.getContext().getAssets().open(fileName);
    }

    /**
     * Find the station which is closest to the specified lat/long
     */
    public int findNearestStation(LatLng location) {
        // Stays -1 when there are no open stations, including when there are no stations at all.
        int nearestStationId = -1;
        int minDistance = Integer.MAX_VALUE;

        for (Integer stationId : getStationIds()) {
            StationInfo station = getStationAt(stationId);
            // Closed stations are skipped here, unlike in findNearestStations, which considers
            // every station.
            if (station.isOpen) {
                StationInfo stationRow = getStation(stationId);
                // See how far this is from the location
                int distance = PlaceHelper.distanceMetres(location.latitude, location.longitude, Double.parseDouble(stationRow.latitude), Double.parseDouble(stationRow.longitude));
                // If the distance is less than what we currently have, then use this
                if (distance < minDistance) {
                    nearestStationId = stationId;
                    minDistance = distance;
                }
            }
        }

        // Return the closest station
        return nearestStationId;

    }

    /**
     * Find the stations which are closest to the specified lat/long
     */
    public ArrayList<Integer> findNearestStations(LatLng location, int limit) {

        // Results
        ArrayList<Integer> closestStationIds = new ArrayList<>(limit);
        // Both lists stay exactly limit long and sorted by ascending distance. A negative limit
        // makes the ArrayList constructor throw, and a limit of 0 returns an empty list.
        ArrayList<Integer> closestStationDistances = new ArrayList<>(limit);
        // Setup the default results
        for (int x = 0; x < limit; x++) {
            // Unfilled slots keep MAX_VALUE with ID 0, so with fewer than limit stations the
            // result ends in 0 entries.
            closestStationDistances.add(x, Integer.MAX_VALUE);
            closestStationIds.add(x, 0);
        }

        for (Integer stationId : getStationIds()) {
            StationInfo station = getStation(stationId);
            // See how far this is from the location
            int distance = PlaceHelper.distanceMetres(location.latitude, location.longitude, Double.parseDouble(station.latitude), Double.parseDouble(station.longitude));
            // Compare that distance against the other results
            for (int x = 0; x < limit; x++) {
                // Inserting at the first farther slot shifts the rest down. Example with limit 3:
                // distances [100, 300, MAX] plus 200 become [100, 200, 300, MAX], and the trailing
                // MAX is then dropped.
                if (distance < closestStationDistances.get(x)) {
                    // Add this one
                    closestStationIds.add(x, station.stationId);
                    closestStationDistances.add(x, distance);
                    // Remove the last one
                    closestStationIds.remove(limit);
                    closestStationDistances.remove(limit);
                    break;
                }
            }
        }

        // Return the result range
        return closestStationIds;

    }

    /**
     * Find a route from the start to end nodes
     */
    public RouteNode[] findRoute(int fromStationId, int toStationId, boolean isFastest, int timeZoneFlags) {
        // Setup a sorted list of candidate paths
        Vector<RouteNodeBase> candidates = new Vector<>();
        // Setup a map interface for fast node reference
        Hashtable<Integer, RouteNodeBase> nodeMap = new Hashtable<>();
        // Compile the starting nodes

        if (fromStationId > -1) {
            // Every node of the start station is seeded at cost 0, so the search may begin on any
            // of them.
            StationInfo stationRow = stations.get(fromStationId);
            for (int x = 0; x < stationRow.nodeIndexes.length; x++) {
                short nodeId = stationRow.nodeIndexes[x];
                RouteNodeBase node = new RouteNode(nodeId);
                // Initialise the cost
                node.cost = 0;
                // Set the start node as having no previous links
                node.prevRouteNode = null;
                // A null prevRouteNode is what stops the walk back when the route is rebuilt
                // below.
                node.prevLinkIndex = -1;
                // Insert this row at the appropriate position
                insertCandidateSorted(candidates, node);
                // Add this node to the map
                nodeMap.put((int) node.nodeIndex, node);
            }
        } else {
            throw new IllegalStateException("Unable to find start station '");
        }

        // Attempt to find a route
        RouteNodeBase route[] = null;
        // Any exception in this block, including the end-station check, reaches callers only as
        // "Unable to find a route".
        try {
            // Check the end station
            if (toStationId <= -1) {
                throw new IllegalStateException("Unable to find end station '");
            }
            // Look for a route
            boolean routeFound = false;
            RouteNodeBase finalNode = null;
            // Relies on insertCandidateSorted keeping candidates ordered by cost, so the first
            // node popped at toStationId ends the search.
            while (candidates.size() != 0) {
                // Get the first element off of the list
                RouteNodeBase bestNode = candidates.firstElement();
                candidates.removeElementAt(0);
                // Does the station ID match the one we're looking for?
                if (nodeStations[bestNode.nodeIndex] == toStationId) {
                    routeFound = true;
                    finalNode = bestNode;
                    break;
                }
                // Add all the associated links to the candidate list
                relaxLinks(nodeMap, candidates, bestNode, isFastest, timeZoneFlags);
            }
            // Did we possibly find something?
            if (routeFound) {
                // Generate the route
                RouteNodeBase currentNode = finalNode;
                // Two passes, first counting and then filling from the end, so route[0] is the
                // start node. Example: the chain A←B←C gives a length of 3 and [A, B, C].
                int routeLength = 0;
                while (currentNode != null) {
                    currentNode = currentNode.prevRouteNode;
                    routeLength++;
                }
                // Setup the routes
                route = new RouteNodeBase[routeLength];
                currentNode = finalNode;
                while (currentNode != null) {
                    routeLength--;
                    route[routeLength] = currentNode;
                    currentNode = currentNode.prevRouteNode;
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            throw new IllegalStateException("Unable to find a route");
        }

        // Null means the candidates ran out without reaching the end station.
        if (route == null) {
            return null;
        } else {
            RouteNode[] realNodes = new RouteNode[route.length];
            for (int i = 0; i < route.length; i++) {
                // This cast holds only while every node in the chain is a RouteNode, which start
                // nodes are and relaxLinks must also create.
                realNodes[i] = (RouteNode) route[i];
            }
            return realNodes;
        }

    }

}
