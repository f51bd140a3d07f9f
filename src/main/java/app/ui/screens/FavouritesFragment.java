/*
 * Shows the saved favourite journeys in a RecyclerView that has swipe-to-delete, and handles the
 * results of activities it starts. Favourites are loaded from FavouriteManager into this
 * fragment's list and copied into the adapter's list on view creation, on resume and after most
 * activity results. While resumed, the fragment is FavouriteManager's static listener.
 * onActivityResult dispatches on result codes to route planning, favourite stops or a home/work
 * stop search. It then handles that search's result by tagging and storing the place and clearing
 * a matching nearby-alert station. Top padding follows the home activity's toolbar height.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.location.Geofence;

import app.support.PlaceHelper;

import java.util.ArrayList;
import java.util.Objects;

import n.a.a.analytics.Analytics;
import app.data.loader.RouteState;
import app.favourites.FavouriteManager;
import app.linestatus.ui.FavouritesAdapter;
import app.model.favourites.JourneyStations;
import app.support.GeofenceManager;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.tokyometro.R;

public class FavouritesFragment extends BaseFragment implements FavouriteManager.FavouriteListener, FavouritesAdapter.FavouritesListener {

    /**
     * Set in onCreateView; refreshFavourites clears and refills this same list object, and the
     * swipe callback reads it to skip drawing when empty.
     */
    public ArrayList<JourneyStations> favourites;

    public RecyclerView routesList;
    public FavouritesAdapter adapter;

    /**
     * A source of 1 makes onCreateView remove the home activity's current active fragment.
     */
    public static FavouritesFragment newInstance(int source) {
        FavouritesFragment fragment = new FavouritesFragment();
        Bundle extras = new Bundle();
        extras.putInt("source", source);
        fragment.setArguments(extras);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // getHomeActivity is used without a null check, so the fragment must already be attached
        // to the home activity here.
        getHomeActivity().selectMenuItem(R.id.drawer_favourites);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.favourite_routes_layout, container, false);
        // Add padding to the top - to push content down below the transparent toolbar
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().toolbar.getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        // Toolbar height not known yet: re-apply the padding once it is
        if (getHomeActivity().toolbar.getHeight() == 0) {
            HomeActivity activity = getHomeActivity();
            // The callback reads the toolbar height again instead of using its argument; any
            // exception while re-padding is printed and ignored.
            activity.toolbarHeightListeners.add(new HomeActivity.ToolbarHeightListener() {
                @Override
                public void onInsetChanged(int inset) {

                }

                @Override
                public void onToolbarHeightChanged(int toolbarHeight) {
                    try {
                        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().toolbar.getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            activity.dispatchToolbarHeight();
        }
        setHasOptionsMenu(true);

        // Removal runs in its own transaction; any exception, for example from the active fragment
        // state, is printed and the view is still built.
        if (getArguments() != null && getArguments().getInt("source") == 1) {
            HomeActivity activity = getHomeActivity();
            Objects.requireNonNull(activity);
            try {
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.remove(activity.activeFragment);
                transaction.commit();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (getActivity() != null)
            getActivity().setTitle(getString(R.string.menu_favourite));
        getHomeActivity().setDrawerIndicatorEnabled(true);

        TextView emptyList = rootView.findViewById(R.id.favourites_empty_view);

        // Loaded once into a fresh list here; later refreshes reuse this list instead of replacing
        // it.
        favourites = FavouriteManager.loadFavourites();

        routesList = rootView.findViewById(R.id.favourite_routes_list);

        routesList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new FavouritesAdapter(getContext(), this);

        routesList.setAdapter(adapter);

        // The adapter holds its own list, so entries are copied across, and refresh() then updates
        // the rows.
        adapter.favourites.clear();
        adapter.favourites.addAll(favourites);
        adapter.refresh();

        // Drag directions 0 and swipe direction END: rows can only be swiped toward the end edge,
        // never reordered.
        final FavouriteSwipeCallback swipeCallback = new FavouriteSwipeCallback(this, 0, ItemTouchHelper.END);
        final ItemTouchHelper itemTouchHelper = new ItemTouchHelper(swipeCallback);
        itemTouchHelper.attachToRecyclerView(routesList);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logScreenView(this, "Menu - Favourites");
        // The listener is static: set only while resumed and cleared in onPause, so change
        // callbacks reach only a visible fragment.
        FavouriteManager.listener = this;
        refreshFavourites();
    }

    @Override
    public void onPause() {
        super.onPause();
        FavouriteManager.listener = null;
    }

    /**
     * Reloads from FavouriteManager into both lists. favourites must already exist, since it is
     * cleared before the adapter null check.
     */
    public final void refreshFavourites() {
        favourites.clear();
        favourites.addAll(FavouriteManager.loadFavourites());

        if (adapter != null) {
            adapter.favourites.clear();
            adapter.favourites.addAll(favourites);
            adapter.refresh();
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Only request code 23 is handled. A denial, or an empty result array from a cancelled
        // request, shows a toast; a grant does nothing here.
        if (requestCode == 23) {
            if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(getActivity(), R.string.nearby_alerts_location_disabled_title, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Alert requested: exit early
        if (resultCode == Activity.RESULT_OK && data.getStringExtra("ShowAlertDialog") != null) {
            String infoHeader = "";

            if (data.getStringExtra("ShowAlertDialog").equalsIgnoreCase("location")) {
                // Below Android 10 (API Q) one info text is chosen; Q and later use the _q
                // variant.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    infoHeader = getString(R.string.nearby_alerts_location_disabled_title);
                    final String infoText = getString(R.string.nearby_alerts_location_disabled_info);
                    // Only touches GeofenceManager (class initialisation)
                    ArrayList<Geofence> geofences = GeofenceManager.geofences;
                } else {
                    infoHeader = getString(R.string.nearby_alerts_location_disabled_title);
                    final String infoText = getString(R.string.nearby_alerts_location_disabled_info_q);
                    ArrayList<Geofence> geofences = GeofenceManager.geofences;
                }
            } else if (data.getStringExtra("ShowAlertDialog").equalsIgnoreCase("notifications")) {
                infoHeader = getString(R.string.nearby_alerts_notifications_disabled_title);
                final String infoText = getString(R.string.nearby_alerts_notifications_disabled_info);
                ArrayList<Geofence> geofences = GeofenceManager.geofences;
            }

            return;
        }

        // Result codes are compared against integer resources in order; only the first matching
        // branch runs.
        if (resultCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_ROUTE_PLANNER)) {
            // Avoid crash if HomeActivity not available
            if (getHomeActivity() != null && data != null) {
                // Switch to route planning
                getHomeActivity().selectMenuItem(R.id.drawer_plan_route);
                // Reset previous plan search
                RouteState.startLocation = null;
                RouteState.endLocation = null;
                // Now show the Route Planning screen
                Bundle bundle = new Bundle();
                SearchableLocation location = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");
                // The destination is the searched location's identity; the start is passed as -2
                // and the timezone selection as 0.
                bundle.putInt("from_station_id", -2);
                bundle.putInt("to_station_id", location.getIdentity());
                bundle.putInt("selected_timezone", 0);

                // Fragments are refreshed both before and after the route planner is shown.
                getHomeActivity().refreshFragments();
                // Show Route Planner
                getHomeActivity().showFragment(RoutePlannerFragment.TAG, bundle, null);
                getHomeActivity().refreshFragments();
            }
        } else if (resultCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_FAVOURITE_STOPS)) {
            // Avoid crash if HomeActivity not available
            if (getHomeActivity() != null) {
                getHomeActivity().showFavouriteStops();
                getHomeActivity().refreshFragments();
            }
        } else if (resultCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_CHANGE_HOME_WORK_STOP)) {

            // Defaults to the home-stop code. The "home" flag wins over "work"; if neither is set,
            // home is used. The chosen code becomes the search's request code, so its result comes
            // back to the requestCode branch below.
            int intentType = getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP);
            if (data.getBooleanExtra("home", false)) {
                intentType = getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP);
            } else if (data.getBooleanExtra("work", false)) {
                intentType = getResources().getInteger(R.integer.ACTIVITY_RESULT_WORK_STOP);
            }
            final Intent locationSearchActivity = new Intent(getActivity(), SearchActivity.class);
            locationSearchActivity.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_FIND);
            startActivityForResult(locationSearchActivity, intentType);

        } else if (requestCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP) || requestCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_WORK_STOP)) {

            if (data != null) {

                final SearchableLocation location = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");
                // Results of type USER_LOGIN are ignored entirely: no tag, no preference change,
                // nothing stored.
                if (location.getType() != SearchableLocation.Type.USER_LOGIN) {

                    if (getActivity() != null) {
                        ArrayList<Geofence> geofences = GeofenceManager.geofences;
                    }

                    String title = "";
                    // The request code decides the tag; a title is only chosen when no home or
                    // work place has been stored yet.
                    if (requestCode == getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP)) {
                        location.setLocationTag("home");
                        if (PlaceHelper.getHomePlace() == null) {
                            title = getString(R.string.nearby_alerts_add_home);
                            final String infoText = getString(R.string.nearby_alerts_add_home_info);
                            ArrayList<Geofence> geofences = GeofenceManager.geofences;
                        }
                    } else {
                        location.setLocationTag("work");
                        if (PlaceHelper.getWorkPlace() == null) {
                            title = getString(R.string.nearby_alerts_add_work);
                            final String infoText = getString(R.string.nearby_alerts_add_work_info);
                            ArrayList<Geofence> geofences = GeofenceManager.geofences;
                        }
                    }

                    // Clear the stored home/work nearby alert station if it is the selected one
                    ArrayList<Geofence> geofences = GeofenceManager.geofences;
                    // getActivity() is used unchecked, so the fragment must be attached to read
                    // the preferences.
                    Context context = getActivity();
                    String stationId = String.valueOf(location.getIdentity());
                    SharedPreferences preferences = context.getSharedPreferences("NearbyAlerts", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = preferences.edit();
                    String homeStation = preferences.getString("NearbyAlertStationHome", "");
                    String workStation = preferences.getString("NearbyAlertStationWork", "");
                    // Matching compares the stored string with the location's identity as text;
                    // e.g. identity 42 and NearbyAlertStationHome "42" resets it to "". An empty
                    // stored value never matches.
                    if (homeStation != null && !homeStation.equals("") && homeStation.equals(stationId)) {
                        editor.putString("NearbyAlertStationHome", "");
                    }
                    if (workStation != null && !workStation.equals("") && workStation.equals(stationId)) {
                        editor.putString("NearbyAlertStationWork", "");
                    }
                    editor.apply();

                    // The place is stored only after any matching alert station has been cleared.
                    PlaceHelper.storeTaggedPlace(location);
                }
            }
        }

        if (resultCode == Activity.RESULT_OK && data.getStringExtra("ShowAlertDialog") != null) {
            String extraInfo = "";
            if (data.getBooleanExtra("ShowAlertDialogExtra", false)) {
                extraInfo = "\n\n" + getString(R.string.nearby_alerts_info);
            }

            String infoHeader = "";

            if (data.getStringExtra("ShowAlertDialog").equalsIgnoreCase("home")) {
                infoHeader = getString(R.string.nearby_alerts_add_home);
                final String infoText = getString(R.string.nearby_alerts_add_home_info);
                ArrayList<Geofence> geofences = GeofenceManager.geofences;

            } else if (data.getStringExtra("ShowAlertDialog").equalsIgnoreCase("work")) {
                infoHeader = getString(R.string.nearby_alerts_add_work);
                final String infoText = getString(R.string.nearby_alerts_add_work_info);
                ArrayList<Geofence> geofences = GeofenceManager.geofences;
            }

            return;
        }

        // Every result that did not return early ends with a reload, so removals or changes made
        // in other screens appear.
        refreshFavourites();
    }

}
