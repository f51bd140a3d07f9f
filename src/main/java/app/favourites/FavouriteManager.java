/*
 * Keeps the user's favourite journeys (from/to location pairs) and recent locations in two private
 * JSON files, favourites.json and recents.json. Each operation reads the file again through
 * loadFavourites or loadRecents, changes that list in memory and writes the whole list back, so
 * the files are the state these methods share. Locations are saved as id, name, type, subtitle and
 * location and parsed back into StationSearchResult objects; a STATION entry that the first map
 * does not mark is dropped on write and on read. importFromSnapshot turns Firebase route urls into
 * favourites, and migrateFromOldFormat adds the STATION type that the parsers need to old entries.
 */
package app.favourites;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.database.DataSnapshot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.data.loader.DataManager;
import app.data.loader.MapCache;
import app.data.loader.StationInfo;
import app.data.loader.RouteFinder;
import app.model.favourites.JourneyStations;
import app.support.AppUtils;
import app.support.Logger;
import app.ui.screens.FavouritesFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.tokyometro.R;

public class FavouriteManager {

    /**
     * Route finder from the first cached map, fetched once when the class loads; stationFromLatLng
     * uses it to find the nearest station.
     */
    public static final RouteFinder stationLookup = MapCache.getFirstMap();

    public static final ArrayList<JourneyStations> favourites = new ArrayList<>();

    public interface FavouriteListener {
    }

    /**
     * When set, importFromSnapshot casts it to FavouritesFragment to refresh the list, so any
     * other implementation stored here would throw ClassCastException.
     */
    public static FavouriteManager.FavouriteListener listener;


    /**
     * importFromSnapshot : Parses the favourites data from Firebase DB, and marshals
     * to expected format in the app.
     */
    public static void importFromSnapshot(DataSnapshot snapshot) {

        // Each child is one saved route; children whose url value is missing are skipped.
        for (DataSnapshot item : snapshot.getChildren()) {

            DataManager lookup = MapCache.getFirstMap();

            Object urlValue = item.child("url").getValue();
            if (urlValue == null) {
                continue;
            }
            String url = urlValue.toString();

            /*

                Get from station
             */

            String fromId = FavouritesRepository.getNthToken(url, "/", 3);

            // The token taken from the url picks the branch: one starting with "C" is read as a
            // station code, anything else makes the start a point of interest found from
            // coordinates parsed out of the url.
            int fromIndex = lookup.indexOfStationCode(fromId);
            SearchableLocation fromItem;
            if (fromId.startsWith("C")) {
                fromItem = new StationSearchResult(lookup.getStationDisplayName(fromIndex), (short) fromIndex, SearchableLocation.Type.STATION);
            } else {
                // Not a station code, so look up a point of interest
                String poiHash = FavouritesRepository.parseShortRouteCoordinates(url);
                int poiStationId = lookup.findPoiIdByLocation(poiHash);

                fromItem = lookup.getPointOfInterest((short) poiStationId);
            }

            /*

                Get to station
             */


            String destId = url.substring(url.lastIndexOf("/") + 1);

            // destId is all text after the url's last slash, e.g. a url ending in "/X1" gives
            // "X1"; the same station or point-of-interest choice follows, using
            // parseRouteCoordinates instead.
            int destIndex = lookup.indexOfStationCode(destId);
            SearchableLocation destItem;

            if (destId.startsWith("C")) {
                destItem = new StationSearchResult(lookup.getStationDisplayName(destIndex), (short) destIndex, SearchableLocation.Type.STATION);
            } else {
                // Not a station code, so look up a point of interest
                String poiHash = FavouritesRepository.parseRouteCoordinates(url);
                int poiStationId = lookup.findPoiIdByLocation(poiHash);

                destItem = lookup.getPointOfInterest((short) poiStationId);
            }


            // A pair is added only when both ends resolved and it is not already a favourite;
            // addFavourite then reloads and rewrites favourites.json for each added pair.
            if (fromItem != null && destItem != null) {
                if (!isFavourite(fromItem, destItem)) {
                    addFavourite(fromItem, destItem);
                }
            }
        }

        // Runs once after every child is handled, not once per added pair.
        if (listener != null) {
            ((FavouritesFragment) listener).refreshFavourites();
        }
    }

