/*
 * Reads and writes a signed-in user's favourites under users/<uid> in Firebase Realtime Database:
 * routes go in favourites/tokyo/route and tagged places in taggedPlaces/tokyo. Every add or remove
 * first reads the whole list once. A lookup then finds any matching entry and calls back a
 * RouteFinder or TagCallback, which writes, overwrites or deletes. A route URL stores each end as
 * a station id or as "P" plus latitude, longitude and name, and the static parsers turn those ends
 * back into "lat,lon" for matching.
 */
package app.favourites;

import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.StringTokenizer;

import app.data.loader.DataManager;
import app.data.loader.MapCache;
import uk.co.teldera.isubway.model.PointOfInterest;
import uk.co.teldera.isubway.model.SearchableLocation;

/**
 * FavouritesRepository manages adding/removing route favourites and tagged places in Firebase.
 */
public class FavouritesRepository {

    public static FavouritesRepository instance;
    /**
     * Set when the object is built and refreshed by the ref getters. The callbacks build paths
     * from its uid, so it must hold a signed-in user when they run.
     */
    public FirebaseUser currentUser;

    public FavouritesRepository() {
        currentUser = AuthManager.getInstance().getCurrentUser();
    }

    /**
     * Takes the fourth "/" token, the destination of "/route/tokyo/<from>/<to>", keeps its first
     * two comma fields and drops "P". For example, "/route/tokyo/C1/P35.6,139.7,Shop" gives
     * "35.6,139.7".
     */
    public static String parseRouteCoordinates(String url) {
        String coordinates = getNthToken(url, "/", 4);
        String latitude = getNthToken(coordinates, ",", 2);
        String longitude = getNthToken(coordinates, ",", 1);
        return ((longitude + "," + latitude).replace("P", ""));
    }

    /**
     * Same as parseRouteCoordinates, but for the third token, the origin. For example,
     * "/route/tokyo/P35.6,139.7,Cafe/C5" gives "35.6,139.7".
     */
    public static String parseShortRouteCoordinates(String url) {
        String short_coordinates = getNthToken(url, "/", 3);
        if (url != null) {
            String latitude = getNthToken(short_coordinates, ",", 2);
            String longitude = getNthToken(short_coordinates, ",", 1);
            return (longitude + "," + latitude).replace("P", "");
        }
        return short_coordinates;
    }

    public static FavouritesRepository getInstance() {
        if (instance == null)
            instance = new FavouritesRepository();
        return instance;
    }

    /**
     * n counts from 1 and the result is null when there are fewer than n tokens. StringTokenizer
     * skips empty tokens, so in "/route/tokyo/a/b" token 1 is "route" and token 3 is "a".
     */
    public static String getNthToken(String instance, String delimiter, int n) {
        StringTokenizer tokenizer = new StringTokenizer(instance, delimiter);
        int count = tokenizer.countTokens();
        if (count >= n) {
            for (int i = 1; i <= count; i++) {
                String token = tokenizer.nextToken();
                if (n == i) {
                    return token;
                }
            }
        }
        return null;
    }

    /**
     * Works only when signed in. The existing routes are searched first, and a new pushed entry is
     * written only when none matches both ends. map is read now and captured for the asynchronous
     * callback.
     */
    public void addRouteFavourite(SearchableLocation from, SearchableLocation to) {
        DataManager map = MapCache.getFirstMap();
        if (AuthManager.getInstance().isSignedIn()) {
            RouteFinder finder = new RouteFinder() {

                @Override
                public boolean onFound(String keyValue) {
                    return true;
                }

                @Override
                public boolean onNotFound() {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(currentUser.getUid())
                            .child("favourites").child("tokyo").child("route").push();
                    writeFavouriteField(ref, from, to, map);
                    return false;
                }

            };
            findRouteFavourite(finder, from, to);
        }
    }

