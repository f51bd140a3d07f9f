package app.support;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.data.loader.DataManager;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.data.loader.StationInfo;
import app.favourites.FavouriteManager;
import app.favourites.FavouritesRepository;
import app.favourites.TaggedPlacesLoader;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.OtherStop;
import uk.co.teldera.isubway.model.Place;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;

/**
 * Places and locations: distances, location permission, the user's tagged places ("home", "work"),
 * kept in the "TaggedPlaces" preferences, and the stops of the route planner's journey JSON.
 * <p>
 * A journey stop ("start", "end", an intermediate stop) is an object
 * {@code {"name": "Ginza", "code": "<map station code, if it is a map station>", "lat": 35.67, "lng": 139.76,
 * "time": "2026-12-10T09:30:00+09:00"}}.
 */
public final class PlaceHelper {
    private static final String TAG = "PlaceHelper";
    private static final String TAGGED_PLACES = "TaggedPlaces";
    private static final double EARTH_RADIUS_METRES = 6371000.0;

    private PlaceHelper() {
    }

    // ---- distances and locations

    /** Great-circle distance in metres between two latitude/longitude points. */
    public static int distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return (int) Math.round(EARTH_RADIUS_METRES * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    /** "lat,lng" to a LatLng (null if it is not two numbers). */
    public static LatLng parseLatLng(String location) {
        if (location == null) return null;
        String[] values = location.split(",");
        if (values.length != 2) return null;
        try {
            return new LatLng(Double.parseDouble(values[0].trim()), Double.parseDouble(values[1].trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Where a location is: a map station's coordinates, else its "lat,lng" location. */
    public static LatLng toLatLng(SearchableLocation location) {
        if (location == null) return null;
        if (location.getType() == SearchableLocation.Type.STATION) {
            StationInfo station = MapCache.getFirstMap().getStation(location.getIdentity());
            if (station != null) {
                return new LatLng(Double.parseDouble(station.latitude), Double.parseDouble(station.longitude));
            }
        }
        return parseLatLng(location.getLocation());
    }

    /** The station a route starts or ends at for this location: the station itself, or the nearest one. */
    public static int stationIndexFor(SearchableLocation location, RouteFinder network) {
        if (location == null) return -1;
        if (location.getType() == SearchableLocation.Type.STATION) {
            return location.getIdentity();
        }
        LatLng latLng = parseLatLng(location.getLocation());
        if (latLng == null || network == null) return -1;
        return network.findNearestStation(latLng);
    }

    // ---- location services and permission

    /** Location is switched on: GPS, or (when allowNetwork) the network provider. */
    public static boolean isLocationEnabled(Context context, boolean allowNetwork) {
        if (context == null) return false;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) return false;
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || (allowNetwork && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /** The app holds the fine location permission. */
    public static boolean hasLocationPermission() {
        return hasLocationPermission(SubwayApplication.instance);
    }

    public static boolean hasLocationPermission(Context context) {
        return context != null && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasLocationPermission(Activity activity) {
        return hasLocationPermission((Context) activity);
    }

    // ---- tagged places ("home", "work")

    private static SharedPreferences taggedPrefs() {
        return SubwayApplication.instance.getSharedPreferences(TAGGED_PLACES, Context.MODE_PRIVATE);
    }

    /** Stores the place under its location tag, replacing the place that had that tag. */
    public static void storeTaggedPlace(SearchableLocation place) {
        String tag = place.getLocationTag();
        if (tag == null || tag.length() == 0) return;
        try {
            JSONObject json = new JSONObject();
            json.put("id", place.getIdentity());
            json.put("name", place.getTitle());
            json.put("type", place.getType().name());
            json.put("subtitle", place.getSubtitle());
            json.put("location", place.getLocation());
            taggedPrefs().edit().putString(tag, json.toString()).apply();
        } catch (JSONException e) {
            Logger.error(TAG, "cannot store tagged place: " + e);
        }
    }

    /** The place tagged with the tag, or null. */
    public static SearchableLocation getTaggedPlace(String tag) {
        String stored = taggedPrefs().getString(tag, null);
        if (stored == null) return null;
        try {
            SearchableLocation place = FavouriteManager.parseLocation(new JSONObject(stored));
            if (place != null) place.setLocationTag(tag);
            return place;
        } catch (JSONException e) {
            return null;
        }
    }

    public static SearchableLocation getHomePlace() {
        return getTaggedPlace("home");
    }

    public static SearchableLocation getWorkPlace() {
        return getTaggedPlace("work");
    }

    /** Forgets the place stored on this device under the tag. */
    public static void clearTaggedPlace(String tag) {
        taggedPrefs().edit().remove(tag).apply();
    }

    /** Title of the place tagged with the tag, or null. */
    public static String getTaggedPlaceTitle(String tag) {
        SearchableLocation place = getTaggedPlace(tag);
        return place == null ? null : place.getTitle();
    }

    public static boolean isTaggedAs(SearchableLocation location, String tag) {
        SearchableLocation place = getTaggedPlace(tag);
        return place != null && location != null && place.isSameLocation(location);
    }

    /** The home and work places stored on this device. */
    public static ArrayList<SearchableLocation> getTaggedPlaces() {
        ArrayList<SearchableLocation> places = new ArrayList<>();
        SearchableLocation home = getHomePlace();
        if (home != null) places.add(home);
        SearchableLocation work = getWorkPlace();
        if (work != null) places.add(work);
        return places;
    }

    /**
     * Stores the tagged places of the signed-in user's account (children with "tag", "label" and
     * "url": "/tokyo/&lt;station code&gt;" or "/tokyo/P&lt;lat,lng&gt;,&lt;title with + for spaces&gt;").
     */
    public static void importTaggedPlaces(DataSnapshot places) {
        DataManager map = MapCache.getFirstMap();
        for (DataSnapshot item : places.getChildren()) {
            Object tag = item.child("tag").getValue();
            Object label = item.child("label").getValue();
            Object url = item.child("url").getValue();
            if (tag == null || url == null) continue;
            String id = String.valueOf(url).substring(String.valueOf(url).lastIndexOf('/') + 1);
            SearchableLocation place;
            if (id.startsWith("P")) {
                String[] parts = id.substring(1).split(",", 3);
                if (parts.length < 2) continue;
                Place p = new Place();
                p.setLatitude(Double.parseDouble(parts[0]));
                p.setLongitude(Double.parseDouble(parts[1]));
                p.setName(label != null ? String.valueOf(label) : parts.length > 2 ? parts[2].replace("+", " ") : "");
                place = p;
            } else {
                int index = map.indexOfStationCode(id);
                if (index == -1) continue;
                place = new StationSearchResult(map.getStationDisplayName(index), (short) index, SearchableLocation.Type.STATION);
            }
            place.setLocationTag(String.valueOf(tag));
            storeTaggedPlace(place);
        }
    }

    /** Reads the signed-in user's tagged places from their account; the callback hears when done. */
    public static void loadTaggedPlaces(FavouritesRepository.TaggedPlacesCallback callback) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if (user == null) return;
        FirebaseDatabase.getInstance().getReference("users").child(user.getUid())
                .addListenerForSingleValueEvent(new TaggedPlacesLoader(callback));
    }

    // ---- station info cache

    /** Station master or status data from an earlier visit is cached on this device. */
    public static boolean hasCachedStationData() {
        SharedPreferences prefs = SubwayApplication.instance.getSharedPreferences("stationinfoprefs", Context.MODE_PRIVATE);
        return prefs.contains("stationmasterJson") || prefs.contains("stationStatusJson");
    }

    // ---- route planner journey stops

    /** The stop's time ("time", ISO-8601 with offset), or null. */
    public static Date stopTime(JSONObject stop) {
        String time = stop.optString("time", null);
        if (time == null) return null;
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).parse(time);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The map station code of a stop ("code"), or "". */
    public static String stopStationCode(JSONObject stop) {
        return stop.optString("code");
    }

    /** The stop as a map station (also added to the leg's stations), or null when it is not one. */
    public static StationSearchResult stationStop(JSONObject stop, ArrayList<StationInfo> legStations) {
        if (stop == null) return null;
        String code = stopStationCode(stop);
        if (code.length() == 0) return null;
        DataManager map = MapCache.getFirstMap();
        int index = map.indexOfStationCode(code);
        if (index == -1) return null;
        legStations.add(map.getStationAt(index));
        return new StationSearchResult(map.getStationDisplayName(index), (short) index, SearchableLocation.Type.STATION);
    }

    /** A bus, tram or rail stop that is not on the map. */
    public static SearchableLocation otherStop(JSONObject stop, String mode) {
        OtherStop result = new OtherStop();
        result.setCode(stop.optString("code"));
        result.setName(stop.optString("name"));
        result.setLatitude(stop.optDouble("lat"));
        result.setLongitude(stop.optDouble("lng"));
        result.setModeType(mode);
        return result;
    }

    /** A street place where a walk, ride or drive starts or ends. */
    public static SearchableLocation placeStop(JSONObject stop) {
        Place result = new Place();
        result.setName(stop.optString("name"));
        result.setLatitude(stop.optDouble("lat"));
        result.setLongitude(stop.optDouble("lng"));
        return result;
    }

    // ---- support e-mail

    /** Whether the device looks rooted (an su binary on the usual paths), for the support e-mail. */
    public static String rootStatus() {
        String[] paths = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/su", "/su/bin/su"};
        for (String path : paths) {
            if (new File(path).exists()) return "true";
        }
        return "false";
    }
}
