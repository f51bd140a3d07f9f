/*
 * Renders the route stored in RouteState.line as a ListView of RouteInfo rows under a summary
 * header, and lets the user add or remove that route as a favourite. onCreateView loads the map
 * with MapCache.getMap(0), copies the route into the static routePlan, and walks its legs to build
 * rows through addSegment and formatTime before filling the header counts. The options menu,
 * onOptionsItemSelected and toggleFavourite all read routePlan, so they depend on onCreateView
 * having set it. toggleFavourite flips the favourite state, mirrors it to FavouritesRepository,
 * shows an undo snackbar and invalidates the menu so onCreateOptionsMenu redraws the matching
 * icon.
 */
package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import app.support.PlaceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;
import app.favourites.AuthManager;
import app.favourites.FavouriteManager;
import app.favourites.FavouritesRepository;
import app.favourites.RouteFavouriteRemover;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.data.loader.RouteState;
import app.route.results.RouteInfo;
import app.route.results.RouteLeg;
import app.route.results.RouteRowHolder;
import app.route.results.RouteSegmentAdapter;
import app.support.AppUtils;
import app.support.Logger;
import uk.co.teldera.isubway.model.PointOfInterest;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

/**
 * Shows a planned route as a list of segments with a summary header.
 */
public class RoutePlannerResultFragment extends BaseFragment {

    /**
     * Attached as the Undo action of the snackbars raised in toggleFavourite and built around this
     * fragment instance.
     */
    public final View.OnClickListener undoListener = new UndoFavouriteListener(this);
    /**
     * Starts as the number of legs and is zeroed when there are no intermediate stations; the
     * header shows it minus one.
     */
    public int changeCount;
    /**
     * Set in onCreateView; toggleFavourite needs it as the anchor for Snackbar.make, so it stays
     * null if no route was loaded.
     */
    public View snackBarView;
    /**
     * Reloaded in both onStart and onCreateView; addSegment uses it to look up a line's symbol
     * when the caller gives none.
     */
    public RouteFinder networkProvider;
    public Snackbar snackBar;
    /**
     * Number of route lines minus two, clamped at zero.
     */
    public int stationCount;

    public int totalMinutes = 0;
    /**
     * Static, so every instance shares one route and it outlives the view; replaced from
     * RouteState.line on each onCreateView.
     */
    public static RouteRowHolder routePlan;
    /**
     * True only when BillingHandler reports purchases, false if that check throws; it sets whether
     * the adapter's multi-modal rows are selectable.
     */
    public boolean hasCarriageExits;

    public RoutePlannerResultFragment() {
    }