    /**
     * Moves a location to the front of the recent list, matching on title, then rewrites
     * recents.json with every entry that passes the station check.
     */
    public static void addRecent(SearchableLocation searchableLocation) {
        Logger.debug("FavouriteManager", "addRecent [" + searchableLocation.getTitle() + "]");

        // loadRecents trims to three entries, so after one location is added at most four are
        // written.
        ArrayList<SearchableLocation> recents = loadRecents();

        boolean alreadyExists = false;

        for (SearchableLocation item : recents) {
            // Titles decide identity here, so two different locations with the same title replace
            // each other.
            if (searchableLocation.getTitle().equals(item.getTitle())) {
                // Remove this item, then add a to front of the list
                alreadyExists = true;
                // The break right after remove stops the for-each before its iterator advances
                // over the changed list, which would throw ConcurrentModificationException.
                recents.remove(item);
                recents.add(0, searchableLocation);
                break;
            }
        }

        if (!alreadyExists) {
            if (recents.size() == 8) {
                recents.remove(7);
            }

            recents.add(0, searchableLocation);
        }

        Logger.debug("FavouriteManager", "buildJsonRecentList");
        String result;


        JSONObject jsonStationsRoot = new JSONObject();

        try {
            JSONArray recentList = new JSONArray();

            for (int i = 0, recentsSize = recents.size(); i < recentsSize; i++) {
                SearchableLocation item = recents.get(i);

                // Non-station types are always kept; stations must pass isValidStation.
                if (item.getType() == SearchableLocation.Type.STATION && !isValidStation(item)) {
                    // Don't allow invalid stations
                    continue;
                }

                JSONObject stationsItem = new JSONObject();

                // If we delete a row but still keep the order identifier...
                stationsItem.put("order", i);

                stationsItem.put("id", item.getIdentity());
                stationsItem.put("name", item.getTitle());
                // The enum is stored as its text form, which parseRecentJson turns back with
                // Type.valueOf, so the two must keep matching names.
                stationsItem.put("type", item.getType());
                stationsItem.put("subtitle", item.getSubtitle());
                // With org.json a null subtitle or location leaves the key out, and the later
                // optString reads give an empty string for it.
                stationsItem.put("location", item.getLocation());


                recentList.put(stationsItem);
            }

            jsonStationsRoot.put("recent_list", recentList);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If a JSONException stopped the loop, recent_list was never put and this is an empty
        // object, which would clear the saved list.
        result = jsonStationsRoot.toString();

        try {
            // Overwrites the file in app-private storage; a write failure is only printed.
            AppUtils.writeString(SubwayApplication.getContext().openFileOutput("recents.json", Context.MODE_PRIVATE), result);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns at most the first three saved recents; a missing file gives an empty list, and a
     * parse error keeps the entries read before it.
     */
    public static ArrayList<SearchableLocation> loadRecents() {

        ArrayList<SearchableLocation> recentsList = new ArrayList<>();
        // load recents from cache file
        try {
            if (fileExists(SubwayApplication.getContext(), "recents.json")) {
                String contents = AppUtils.readStream(SubwayApplication.getContext().openFileInput("recents.json"));
                parseRecentJson(contents, recentsList);
            } else {
                Logger.debug("FavouriteManager", "favourites file not present");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        recentsList = firstThree(recentsList);


        return recentsList;
    }

    /**
     * Returns every saved favourite in file order; a missing file gives an empty list and a parse
     * error keeps the pairs read before it.
     */
    public static ArrayList<JourneyStations> loadFavourites() {
        ArrayList<JourneyStations> favouritesList = new ArrayList<>();

        // load favourites from cache file
        try {
            if (fileExists(SubwayApplication.getContext(), "favourites.json")) {
                String contents = AppUtils.readStream(SubwayApplication.getContext().openFileInput("favourites.json"));
                parseFavouriteJson(contents, favouritesList);
            } else {
                Logger.debug("FavouriteManager", "favourites file not present");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        Logger.debug("FavouriteManager", "getFavouriteList size = " + favouritesList.size());

        return favouritesList;
    }

    /**
     * firstThree : pull the first three items in the list
     */
    public static <T> ArrayList<T> firstThree(ArrayList<T> input) {
        // subList is a view backed by input, so it is copied into a new list; e.g. five items give
        // items 0 to 2 and two items give both.
        List<T> data = input.subList(0, Math.min(3, input.size()));
        return new ArrayList<>(data);
    }

    /**
     * True when some stored pair has exactly the same from and to titles (case-sensitive); null
     * input gives false and favourites.json is reloaded on every call.
     */
    public static boolean isFavourite(SearchableLocation fromLocation, SearchableLocation destLocation) {

        if (fromLocation == null
                || destLocation == null) {
            return false;
        }

        for (JourneyStations favouriteRoute : loadFavourites()) {

            // A location titled with the current-location text is swapped for the station nearest
            // its coordinates, so it can match a favourite saved with that station; the swap
            // happens only while the file has at least one pair.
            if (fromLocation.getTitle().equalsIgnoreCase(SubwayApplication.getContext().getResources().getString(R.string.current_location))) {
                fromLocation = stationFromLatLng(parseLatLng(fromLocation.getLocation()));
            }

            if (destLocation.getTitle().equalsIgnoreCase(SubwayApplication.getContext().getResources().getString(R.string.current_location))) {
                destLocation = stationFromLatLng(parseLatLng(destLocation.getLocation()));
            }


            // If the combination of 'from' and 'to', matches we have a favourite route
            if (favouriteRoute.fromStation.getTitle().equals(fromLocation.getTitle())
                    && favouriteRoute.toStation.getTitle().equals(destLocation.getTitle())) {
                Logger.debug("FavouriteManager", "isFavouriteRoute [" + fromLocation.getTitle() + " - " + destLocation.getTitle() + "] true");
                return true;
            }
        }

        Logger.debug("FavouriteManager", "isFavouriteRoute [" + fromLocation.getTitle() + " - " + destLocation.getTitle() + "] false");
        return false;
    }

    /**
     * Clears the given list first, then fills it from the recent_list array of jsonData.
     */
    public static void parseRecentJson(String jsonData, ArrayList<SearchableLocation> favouriteRouteList) {
        Logger.debug("FavouriteManager", "parseJsonRecentList");

        try {
            favouriteRouteList.clear();

            JSONObject jsonRootObject = new JSONObject(jsonData);

            JSONArray jsonArray = jsonRootObject.getJSONArray("recent_list");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                StationSearchResult searchableLocation = null;

                // A missing or unknown type throws, and the catch below then stops reading the
                // rest of the entries.
                SearchableLocation.Type locType = SearchableLocation.Type.valueOf(jsonObject.getString("type"));
                int order = jsonObject.getInt("order");
                short id = (short) jsonObject.getInt("id");
                String name = jsonObject.getString("name");
                String subtitle = jsonObject.optString("subtitle");

                searchableLocation = new StationSearchResult(name, id, locType);

                if (subtitle != null && subtitle.length() > 0) {
                    searchableLocation.setSubtitleText(subtitle);
                }

                String location = jsonObject.optString("location");
                if (location != null && location.length() > 0) {
                    searchableLocation.setLocationString(location);
                }


                // A STATION entry is kept only if isValidStation accepts it; every other type is
                // kept, placed at its saved order index rather than appended.
                if (locType == SearchableLocation.Type.STATION &&
                        isValidStation(searchableLocation)) {
                    favouriteRouteList.add(order, searchableLocation);

                } else if (locType != SearchableLocation.Type.STATION) {
                    // Allow specialised locations
                    favouriteRouteList.add(order, searchableLocation);
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a null location; otherwise uses the nearest station index on stationLookup
     * for the display name from map 0 and that station's stationId as the identity.
     */
    public static StationSearchResult stationFromLatLng(LatLng location) {

        StationSearchResult station = null;
        if (location != null) {
            int stationId = stationLookup.findNearestStation(location);

            StationInfo stationInfo = stationLookup.getStationAt(stationId);

            station = new StationSearchResult(MapCache.getMap(0).getStationDisplayName(stationId), (short) stationInfo.stationId, SearchableLocation.Type.STATION);
        }

        return station;
    }

    /**
     * Expects "lat,lng", e.g. "1.5,2.5" gives LatLng(1.5, 2.5); any other number of comma parts
     * gives null, and a part that is not a number throws NumberFormatException.
     */
    public static LatLng parseLatLng(String location) {
        LatLng latLng = null;
        String[] values = location.split(",");
        if (values.length == 2) {
            latLng = new LatLng(Double.parseDouble(values[0]), Double.parseDouble(values[1]));
        }

        return latLng;
    }

    /**
     * Puts a new pair at the front of favourites.json and returns true; a pair already there by
     * title is not added and gives false, though the file is still rewritten. Null input or a
     * write failure also gives false.
     */
    public static boolean addFavourite(SearchableLocation fromLocation, SearchableLocation destLocation) {

        boolean added = false;

        if (fromLocation == null || destLocation == null) {
            return false;
        }

        Logger.debug("FavouriteManager", "addFavourite [" + fromLocation.getTitle() + " - " + destLocation.getTitle() + "]");

        JourneyStations journey = new JourneyStations(fromLocation, destLocation);

        ArrayList<JourneyStations> favouritesList = loadFavourites();

        // isFavourite loads the file again, separately from favouritesList above.
        if (!isFavourite(fromLocation, destLocation)) {
            Logger.debug("FavouriteManager", "addFavourite doesn't exist, adding");
            added = true;
            favouritesList.add(0, journey);
        } else {
            Logger.debug("FavouriteManager", "addFavourite exists, not adding");
        }


        // Save out list to local storage
        String data = buildFavouriteJson(favouritesList);

        try {
            AppUtils.writeString(SubwayApplication.getContext().openFileOutput("favourites.json", Context.MODE_PRIVATE), data);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return added;
    }

    /**
     * Removes the first stored pair whose from and to titles equal the given ones, rewrites the
     * file and returns whether a pair was removed; null input or a write failure gives false.
     */
    public static boolean removeFavourite(SearchableLocation fromLocation, SearchableLocation destLocation) {
        boolean removed = false;

        if (fromLocation == null || destLocation == null) {
            return false;
        }

        Logger.debug("FavouriteManager", "removeFavourite [" + fromLocation.getTitle() + " - " + destLocation.getTitle() + "]");

        ArrayList<JourneyStations> favouritesList = loadFavourites();

        for (JourneyStations routeData : favouritesList) {

            if (routeData.fromStation.getTitle().equals(fromLocation.getTitle())
                    && routeData.toStation.getTitle().equals(destLocation.getTitle())) {
                // Breaking right after remove keeps the for-each from advancing over the changed
                // list.
                favouritesList.remove(routeData);
                removed = true;
                break;
            }
        }

        String data = buildFavouriteJson(favouritesList);


        try {
            AppUtils.writeString(SubwayApplication.getContext().openFileOutput("favourites.json", Context.MODE_PRIVATE), data);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return removed;
    }

    /**
     * Writes each journey as an object with from and to location objects under favourite_list; if
     * a JSONException is thrown, favourite_list is never added and the result is an empty object.
     */
    public static String buildFavouriteJson(ArrayList<JourneyStations> favouriteRouteList) {
        Logger.debug("FavouriteManager", "buildJsonFavouriteList");

        String result;


        JSONObject jsonStationsRoot = new JSONObject();

        try {
            JSONArray favouriteList = new JSONArray();

            for (int i = 0, favouriteRouteListSize = favouriteRouteList.size(); i < favouriteRouteListSize; i++) {
                JourneyStations journey = favouriteRouteList.get(i);


                // Skip the current item if it is a invalid station
                boolean fromValid = journey.fromStation.getType() != SearchableLocation.Type.STATION || isValidStation(journey.fromStation);
                boolean destValid = journey.toStation.getType() != SearchableLocation.Type.STATION || isValidStation(journey.toStation);


                // A non-station end always passes; a station end passes only if the first map
                // marks it.
                if (!fromValid || !destValid) {
                    continue;
                }

                JSONObject routeObject = new JSONObject();


                SearchableLocation item = journey.fromStation;

                JSONObject from = new JSONObject();
                // Same fields as the recent entries, so parseLocation can read either shape.
                from.put("id", item.getIdentity());
                from.put("name", item.getTitle());
                from.put("type", item.getType());
                from.put("subtitle", item.getSubtitle());
                from.put("location", item.getLocation());
                routeObject.put("from", from);


                item = journey.toStation;

                JSONObject to = new JSONObject();
                to.put("id", item.getIdentity());
                to.put("name", item.getTitle());
                to.put("type", item.getType());
                to.put("subtitle", item.getSubtitle());
                to.put("location", item.getLocation());
                routeObject.put("to", to);

                favouriteList.put(routeObject);

            }

            jsonStationsRoot.put("favourite_list", favouriteList);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        result = jsonStationsRoot.toString();


        return result;
    }

    /**
     * Clears the given list, then appends each pair in file order; a pair with an end that
     * parseLocation could not read, or with a rejected station, is skipped, and a JSONException
     * stops the rest.
     */
    public static void parseFavouriteJson(String jsonData, ArrayList<JourneyStations> favouriteRouteList) {
        Logger.debug("FavouriteManager", "parseJsonFavouriteList");

        try {
            favouriteRouteList.clear();

            JSONObject jsonRootObject = new JSONObject(jsonData);

            JSONArray jsonArray = jsonRootObject.getJSONArray("favourite_list");


            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                SearchableLocation jfrom = parseLocation(jsonObject.getJSONObject("from"));
                SearchableLocation jdest = parseLocation(jsonObject.getJSONObject("to"));

                if (jfrom != null && jdest != null) {
                    // Skip the current item if it is a invalid station
                    boolean fromValid = ((StationSearchResult) jfrom).getType() != SearchableLocation.Type.STATION || isValidStation(jfrom);
                    boolean destValid = ((StationSearchResult) jdest).getType() != SearchableLocation.Type.STATION || isValidStation(jdest);

                    if (!fromValid || !destValid) {
                        continue;
                    }

                    JourneyStations journey = new JourneyStations(jfrom, jdest);
                    Logger.verbose("FavouriteManager", "parsed [" + ((StationSearchResult) jfrom).getTitle() + " - " + ((StationSearchResult) jdest).getTitle() + "]");
                    favouriteRouteList.add(journey);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a StationSearchResult from one saved location; any exception, such as a missing or
     * unknown type, is printed and gives null.
     */
    public static SearchableLocation parseLocation(JSONObject location) {
        try {
            SearchableLocation.Type locType = SearchableLocation.Type.valueOf(location.getString("type"));
            short id = (short) location.getInt("id");
            String name = location.getString("name");
            String subtitle = location.optString("subtitle");

            StationSearchResult result = new StationSearchResult(name, id, locType);

            // Stations take their display name from map 0 by id, so a saved station name is
            // replaced by the current one.
            if (result.getType() == SearchableLocation.Type.STATION) {
                // Use a fixed naming
                result.setName(MapCache.getMap(0).getStationDisplayName(id));
            } else {
                // Use name provided
                result.setName(name);
            }

            if (subtitle != null && subtitle.length() > 0) {
                result.setSubtitleText(subtitle);
            }

            String locationString = location.optString("location");
            if ((locationString != null && locationString.length() > 0)) {
                result.setLocationString(locationString);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Only STATION locations can pass, and only when the first map's isStationMarked accepts their
     * identity.
     */
    public static boolean isValidStation(SearchableLocation result) {
        if (result.getType() != SearchableLocation.Type.STATION) {
            return false;
        }

        return MapCache.getFirstMap().isStationMarked(result.getIdentity());

    }

    /**
     * migrateFromOldFormat : favourites and recents saved before locations had a type were all
     * stations; give them the STATION type that the parsers need. Run once at start.
     */
    public static void migrateFromOldFormat() {
        migrateFile("favourites.json", "favourite_list");
        migrateFile("recents.json", "recent_list");
    }

    /**
     * Rewrites fileName only when some entry under listName lacked a type; a missing file or list
     * leaves it untouched, and any error is only printed.
     */
    public static void migrateFile(String fileName, String listName) {
        Context context = SubwayApplication.getContext();
        try {
            if (!fileExists(context, fileName)) {
                return;
            }
            JSONObject root = new JSONObject(AppUtils.readStream(context.openFileInput(fileName)));
            JSONArray list = root.optJSONArray(listName);
            if (list == null) {
                return;
            }
            boolean changed = false;
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                // Favourite entries carry from and to objects and both are checked; a recent entry
                // is itself the location.
                JSONObject[] locations = item.has("from")
                        ? new JSONObject[]{item.optJSONObject("from"), item.optJSONObject("to")}
                        : new JSONObject[]{item};
                for (JSONObject location : locations) {
                    if (location != null && !location.has("type")) {
                        // Written as the constant name, the form Type.valueOf expects when the
                        // file is parsed.
                        location.put("type", SearchableLocation.Type.STATION.name());
                        changed = true;
                    }
                }
            }
            if (changed) {
                Logger.debug("FavouriteManager", "migrated " + fileName + " from the old format");
                AppUtils.writeString(context.openFileOutput(fileName, Context.MODE_PRIVATE), root.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean fileExists(Context context, String filename) {
        // getFileStreamPath points into the same private files directory that openFileInput and
        // openFileOutput use.
        File file = context.getFileStreamPath(filename);
        return file != null && file.exists();
    }
}