    /**
     * Does nothing if either end is null; otherwise it writes lastUsed, type, label and then url
     * as separate child writes. For example, station C10 to a POI at 35.68, 139.76 named "Tokyo
     * Tower" gives "/route/tokyo/C10/P35.68,139.76,Tokyo+Tower".
     */
    private void writeFavouriteField(DatabaseReference ref, SearchableLocation from, SearchableLocation to, DataManager map) {
        if (from != null && to != null) {
            long millis = System.currentTimeMillis();
            ref.child("lastUsed").setValue(millis);
            ref.child("type").setValue("route");
            ref.child("label").setValue(
                    from.getTitle() +
                            " to " +
                            to.getTitle()
            );
            boolean invalid = false;
            String urlFrom = "/route/tokyo/";
            if (from.getType().equals(SearchableLocation.Type.STATION)) {
                urlFrom += map.getStationId(from.getIdentity());
            } else if (from.getType().equals(SearchableLocation.Type.POI)) {
                PointOfInterest poi = map.getPointOfInterest((short) from.getIdentity());
                urlFrom += "P" +
                        formatCoordinate(poi.getLatitude()) +
                        "," +
                        formatCoordinate(poi.getLongitude()) +
                        "," +
                        from.getTitle().replace(" ", "+");
            } else {
                invalid = true;
            }
            String url = urlFrom + "/";
            if (to.getType().equals(SearchableLocation.Type.STATION)) {
                url += map.getStationId(to.getIdentity());
            } else if (to.getType().equals(SearchableLocation.Type.POI)) {
                PointOfInterest poi = map.getPointOfInterest((short) to.getIdentity());
                url += "P" +
                        formatCoordinate(poi.getLatitude()) +
                        "," +
                        formatCoordinate(poi.getLongitude()) +
                        "," +
                        to.getTitle().replace(" ", "+");
            } else {
                invalid = true;
            }
            // An end that is neither a station nor a POI stores null, which clears url while
            // keeping the label. findRouteFavourite skips entries that have no url.
            ref.child("url").setValue(invalid ? null : url);
        }
    }

