/*
 * Robolectric tests that drive the home screen and its favourites, route-planner, tagged-place and
 * sign-in screens on the shipped map. They check that a saved route is written to the private
 * favourites.json file, listed in the favourites screen and removed again, and that old-format
 * files are migrated. They also check that tagged places and saved routes move between the device
 * and the Firebase database when a user signs in. Helpers start the home activity with its looper
 * drained, take two marked stations from the first map, read an app file and read a database path
 * synchronously. The signed-in user is static Firebase state, so it is cleared after every test.
 */
package app.favourites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.model.favourites.JourneyStations;
import app.support.AppUtils;
import app.support.PlaceHelper;
import app.ui.screens.FavouritesFragment;
import app.ui.screens.RoutePlannerFragment;
import app.ui.screens.SignInCompleteListener;
import app.ui.screens.SignInFragment;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.isubway.ui.TaggedPlacesActivity;
import uk.co.teldera.tokyometro.R;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    /**
     * The current Firebase user outlives a single test in the same process; setting it back to
     * null stops one test's account from changing what the next test's sign-in or tagging code
     * sees.
     */
    @After
    public void signOut() {
        FirebaseAuth.setCurrentUserForTests(null);
    }

    static HomeActivity start() {
        // setup() takes the activity through create, start and resume; draining the main looper
        // afterwards runs posted work such as fragment transactions, so callers can look fragments
        // up straight away.
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Stations of the shipped map that favourites keep (the code's isValidStation). */
    static List<StationSearchResult> stations() {
        RouteFinder map = MapCache.getFirstMap();
        List<StationSearchResult> result = new ArrayList<>();
        // Walks every station id of the map but keeps only the marked ones, so the list can be
        // shorter than the map's station count.
        for (int id : map.getStationIds()) {
            if (map.isStationMarked(id)) {
                result.add(new StationSearchResult(map.getStationDisplayName(id), (short) id, SearchableLocation.Type.STATION));
            }
        }
        // Callers always take entries 0 and 1, so a map with fewer than two marked stations fails
        // here with a clear message instead of an IndexOutOfBoundsException later.
        assertTrue("the map needs two stations", result.size() >= 2);
        return result;
    }

    static String file(String name) throws Exception {
        // Reads the whole file from the app's private files directory as one string; if the file
        // does not exist, openFileInput throws FileNotFoundException and the test fails.
        return AppUtils.readStream(RuntimeEnvironment.getApplication().openFileInput(name));
    }

    static Map<?, ?> read(String path) {
        // A one-slot array carries the value out of the anonymous listener, because the listener
        // may only capture effectively final locals.
        Object[] value = new Object[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        // The read relies on the listener having run by the time the main looper is drained; if it
        // has not, value[0] is still null and so is the result.
        ShadowLooper.idleMainLooper();
        // A node with children comes back from getValue as a Map, which is why the cast holds for
        // the paths read here.
        return (Map<?, ?>) value[0];
    }

    @Test
    public void savedRouteIsListedAndRemovedWithItsFile() throws Exception {
        HomeActivity activity = start();
        StationSearchResult from = stations().get(0);
        StationSearchResult to = stations().get(1);
        activity.navigateTo(R.id.drawer_favourites, null);   // seen before the route is saved: it comes back refreshed
        activity.navigateTo(R.id.drawer_map, null);

        // The route is added through the manager while the map is showing, so the favourites
        // screen has to pick it up when it is shown again.
        assertTrue(FavouriteManager.addFavourite(from, to));
        assertTrue(file("favourites.json").contains(from.getTitle()));
        assertTrue(FavouriteManager.isFavourite(from, to));

        activity.navigateTo(R.id.drawer_favourites, null);
        // Drains the looper so the fragment transaction has committed before getCurrentFragment is
        // asked for it.
        ShadowLooper.idleMainLooper();
        FavouritesFragment fragment = (FavouritesFragment) activity.getCurrentFragment();
        RecyclerView list = fragment.getView().findViewById(R.id.favourite_routes_list);
        // Robolectric does not lay views out by itself; without measuring and laying out in a
        // fixed 1080 by 2000 box, the RecyclerView binds no view holders and
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 2000);
        // rows: header, home, work, header, the route
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(4);
        TextView text = row.itemView.findViewById(R.id.favourite_description);
        // The route row's description joins the two station titles with " to " between them.
        assertEquals(from.getTitle() + " to " + to.getTitle(), text.getText().toString());

        // A long press asks for confirmation in a dialog, and the positive button confirms the
        // removal.
        row.itemView.performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(FavouriteManager.isFavourite(from, to));
        assertFalse(file("favourites.json").contains(from.getTitle()));
        // Position 4 still has a row after removal, now showing the no-favourites text, so the
        // route section keeps a placeholder row when it is empty.
        assertEquals(activity.getString(R.string.no_favourites),
                ((TextView) list.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.favourite_description)).getText().toString());
    }

    @Test
    public void oldFormatFavouritesAreMigrated() throws Exception {
        start();
        StationSearchResult from = stations().get(0);
        StationSearchResult to = stations().get(1);
        // Builds a file in the old shape: a favourite_list array of from and to objects holding
        // station ids and made-up names. Because the names differ from the real titles, the
        // assertions after migration show that titles are looked up on the map by id rather than
        // copied from the file.
        String old = "{\"favourite_list\":[{\"from\":{\"id\":" + from.getIdentity() + ",\"name\":\"a\"},"
                + "\"to\":{\"id\":" + to.getIdentity() + ",\"name\":\"b\"}}]}";
        AppUtils.writeString(RuntimeEnvironment.getApplication().openFileOutput("favourites.json", Context.MODE_PRIVATE), old);
        // loadFavourites does not read the old shape, so it returns an empty list until the file
        // is migrated.
        assertEquals(0, FavouriteManager.loadFavourites().size());

        // Migration rewrites favourites.json so that the next loadFavourites finds exactly one
        // route.
        FavouriteManager.migrateFromOldFormat();

        ArrayList<JourneyStations> favourites = FavouriteManager.loadFavourites();
        assertEquals(1, favourites.size());
        assertEquals(from.getTitle(), favourites.get(0).fromStation.getTitle());
        assertEquals(to.getTitle(), favourites.get(0).toStation.getTitle());
    }

    @Test
    public void taggedPlaceIsSetAndReadBackFromTheAccount() {
        start();
        // Signs in a test user so that tagging a place also writes under that user's node in the
        // database.
        FirebaseAuth.setCurrentUserForTests(new FirebaseUser("u1", "ann@example.com", "Ann", null, "google.com"));
        StationSearchResult station = stations().get(0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TaggedPlacesActivity.class)
                .putExtra("stationSearchResult", (android.os.Parcelable) station)
                .putExtra("requestFragment", 1);
        // The activity is built with the station as a Parcelable extra and a requestFragment
        // extra, as the screen that opens it would send.
        TaggedPlacesActivity tagged = Robolectric.buildActivity(TaggedPlacesActivity.class, intent).setup().get();

        // Clicking the home row tags the station as home and finishes the activity.
        tagged.findViewById(R.id.home_layout).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(tagged.isFinishing());
        assertEquals(station.getTitle(), PlaceHelper.getTaggedPlaceTitle("home"));
        // The place is stored under users, then the user id, then taggedPlaces and the map name;
        // there must be exactly one child, under a generated key, holding the tag and the
        // station's url.
        Map<?, ?> places = read("users/u1/taggedPlaces/tokyo");
        assertEquals(1, places.size());
        Map<?, ?> place = (Map<?, ?>) places.values().iterator().next();
        assertEquals("home", place.get("tag"));
        // The url is "/tokyo/" followed by the map's station id for the station's identity.
        assertEquals("/tokyo/" + MapCache.getFirstMap().getStationId(station.getIdentity()), place.get("url"));
    }

    @Test
    public void signInSyncsFavouritesAndPlacesWithTheAccount() {
        HomeActivity activity = start();
        StationSearchResult from = stations().get(0);
        StationSearchResult to = stations().get(1);
        RouteFinder map = MapCache.getFirstMap();
        // Saves a route on the device before sign-in, so the upload direction can be checked.
        FavouriteManager.addFavourite(from, to);
        // Seeds the account with a work place pointing at the destination station, so the download
        // direction can be checked.
        FirebaseDatabase.getInstance().getReference("users/u2/taggedPlaces/tokyo/k2/tag").setValue("work");
        FirebaseDatabase.getInstance().getReference("users/u2/taggedPlaces/tokyo/k2/url").setValue("/tokyo/" + map.getStationId(to.getIdentity()));
        activity.showLogin();
        ShadowLooper.idleMainLooper();
        SignInFragment fragment = (SignInFragment) activity.getCurrentFragment();

        FirebaseAuth.setCurrentUserForTests(new FirebaseUser("u2", "bob@example.com", "Bob", android.net.Uri.EMPTY, "google.com"));
        // Calls the sign-in completion listener directly with a successful task in place of a real
        // sign-in flow.
        new SignInCompleteListener(fragment).onComplete(Tasks.forResult(null));
        ShadowLooper.idleMainLooper();

        // the account's places come down, the device's saved routes go up
        assertEquals(to.getTitle(), PlaceHelper.getTaggedPlaceTitle("work"));
        assertEquals(to.getTitle(), fragment.workStop.getText().toString());
        assertEquals("Bob", ((TextView) fragment.getView().findViewById(R.id.user_account_name)).getText().toString());
        // Saved routes are stored under the user's favourites node for the map, in a route child;
        // each entry's url is "/route/tokyo/" followed by the from and to station ids separated by
        // "/".
        Map<?, ?> routes = read("users/u2/favourites/tokyo/route");
        Map<?, ?> route = (Map<?, ?>) routes.values().iterator().next();
        assertEquals("/route/tokyo/" + map.getStationId(from.getIdentity()) + "/" + map.getStationId(to.getIdentity()), route.get("url"));
        // Sign-in also stores the account's email on the user's node.
        assertEquals("bob@example.com", read("users/u2").get("email"));
    }

    @Test
    public void signInWithoutAPhotoAndWithAStoredRouteWithoutItsAddressSyncs() {
        HomeActivity activity = start();
        FavouriteManager.addFavourite(stations().get(0), stations().get(1));
        // a route to a searched place is stored with no url
        FirebaseDatabase.getInstance().getReference("users/u3/favourites/tokyo/route/k1/label").setValue("Home to the park");
        activity.showLogin();
        ShadowLooper.idleMainLooper();
        SignInFragment fragment = (SignInFragment) activity.getCurrentFragment();

        // This user has a null photo uri, unlike the empty uri in the previous test, so sign-in
        // has to cope without a photo.
        FirebaseAuth.setCurrentUserForTests(new FirebaseUser("u3", "ann@example.com", "Ann", null, "google.com"));
        new SignInCompleteListener(fragment).onComplete(Tasks.forResult(null));
        ShadowLooper.idleMainLooper();

        assertEquals("Ann", ((TextView) fragment.getView().findViewById(R.id.user_account_name)).getText().toString());
        assertEquals(2, read("users/u3/favourites/tokyo/route").size());   // the device's route went up beside it
    }

    /** Picks the row so titled in the search screen the app opened, and hands its answer back. */
    static SearchActivity pick(HomeActivity activity, String title) {
        // Takes the next start-for-result that the home activity recorded, so pick must be called
        // once after each click that opens a search.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        ((ListView) search.findViewById(R.id.search_results)).performItemClick(null, search.adapter.getPosition(title), 0);
        // Hands the search screen's result intent back to the home activity with RESULT_OK, as
        // Android does when the search finishes.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper();
        return search;
    }

    @Test
    public void routeBetweenSearchedStationsIsStarredAndUnstarred() {
        HomeActivity activity = start();
        activity.navigateTo(R.id.drawer_plan_route, null);
        ShadowLooper.idleMainLooper();
        // The planner is looked up by its tag rather than through getCurrentFragment.
        RoutePlannerFragment planner = (RoutePlannerFragment) activity.getSupportFragmentManager().findFragmentByTag(RoutePlannerFragment.TAG);
        planner.getView().findViewById(R.id.fromStation).performClick();
        pick(activity, "Shibuya (G01)");
        planner.getView().findViewById(R.id.toStation).performClick();
        SearchActivity search = pick(activity, "Shinjuku (M08)");
        // the next search offers the station picked before, after the sign-in row
        assertEquals("Shibuya (G01)", search.adapter.getItem(1));

        // Calculating lists route options; clicking the first one opens that route, whose toolbar
        // menu offers the add-favourite item.
        planner.getView().findViewById(R.id.calculate_fab).performClick();
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.route_select_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Runs the menu action without a visible menu; after adding, the menu shows remove instead
        // of add, and removing switches it back.
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_add_favourite, 0);
        ShadowLooper.idleMainLooper();

        assertEquals(1, FavouriteManager.loadFavourites().size());
        assertNotNull(activity.toolbar.getMenu().findItem(R.id.menu_remove_favourite));
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_remove_favourite, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(0, FavouriteManager.loadFavourites().size());
        assertNotNull(activity.toolbar.getMenu().findItem(R.id.menu_add_favourite));
    }
}