    /**
     * Returns false when no route is loaded; otherwise returns the result of the add or remove
     * call. isUndo suppresses the snackbar and the analytics event so an undo does not offer
     * another undo. Any exception is printed, the value reached so far is returned, and the menu
     * is still invalidated.
     */
    public final boolean toggleFavourite(boolean isUndo) {

        if (routePlan == null) {
            return false;
        }

        // Local copies let a current-location endpoint be swapped for a station without changing
        // routePlan itself.
        SearchableLocation fromLocation = routePlan.fromLocation;
        SearchableLocation toLocation = routePlan.toLocation;
        boolean result = false;

        try {
            // The title is compared case-insensitively with the localised current-location label;
            // a match is replaced by the station found at the endpoint's parsed coordinates, so
            // the favourite is keyed on that station.
            if (fromLocation.getTitle().equalsIgnoreCase(
                    getResources().getString(R.string.current_location))) {
                fromLocation = FavouriteManager.stationFromLatLng(
                        PlaceHelper.parseLatLng(
                                routePlan.fromLocation.getLocation()));
            }

            if (routePlan.toLocation.getTitle().equalsIgnoreCase(
                    getResources().getString(R.string.current_location))) {
                toLocation = FavouriteManager.stationFromLatLng(
                        PlaceHelper.parseLatLng(
                                routePlan.toLocation.getLocation()));
            }

            // The current state decides the direction: an existing favourite is removed, anything
            // else is added.
            if (FavouriteManager.isFavourite(fromLocation, toLocation)) {

                result = FavouriteManager.removeFavourite(fromLocation, toLocation);
                FavouritesRepository favouritesRepository = FavouritesRepository.getInstance();
                // only signed-in users have their favourites updated remotely
                if (AuthManager.getInstance().isSignedIn()) {
                    // Remote removal goes through a lookup that is handed a RouteFavouriteRemover
                    // built on the same repository.
                    favouritesRepository.findRouteFavourite(
                            new RouteFavouriteRemover(favouritesRepository), fromLocation, toLocation);
                }

                if (!isUndo) {
                    snackBar = Snackbar.make(snackBarView, R.string.favourite_removed,
                            Snackbar.LENGTH_LONG);
                    // In this branch the undo action and show happen only while a context is
                    // attached.
                    if (getContext() != null) {
                        snackBar.setActionTextColor(getContext().getColor(R.color.accent_colour));
                        snackBar.setAction(R.string.undo, undoListener).show();
                    }
                }
            } else {
                result = FavouriteManager.addFavourite(fromLocation, toLocation);
                FavouritesRepository.getInstance().addRouteFavourite(fromLocation, toLocation);

                if (!isUndo) {
                    snackBar = Snackbar.make(snackBarView, R.string.favourite_added,
                            Snackbar.LENGTH_LONG);
                    if (getContext() != null) {
                        snackBar.setActionTextColor(getContext().getColor(R.color.accent_colour));
                    }
                    snackBar.setAction(R.string.undo, undoListener).show();

                    // The event parameter pairs the two location strings as "from - to" and is
                    // sent only for non-undo additions.
                    Bundle param = new Bundle();
                    param.putString("Station_Chosen",
                            fromLocation.getLocation() + " - " + toLocation.getLocation());

                    Analytics.logFirebaseEventIfEnabled("Set_Favourites", param);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Invalidating makes onCreateOptionsMenu run again, so the add or remove icon follows the
        // new state.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        return result;
    }



    /**
     * Adds a segment row to the list.
     *
     * @param segList           List to add to
     * @param type              segment type (0=start, 1=change, 2=end, 4=leg; walking legs become 3)
     * @param stationID         Station identifier
     * @param name              Station name
     * @param lineNumberToShow  line of the segment
     * @param direction         Leg description
     * @param timeIfVisible     Time shown for the station
     * @param servicesIfVisible detail text, may be null
     * @param lineNumberSymbol  line symbol, looked up from the line when null
     */
    public final void addSegment(
            ArrayList<RouteInfo> segList,
            int type,
            int stationID,
            String name,
            int lineNumberToShow,
            String direction,
            String timeIfVisible,
            String servicesIfVisible,
            String lineNumberSymbol
    ) {

        // mode holds the detail text and endStop the displayed time; name holds the rail image
        // path and, for leg rows, time holds the line icon path.
        RouteInfo seg = new RouteInfo();
        seg.mode = servicesIfVisible;
        seg.endStop = timeIfVisible;
        String lineSymbol = lineNumberSymbol;

        // Only a null symbol triggers the lookup; onCreateView always passes leg.line.lineSymbol.
        if (lineSymbol == null) {
            Line fetchedLine = networkProvider.getLine(lineNumberToShow);
            lineSymbol = fetchedLine.lineSymbol;
        }

        switch (type) { //segment type
            case 0:
                Logger.debug("RoutePlannerResultFragment", "segment add start " + stationID);
                seg.type = 0;
                seg.startStop = name;
                seg.name = getString(R.string.segment_images) + "Route-Planner-Top_" + lineSymbol + "@2x.png";
                break;
            case 1:
                Logger.debug("RoutePlannerResultFragment", "segment add change " + stationID);
                seg.type = 1;
                seg.startStop = name;
                seg.name = getString(R.string.segment_images) + "Route-Planner-Station@2x.png";
                break;
            case 2: //segment add end
                Logger.debug("RoutePlannerResultFragment", "segment add end " + stationID);
                seg.type = 2;
                seg.startStop = name;
                seg.name = getString(R.string.segment_images) + "Route-Planner-Bottom_" + lineSymbol + "@2x.png";
                break;
            case 4:
                if (name == null) {
                    name = networkProvider.lines[lineNumberToShow].name;
                }

                seg.type = 4;
                seg.startStop = direction;
                seg.name = getString(R.string.segment_images) + "Route-Planner-Half_" + lineSymbol + "@2x.png";
                seg.time = getString(R.string.line_icons) + "Line-Icon_" + lineSymbol + "@2x.png";
                // Walking legs are retyped to 3 but keep the half-rail and line icon paths built
                // above.
                if (lineSymbol.equals("walking")) {
                    seg.type = 3;
                }
                break;
            default:
                break;
        }

        segList.add(seg);
    }

    /**
     * Returns "HH:mm" in the default calendar's time zone, zero-padding both parts; for example
     * 9:05 gives "09:05" and 14:30 gives "14:30". A null date gives an empty string.
     */
    public final String formatTime(Date leg) {
        String departureMinute;
        String departureHour;
        String departureTime = "";
        if (leg != null) {
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(leg);
            int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);

            if (hourOfDay < 10) {
                departureHour = "0";
            } else {
                departureHour = "";
            }

            departureHour += hourOfDay;

            int minute = cal.get(Calendar.MINUTE);

            if (minute < 10) {
                departureMinute = "0" + minute;
            } else {
                departureMinute = "" + minute;
            }

            departureTime = departureHour + ":" + departureMinute;
        }

        return departureTime;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the host calls this fragment's menu callbacks.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        try {

            // Clearing first stops repeated invalidations from stacking duplicate items.
            menu.clear();

            inflater.inflate(R.menu.route_result, menu);

            // A null routePlan throws here and is caught, which leaves both items as inflated.
            if (FavouriteManager.isFavourite(routePlan.fromLocation, routePlan.toLocation)) {
                menu.findItem(R.id.menu_remove_favourite).setIcon(
                        AppUtils.getDrawable(R.drawable.ic_plan_route_remove));
                menu.findItem(R.id.menu_add_favourite).setVisible(false);
                menu.findItem(R.id.menu_remove_favourite).setVisible(true);

                // Besides being hidden, the unused item is removed, so only one favourite action
                // stays in the menu.
                menu.removeItem(R.id.menu_add_favourite);
            } else {
                menu.findItem(R.id.menu_add_favourite).setIcon(
                        AppUtils.getDrawable(R.drawable.ic_plan_route_add));
                menu.findItem(R.id.menu_remove_favourite).setVisible(false);
                menu.findItem(R.id.menu_add_favourite).setVisible(true);

                menu.removeItem(R.id.menu_remove_favourite);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {

        View layout = inflater.inflate(R.layout.planner_result_activity_layout, container, false);

        // Inflated without a parent because it is attached later as the list header, not added to
        // the layout.
        final View departureLayout = inflater.inflate(
                R.layout.planner_result_activity_header_layout, null, false);

        departureLayout.setClickable(false);

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.route_planner_result_title));
        }

        // Check the route summary analytics whilst we are here
        if (getContext() != null) {
            // Increments a view count each time the view is created, starting from 0.
            SharedPreferences routeSummaryViewed = getContext().getSharedPreferences(
                    "RouteSummaryAnalytics", Context.MODE_PRIVATE);

            routeSummaryViewed.edit().putInt("RouteSummaryNumberOfJourneyDetailsViewed",
                    routeSummaryViewed.getInt("RouteSummaryNumberOfJourneyDetailsViewed", 0) + 1)
                    .apply();
        }

        try {
            hasCarriageExits = BillingHandler.getInstance().hasPurchases();
            Logger.debug("RoutePlannerResultFragment", "user has carriage exits? " + hasCarriageExits);

        } catch (Exception e) {
            hasCarriageExits = false;
        }

        // Map index 0 is the one addSegment looks lines up in.
        networkProvider = MapCache.getMap(0);

        // With no route the bare layout is returned, and the header, list, counts and snackBarView
        // are left unset.
        routePlan = RouteState.line;

        if (routePlan == null) {
            return layout;
        }

        SearchableLocation.Type stationLocationType = SearchableLocation.Type.STATION;

        ArrayList<RouteInfo> segList = new ArrayList<>();
        String startTime;
        String destinationPOI = null;
        String originPOI;
        String legTime;
        String nearby = getString(R.string.route_planner_nearest_station);

        // Runs legs+1 times; index i reads leg i-1, and index 0 also reads leg 0. With two legs,
        // index 0 adds the start row from leg 0, index 1 adds leg 0's row plus a change row, and
        // index 2 adds leg 1's row plus the end row. Together these give start, leg, change, leg,
        // end.
        int legsSize = routePlan.legs.size();

        //check the plan
        for (int index = 0; index < legsSize + 1; index++) {

            int pos = index - 1;

            if (pos < 0) {
                pos = 0;
            }

            RouteLeg leg = routePlan.legs.get(pos);

            // Legs missing an endpoint or a line add no rows for that index.
            if (leg.fromLocation == null || leg.toLocation == null || leg.line == null) {
                continue;
            }


            if (index == 0) { //segment add start

                startTime = formatTime(leg.departure);

                // The start row's detail text is the nearest-station label plus the origin title,
                // used only when the nearest station was used and the origin is not a station. A
                // point-of-interest origin overrides it with its street.
                if (routePlan.nearestStationUsed && routePlan.fromLocation.getType() != stationLocationType) {
                    originPOI = nearby + " " + routePlan.fromLocation.getTitle();
                } else {
                    originPOI = null;
                }

                if (leg.fromLocation instanceof PointOfInterest) {
                    originPOI = ((PointOfInterest) leg.fromLocation).getStreet();
                }

                addSegment(segList, 0, leg.fromLocation.getIdentity(),
                        leg.fromLocation.getTitle(), leg.line.lineId, "", startTime, originPOI, leg.line.lineSymbol);


            } else if (index == legsSize) { //segment add end

                legTime = formatTime(leg.arrival);

                if (routePlan.nearestStationUsed && routePlan.toLocation.getType() != stationLocationType) {
                    destinationPOI = nearby + " " + routePlan.toLocation.getTitle();
                } else {
                    destinationPOI = null;
                }

                if (leg.toLocation instanceof PointOfInterest) {
                    destinationPOI = ((PointOfInterest) leg.toLocation).getStreet();
                }

                // The final leg row and the end row both show the arrival time of the last leg.
                addSegment(segList, 4, leg.toLocation.getIdentity(),
                        leg.toLocation.getTitle(), leg.line.lineId, leg.getDescription(), legTime, destinationPOI, leg.line.lineSymbol);
                addSegment(segList, 2, leg.toLocation.getIdentity(),
                        leg.toLocation.getTitle(), leg.line.lineId, "", legTime, destinationPOI, leg.line.lineSymbol);
            } else {
                /* journey add change */

                pos++;
                // pos now points at the next leg, so the change shows when the following leg
                // departs.
                startTime = formatTime(routePlan.legs.get(pos).departure);

                // The leg row and the change row both show that next-leg departure time.
                addSegment(segList, 4, leg.toLocation.getIdentity(),
                        leg.toLocation.getTitle(), leg.line.lineId, leg.getDescription(), startTime, null, leg.line.lineSymbol);
                addSegment(segList, 1, leg.toLocation.getIdentity(),
                        leg.toLocation.getTitle(), leg.line.lineId, "", startTime, null, leg.line.lineSymbol);
            }
        }


        // For example, 7 lines give 5 stations; fewer than 2 lines clamp to 0.
        stationCount = routePlan.lines.size() - 2;//stops

        if (stationCount < 0) {
            stationCount = 0;
        }

        // With 3 legs the header shows 2 changes; when stations are zero the count is zeroed.
        changeCount = routePlan.legs.size();

        if (stationCount == 0) {
            changeCount = 0;
        }

        // A single leg of type 2 reports no stations.
        if (routePlan.legs.size() == 1 && routePlan.legs.get(0).type == 2) {
            stationCount = 0;
        }

        totalMinutes = routePlan.visibleCount;

        snackBarView = layout.findViewById(R.id.snack_bar_layout);
        ListView lv = layout.findViewById(R.id.routeList);

        // In expanded mode the header is filled below but never attached to the list.
        if (!routePlan.expanded) {
            lv.addHeaderView(departureLayout, null, false);
        }

        TextView timeZoneSummary = departureLayout.findViewById(R.id.route_timezone_summary);
        TextView time = departureLayout.findViewById(R.id.route_summary_minutes);
        time.setText(new StringBuilder().append(totalMinutes).toString());
        TextView stations = departureLayout.findViewById(R.id.route_summary_stations);
        stations.setText(new StringBuilder().append(stationCount).toString());
        TextView changes = departureLayout.findViewById(R.id.route_summary_changes);
        // Shows one less than the leg count, or 0 when it is 0; the field is hidden below unless
        // changeCount exceeds 1.
        changes.setText(new StringBuilder().append(changeCount != 0 ? changeCount - 1 : changeCount).toString());
        TextView stationsTitle = departureLayout.findViewById(R.id.route_summary_stations_title);

        if (stationCount <= 0) {
            stations.setVisibility(View.GONE);
            stationsTitle.setVisibility(View.GONE);
        } else {
            stations.setVisibility(View.VISIBLE);
            stationsTitle.setVisibility(View.VISIBLE);
        }

        TextView changesTitle = departureLayout.findViewById(R.id.route_summary_changes_title);

        if (changeCount <= 1) {
            changes.setVisibility(View.GONE);
            changesTitle.setVisibility(View.GONE);
        } else {
            changes.setVisibility(View.VISIBLE);
            changesTitle.setVisibility(View.VISIBLE);
        }

        // The time-zone summary is always hidden on this screen.
        timeZoneSummary.setVisibility(View.GONE);

        RouteSegmentAdapter adapter = new RouteSegmentAdapter(
                getActivity(),
                R.layout.route_item,
                segList
        );

        // Multi-modal display is off, and selectability follows the purchase check.
        adapter.multiModalEnabled = false;
        adapter.multiModalSelectable = hasCarriageExits;
        lv.setAdapter(adapter);

        // Rows accept clicks but the handler does nothing.
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        int railPosition = segList.size();
        RouteInfo railInfo;

        if (railPosition > 0) {
            railInfo = segList.get(railPosition - 1);
        }

        //invalidate the menu showing the favorites
        getActivity().invalidateOptionsMenu();

        // Count how often the route planner result has been viewed
        SharedPreferences consumerPrefs = getContext().getSharedPreferences("IxteVoPreferences",
                Context.MODE_PRIVATE);
        // A second counter kept in its own preferences file and incremented on every view
        // creation.
        int viewCounter = consumerPrefs.getInt("HasUserViewedRoutePlannerCounter", 0);
        SharedPreferences.Editor viewCounterEdit = consumerPrefs.edit();
        viewCounter++;
        viewCounterEdit.putInt("HasUserViewedRoutePlannerCounter",
                viewCounter);
        viewCounterEdit.apply();

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items call the same toggle, and it decides add or remove from the current state,
        // not from which item was tapped.
        if (item.getItemId() == R.id.menu_add_favourite) {
            Analytics.logFlurryEvent("Route Planner Result Add Favourite");
            toggleFavourite(false);
        } else if (item.getItemId() == R.id.menu_remove_favourite) {
            Analytics.logFlurryEvent("Route Planner Result Remove Favourite");
            toggleFavourite(false);
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Ends the timed event that onResume starts, so each visible period is timed once.
        Analytics.endTimedEvent("Route Planner Result Screen");
        super.onPause();
    }

    @Override
    public void onResume() {
        resumeWithParent(true);
        Analytics.logFlurryTimedEvent("Route Planner Result Screen", true);
        Analytics.logScreenView(this, "Menu - JP - Summary");
        // Refreshing the menu on resume keeps the favourite icon in line with the stored state.
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Refetched on start so addSegment has a map even for a fragment that is restarted.
        networkProvider = MapCache.getMap(0);
    }

    /**
     * No map is shown from this screen; the override does nothing.
     */
    @Override
    public void showMapFragment() {

    }
}