    /**
     * If a stored place has the same tag, it is overwritten under its existing key; otherwise a
     * new entry is pushed. So this path keeps one entry per tag.
     */
    public void addTaggedPlace(final SearchableLocation place) {
        DataManager map = MapCache.getFirstMap();
        if (AuthManager.getInstance().isSignedIn()) {
            FavouritesRepository.TagCallback callback = new FavouritesRepository.TagCallback() {
                @Override
                public boolean onTagMatch(String matchKey, String tag) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(currentUser.getUid())
                            .child("taggedPlaces").child("tokyo").child(matchKey);
                    writeTaggedPlaceFields(ref, tag, place, map);
                    return true;
                }

                @Override
                public boolean onTagFound(String tag) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(currentUser.getUid())
                            .child("taggedPlaces").child("tokyo").push();
                    writeTaggedPlaceFields(ref, tag, place, map);
                    return false;
                }
            };
            String tag = place.getLocationTag();
            // A single-value read, so the callback runs once with the current list and does not
            // keep listening.
            getTaggedPlacesRef().addListenerForSingleValueEvent(new TagLookupListener(this, tag, callback));
        }
    }

    /**
     * Reads all route favourites once and passes the key of the first entry matching both ends to
     * finder.onFound; if none matches, it calls onNotFound. Station ends are compared by station
     * id and other ends by getLocation(). A cancelled read calls neither.
     */
    public void findRouteFavourite(FavouritesRepository.RouteFinder finder, SearchableLocation from, SearchableLocation to) {
        DataManager map = MapCache.getFirstMap();
        ValueEventListener listener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                String matchKey = null;
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    Object urlValue = d.child("url").getValue();
                    if (urlValue == null) {
                        continue;
                    }
                    String url = urlValue.toString();
                    // An end that does not start with "C" counts as a coordinate end and is
                    // reduced to "lat,lon". For example, "/route/tokyo/C3/P35.6,139.7,Cafe" gives
                    // the origin "C3" and the destination "35.6,139.7".
                    String origin_short = getNthToken(url, "/", 3);
                    String dest_short = url.substring(url.lastIndexOf("/") + 1);
                    if (!origin_short.startsWith("C")) {
                        origin_short = FavouritesRepository.parseShortRouteCoordinates(url);
                    }
                    if (!dest_short.startsWith("C")) {
                        dest_short = FavouritesRepository.parseRouteCoordinates(url);
                    }
                    String from_name;
                    if (from.getType() == SearchableLocation.Type.STATION) {
                        int identity = from.getIdentity();
                        from_name = map.getStationId(identity);
                    } else {
                        from_name = from.getLocation();
                    }
                    String to_name;
                    if (to.getType() == SearchableLocation.Type.STATION) {
                        int identity = to.getIdentity();
                        to_name = map.getStationId(identity);
                    } else {
                        to_name = to.getLocation();
                    }
                    if (from != null && to != null && origin_short.equals(from_name) && dest_short.equals(to_name)) {
                        matchKey = d.getKey();
                        break;
                    }
                }
                if (matchKey != null) {
                    finder.onFound(matchKey);
                } else {
                    finder.onNotFound();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        };
        getRouteFavouritesRef().addListenerForSingleValueEvent(listener);
    }

    /**
     * Refreshes currentUser and reads its uid, so the caller must be signed in.
     */
    public DatabaseReference getRouteFavouritesRef() {
        currentUser = AuthManager.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference("users").child(currentUser.getUid())
                .child("favourites").child("tokyo").child("route");
    }

    public DatabaseReference getTaggedPlacesRef() {
        currentUser = AuthManager.getInstance().getCurrentUser();
        return FirebaseDatabase.getInstance().getReference("users").child(currentUser.getUid())
                .child("taggedPlaces").child("tokyo");
    }

    /**
     * Deletes the stored entry with this tag; nothing happens when no entry matches or nobody is
     * signed in.
     */
    public void removeTaggedPlace(String tag) {
        if (AuthManager.getInstance().isSignedIn()) {
            FavouritesRepository.TagCallback callback = new FavouritesRepository.TagCallback() {
                @Override
                public boolean onTagMatch(String matchKey, String tag) {
                    DatabaseReference ref = FirebaseDatabase.getInstance().getReference("users").child(currentUser.getUid())
                            .child("taggedPlaces").child("tokyo").child(matchKey);
                    ref.removeValue();
                    return true;
                }

                @Override
                public boolean onTagFound(String tag) {
                    return false;
                }
            };
            getTaggedPlacesRef().addListenerForSingleValueEvent(new TagLookupListener(this, tag, callback));
        }
    }

    /**
     * Removes trailing '0' characters from the decimal text and stops at the first other
     * character. For example, 35.5 stays "35.5" and 139.0 becomes "139.".
     */
    public final String formatCoordinate(double value) {
        String coord = String.valueOf(value);
        char[] chars = coord.toCharArray();
        int last = chars.length - 1;
        int index = coord.length() - 1;
        while (index >= 0) {
            if (chars[index] == '0') {
                index--;
            } else {
                break;
            }
        }
        if (index != last) {
            coord = coord.substring(0, index + 1);
        }
        return coord;
    }

    /**
     * A station is stored as "/tokyo/<station id>" and anything else as "/tokyo/P<location>,<title
     * with + for spaces>".
     */
    public void writeTaggedPlaceFields(DatabaseReference ref, String tag, SearchableLocation place, DataManager map) {
        ref.child("tag").setValue(tag);
        ref.child("label").setValue(place.getTitle());
        if (place.getType() == (SearchableLocation.Type.STATION)) {
            ref.child("url").setValue("/tokyo/" + map.getStationId(place.getIdentity()));
        } else {
            ref.child("url").setValue("/tokyo/P" + place.getLocation() + "," + place.getTitle().replace(" ", "+"));
        }
    }

    public interface TaggedPlacesCallback {
        void onComplete();
    }

    /**
     * onTagMatch gets the key of the first stored entry with the tag, and onTagFound runs when no
     * entry has it. TagLookupListener ignores the return values.
     */
    public interface TagCallback {
        boolean onTagMatch(String matchKey, String tag);

        boolean onTagFound(String tag);
    }

    /**
     * onFound gets the key of the matching route and onNotFound runs when nothing matches.
     * findRouteFavourite ignores the return values.
     */
    public interface RouteFinder {
        boolean onFound(String key);

        boolean onNotFound();
    }

}
