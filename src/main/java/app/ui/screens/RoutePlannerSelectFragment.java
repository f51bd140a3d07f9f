package app.ui.screens;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;

import app.support.PlaceHelper;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import n.a.a.analytics.Analytics;
import app.data.loader.DataManager;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.data.loader.RouteState;
import app.data.loader.StationInfo;
import app.favourites.PercentageRollout;
import app.http.HttpRequest;
import app.journey.legs.BusLeg;
import app.journey.legs.Leg;
import app.journey.legs.UberLeg;
import app.journey.legs.UndergroundLeg;
import app.journey.legs.WalkLeg;
import app.route.results.RouteLeg;
import app.route.results.RouteRowHolder;
import app.route.results.RouteSummary;
import app.route.results.RouteSummaryAdapter;
import app.route.results.SectionedRouteAdapter;
import app.support.AppUtils;
import app.support.Logger;
import app.support.MpsUrlBuilder;
import app.support.RatingPromptManager;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.model.UberManager;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.isubway.model.datamanager.RouteNode;
import uk.co.teldera.tokyometro.R;

public class RoutePlannerSelectFragment extends BaseFragment implements HttpRequest.Listener, SwipeRefreshLayout.OnRefreshListener, RouteSummaryAdapter.ItemClickListener, SectionedRouteAdapter.RouteAdapterListener {

    /**
     * Static, so onCreateView sets them from the arguments and every instance then reads the same
     * pair. The parsing methods use them to replace the first leg's start, the last leg's end and
     * each row's endpoints.
     */
    public static SearchableLocation originLocation;
    public static SearchableLocation destinationLocation;

    /**
     * Built by refreshOnlineResults for the multi-mode request and empty until then.
     * handleResponse reuses it when it chains the multi request after a single response.
     */
    public String multiModalQuery = "";

    /**
     * Offline map data taken from MapCache.getMap(0) in onCreateView and again in onStart.
     * buildRouteResult and the station name lookups index its arrays by node, route, link and
     * station.
     */
    public RouteFinder routeNetwork;

    /**
     * Static switches for the two server request kinds. onCreateView turns each one off when its
     * PercentageRollout feature is disabled, and because the flags are static the change carries
     * over to later instances.
     */
    public static boolean singleModeEnabled = false;
    public static boolean multiModeEnabled = false;
    /**
     * Result buckets fed to the adapter: timetableResults from the offline search, onlineResults
     * from the single request, alternativeResults from processSuppliers and multiResults from the
     * multi request. updateNoResultsView shows the empty message only when all four are empty.
     */
    public ArrayList<RouteRowHolder> timetableResults;
    public ArrayList<RouteRowHolder> onlineResults;
    public ArrayList<RouteSummary> alternativeResults;
    public ArrayList<RouteRowHolder> multiResults;
    /**
     * Both requests call back into this fragment. Their contentType, set to "single" or "multi" in
     * onCreateView, is the value handleResponse branches on.
     */
    public HttpRequest singleRequest;
    public HttpRequest multiRequest;

    /**
     * Epoch-millisecond text taken when online results are requested. It is saved in preferences
     * and sent with every results analytics event.
     */
    public String resultTime;

    public LinearLayout fastestCheapestBar;
    public ImageView barShadow;
    public TextView noResultsView;
    public LinearLayout thinkingLayout;
    public SwipeRefreshLayout refreshLayout;
    public RecyclerView routeList;
    public RouteSummaryAdapter resultsAdapter;
    public ImageButton swapButton;

    /**
     * When true, the next single response also pushes timetableResults to the adapter, and the
     * flag is then cleared.
     */
    public boolean timetableResultsPending = false;
    /**
     * Set by processSuppliers from a promotion leg. When present, its text replaces the default
     * subtitle of the ride alternative row.
     */
    public UberManager.PromotionInfo uberPromotion;

    /**
     * Timing and scroll counters for page analytics. onCreateView and recordPageAnalytics reset
     * them, and handleResponse measures the live load time from requestStartTime.
     */
    public Long requestStartTime;
    public int firstVisibleCount;
    public int lastVisibleCount;
    public int totalJourneyCount;
    public int scrolledJourneyCount;

    /**
     * Journey JSON held from RouteState and passed to Leg.create. Having both shows the
     * fastest/cheapest bar, and each non-null one adds 1 to the shortcut count in the results
     * event.
     */
    public JSONObject fastestJourney;
    public JSONObject cheapestJourney;

    /**
     * Set as soon as any parsed journey carries its own ticket. From then on processSuppliers
     * leaves the rows' costs as parsed instead of applying the cheapest fare.
     */
    public boolean hasTicketCost = false;

    /**
     * A value of 2 makes showMapFragment open favourites instead of returning to the planner
     * screen.
     */
    public int launchSource = 1;

    /**
     * Packs the arguments that onCreateView reads back: the two locations under "start" and "end",
     * the search time under "timezone" (used by loadRoutes), "repopulate" for restoring held
     * results, and routeSource under both "source" and "routePlan". A routePlan of 1 adds the
     * auto-scroll layout listener, and a source of 1 or 3 restores the held journeys.
     */
    public static RoutePlannerSelectFragment newInstance(SearchableLocation originLocation, SearchableLocation destinationLocation, int timestamp, boolean useCache, int routeSource) {
        RoutePlannerSelectFragment instance = new RoutePlannerSelectFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("start", originLocation);
        arguments.putParcelable("end", destinationLocation);
        arguments.putInt("timezone", timestamp);
        arguments.putBoolean("repopulate", useCache);
        arguments.putInt("source", routeSource);
        arguments.putInt("routePlan", routeSource);
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Scrolls past the offline rows so that the first online row sits at the top, then enables the
     * swap button. With no online rows, or a single row made of one type-2 (walking) leg, it only
     * enables the button. Otherwise it waits 800 ms and scrolls by row height × offline row count
     * + padding; for example, two offline rows of 120 px with 16 px padding scroll 256 px.
     */
    public final void scrollToFirstResult() {
        if (onlineResults.size() == 0) {
            swapButton.setEnabled(true);
        } else if (onlineResults.size() == 1) {
            RouteRowHolder result = onlineResults.get(0);
            ArrayList<RouteLeg> legs = result.legs;
            if (legs != null && legs.size() == 1 && legs.get(0).type == 2) {
                swapButton.setEnabled(true);
            } else {
                // The delay gives the list time to lay out its first row. The runnable checks
                // isAdded first because the fragment may have been removed during the wait.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Skip if the fragment is no longer attached
                        if (!RoutePlannerSelectFragment.this.isAdded()) {
                            return;
                        }
                        // A first child must exist, because before layout getChildAt(0) returns
                        // null and there would be no row height to multiply.
                        ViewGroup contentPanel = null;
                        contentPanel = routeList;
                        if (contentPanel != null && resultsAdapter != null && routeList.getChildAt(0) != null) {

                            int childHeight = routeList.getChildAt(0).getHeight();
                            int scrollHeightPx = childHeight * timetableResults.size();
                            int paddingPx = (int) getResources().getDimension(R.dimen.journey_results_top_bottom_padding);
                            scrollHeightPx += paddingPx;

                            routeList.smoothScrollBy(0, scrollHeightPx);
                            swapButton.setEnabled(true);

                            //Store height of a child view
                            int newChildHeight = routeList.getChildAt(0).getHeight();
                            Context context = getContext();
                            if (context != null) {
                                // onCreateView reads this saved height to pre-scroll a restored
                                // screen by the same amount before its own rows have been
                                // measured.
                                context.getSharedPreferences("RouteSummaryChildHeight", Context.MODE_PRIVATE).edit().putInt("ChildHeight", newChildHeight).apply();
                            }
                        }
                    }
                }, 800);
            }
        } else {
            // The same delayed scroll as in the single-result case, used when there are two or
            // more online rows.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skip if the fragment is no longer attached
                    if (!RoutePlannerSelectFragment.this.isAdded()) {
                        return;
                    }
                    ViewGroup contentPanel = null;
                    contentPanel = routeList;
                    if (contentPanel != null && resultsAdapter != null && routeList.getChildAt(0) != null) {

                        int childHeight = routeList.getChildAt(0).getHeight();
                        int scrollHeightPx = childHeight * timetableResults.size();
                        int paddingPx = (int) getResources().getDimension(R.dimen.journey_results_top_bottom_padding);
                        scrollHeightPx += paddingPx;

                        routeList.smoothScrollBy(0, scrollHeightPx);
                        swapButton.setEnabled(true);

                        //Store height of a child view
                        int newChildHeight = routeList.getChildAt(0).getHeight();
                        Context context = getContext();
                        if (context != null) {
                            context.getSharedPreferences("RouteSummaryChildHeight", Context.MODE_PRIVATE).edit().putInt("ChildHeight", newChildHeight).apply();
                        }
                    }
                }
            }, 800);
        }
    }

    /**
     * Runs the offline path search twice between the station indexes of the two locations, once
     * with the flag true and once with it false, and turns each path into a row with
     * buildRouteResult. It adds nothing when either location has no station index (-1). The first
     * row is labelled fast. The second is added as simple only if it differs; otherwise a lone
     * first row is relabelled popular.
     */
    public final void loadRoutes(Bundle extras) {
        ArrayList<RouteNode> nodes = null;

        // The "timezone" argument holds the search time that both findRoute calls receive.
        int _startTime = extras.getInt("timezone");
        int startStation = PlaceHelper.stationIndexFor(originLocation, routeNetwork);
        int endStation = PlaceHelper.stationIndexFor(destinationLocation, routeNetwork);
        if (startStation == -1 || endStation == -1) {
            return;
        }
        try {
            // A failed search shows up as a NullPointerException. It is replaced by an empty path,
            // for which buildRouteResult returns null, so no row is added.
            RouteNode[] nodeArray = MapCache.getMap(0).findRoute(startStation, endStation, true, _startTime);
            nodes = new ArrayList<>(Arrays.asList(nodeArray));
        } catch (NullPointerException e) {
            //Couldn't find route.
            Logger.info("PathFinder", "Failed to load route.");
            nodes = new ArrayList<RouteNode>(0);
        }

        RouteRowHolder resultRow = buildRouteResult(nodes);
        if (resultRow != null) {
            resultRow.summaryText = getString(R.string.fast_route);
            timetableResults.add(resultRow);
        }

        try {
            RouteNode[] nodeArray = MapCache.getMap(0).findRoute(startStation, endStation, false, _startTime);
            nodes = new ArrayList<>(Arrays.asList(nodeArray));
        } catch (NullPointerException e) {
            //Couldn't find route.
            Logger.info("PathFinder", "Failed to load route.");
            nodes = new ArrayList<RouteNode>(0);
        }
        RouteRowHolder secondResultRow = buildRouteResult(nodes);
        // Two paths count as the same route when cost, number of legs and number of stations all
        // match. For example, both costing 18 with 2 legs over 9 stations adds no second row.
        if (secondResultRow != null && resultRow != null
                && (secondResultRow.visibleCount != resultRow.visibleCount || secondResultRow.legs.size() != resultRow.legs.size() || secondResultRow.lines.size() != resultRow.lines.size())) {
            secondResultRow.summaryText = getString(R.string.simple_route);
            timetableResults.add(secondResultRow);
        } else {
            // Only when the fast row exists and the simple one was skipped does the single row get
            // the popular label. With no rows at all nothing is relabelled.
            if (timetableResults.size() == 1) {
                timetableResults.get(0).summaryText = getString(R.string.popular_route);
            }
            Logger.debug("RoutePlannerSelectFragment", "fewest route skipped as same");
        }
    }


    /**
     * Any non-empty list hides the message but leaves the progress layout and swap button as they
     * are. Only the all-empty case also ends the progress and enables swap.
     */
    public final void updateNoResultsView() {
        if (timetableResults.size() == 0 && onlineResults.size() == 0 && alternativeResults.size() == 0 && multiResults.size() == 0) {
            thinkingLayout.setVisibility(View.GONE);
            swapButton.setEnabled(true);
            noResultsView.setVisibility(View.VISIBLE);
        } else {
            noResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * Collects the ticket entries that handleResponse turns into supplier legs. "ticket_list" may
     * arrive as an array or as a single object, which is wrapped in an array.
     */
    public final JSONArray extractTicketList(JSONObject legJson) {
        JSONArray result = legJson.optJSONArray("ticket_list");
        JSONArray journeyJson = legJson.optJSONArray("journey_list");
        if (result == null) {
            result = new JSONArray();
            JSONObject singleObject = legJson.optJSONObject("ticket_list");
            if (singleObject != null) {
                result.put(singleObject);
            }
        }
        // If the first journey's mode_key is WALK, its first leg is appended so that
        // processSuppliers can build a walk alternative. A first journey missing those keys is
        // logged and the tickets found so far are kept.
        if (journeyJson != null) {
            JSONObject firstJourney = journeyJson.optJSONObject(0);
            try {
                String modeKey = firstJourney.getString("mode_key");
                if (Objects.equals(modeKey, "WALK")) {
                    result.put(firstJourney.getJSONArray("leg_list").getJSONObject(0));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Normalises a key that the server sends either as an array or as one object. An array is
     * returned as is, an object becomes a one-element array, and a missing key or any other value
     * gives an empty array.
     */
    public final JSONArray getArrayOrWrap(JSONObject json, String key) {
        JSONArray journeyArray = json.optJSONArray(key);
        if (journeyArray == null) {
            journeyArray = new JSONArray();
            JSONObject singleObject = json.optJSONObject(key);
            if (singleObject != null) {
                journeyArray.put(singleObject);
            }
        }
        return journeyArray;
    }

    /* Analytics */
    public final void logJourneyResults(String resultTime, String isOnline, int timetableCount, int onlineCount, int alternativeCount, int multiModeCount, int upgradeCount) {
        // One results event. isOnline is "true" from handleResponse and "false" from
        // onRequestFailed when there is no network. upgradeCount is the number of held fastest and
        // cheapest journeys, 0 to 2.
        Bundle bundle = new Bundle();
        bundle.putString("result_time", resultTime);
        bundle.putString("is_online", isOnline);
        bundle.putInt("offline_count", timetableCount);
        bundle.putInt("online_count", onlineCount);
        bundle.putInt("alternative_count", alternativeCount);
        bundle.putInt("labs_count", multiModeCount);
        bundle.putInt("shortcut_count", upgradeCount);
        Analytics.logFirebaseEventWithBundle("JourneyPlan_Result", bundle);
    }
    /* End Analytics */

    public final RouteRowHolder buildRouteResult(ArrayList<RouteNode> pathNodes) {

        // Turns an offline node path into a row. The loop keeps each consecutive station once,
        // marks a leg boundary wherever the node's route changes (plus the first and last node),
        // and adds the cost of the link into every node after the first. For example, nodes
        // A,B,C,D on routes 1,1,2,2 give boundaries A,C,D, routes 1 and 2, and the cost of three
        // links.
        ArrayList<Integer> linksIds = new ArrayList<>();
        ArrayList<Integer> routeIds = new ArrayList<>();
        ArrayList<Integer> tempStationIds = new ArrayList<>();
        ArrayList<StationInfo> stations = new ArrayList<>();
        ArrayList<RouteNode> displayedNodes = new ArrayList<>();
        ArrayList<String> lineNames = new ArrayList<>();
        int cost = 0;
        int i = 0;
        while (i < pathNodes.size()) {
            RouteNode node = pathNodes.get(i);
            DataManager mapData = routeNetwork;

            // Add the station indexes the route passes through - so we can check each one later.
            int routeIndex = mapData.nodeRoutes[node.nodeIndex];
            short routeDisplayIndex = mapData.routes[routeIndex].routeId;
            short stationIndex = mapData.nodeStations[node.nodeIndex];
            if(i == 0) {
                stations.add(mapData.getStationAt(stationIndex));
                tempStationIds.add((int) stationIndex);
            } else {
                // Consecutive nodes at the same station are collapsed, for example when changing
                // between routes, so stations lists each stop once per visit. It is compared
                // through stationId against the node's station index.
                if(stations.get(stations.size() - 1).stationId != stationIndex) {
                    stations.add(routeNetwork.getStationAt(stationIndex));
                    tempStationIds.add((int) stationIndex);
                }
            }

            if (i == 0) {
                // Add the first route on the fastest path and first station.
                linksIds.add((int) stationIndex);
                routeIds.add((int) routeDisplayIndex);
                displayedNodes.add(node);
            } else if (i == pathNodes.size() - 1) {
                // Add the last station.
                cost += routeNetwork.linkCost[node.prevLinkIndex];
                // The last node adds its link cost like any other node, but it only closes the
                // final leg and never starts a new one, even if its route differs.
                linksIds.add((int) stationIndex);
                displayedNodes.add(node);
            } else {
                short nodeRouteIndex = (short) mapData.nodeRoutes[node.nodeIndex];
                short previousNodeRouteIndex = (short) mapData.nodeRoutes[pathNodes.get(i - 1).nodeIndex];
                // If the route of one node on the path, is not the same as the previous one,
                // we have changed routes.
                if (nodeRouteIndex != previousNodeRouteIndex) {
                    cost += routeNetwork.linkCost[node.prevLinkIndex];
                    linksIds.add((int) stationIndex);
                    routeIds.add((int) routeDisplayIndex);
                    // The node just before the change is kept as the displayed node for this
                    // boundary. The second loop reads its prevLinkIndex to work out a direction.
                    displayedNodes.add(pathNodes.get(i - 1));
                } else {
                    cost += routeNetwork.linkCost[node.prevLinkIndex];
                }
            }
            i++;
        }

        // Check this is a valid route, ie. it passes through more than one station.
        if (!(stations.size()-1 > 0 && linksIds.size() > 0)) {
            return null;
        }

        if (pathNodes.size() > 1) {
            // For each boundary after the first, the link's zone gives a direction id. It is
            // positive when the link runs from the preceding station to the boundary station,
            // negated when it runs the other way, and 0 when neither end matches. That id is
            // looked up in directionIds to give the towards text, which stays empty when
            // unmatched.
            for(i = 1; i < linksIds.size(); i++) {
                short currentFromStationId = linksIds.get(i).shortValue();
                // indexOf finds where the boundary station first appears in the distinct station
                // list, and the station just before it is taken as the other end of the link.
                short currentToStationId = tempStationIds.get(tempStationIds.indexOf((int)currentFromStationId) - 1).shortValue();
                RouteNode nodeForId = displayedNodes.get(i);
                DataManager mapData = routeNetwork;
                short linkId = nodeForId.prevLinkIndex;
                short directionId = 0;

                directionId = (currentToStationId == mapData.nodeStations[mapData.linkFrom[linkId]] && currentFromStationId == mapData.nodeStations[mapData.linkTo[linkId]]) ? mapData.linkZone[linkId] : (currentFromStationId == mapData.nodeStations[mapData.linkFrom[linkId]] && currentToStationId == mapData.nodeStations[mapData.linkTo[linkId]]) ? (short) -mapData.linkZone[linkId] : 0;


                String toText = "";
                if(mapData.directionIds != null) {
                    for (int j = 0; j < mapData.directionIds.length; j++) {
                        if (mapData.directionIds[j] == directionId) {
                            toText = mapData.directionNames[j];
                            break;
                        }
                    }
                }

                // lineNames gets one entry per boundary after the first, so entry idx lines up
                // with leg idx below. Each leg's towards text therefore comes from the boundary
                // where that leg ends.
                lineNames.add(toText);
            }
        } else {
            lineNames.add("");
        }

        // Offline rows start collapsed with hasMore set, and they carry the summed link cost in
        // visibleCount, which loadRoutes compares between its two searches.
        RouteRowHolder routeRowHolder = new RouteRowHolder();
        routeRowHolder.fromLocation = originLocation;
        routeRowHolder.toLocation = destinationLocation;
        routeRowHolder.lines = stations;
        routeRowHolder.visibleCount = cost;
        routeRowHolder.hasMore = true;
        routeRowHolder.expanded = false;
        ArrayList<RouteLeg> sectionItems = new ArrayList<RouteLeg>();

        // Consecutive boundaries form legs, so n boundaries give n-1 legs. Each leg uses the
        // display route id collected where it starts.
        for (int idx = 0; idx < linksIds.size(); idx++) {
            if (idx < linksIds.size() - 1) {
                RouteLeg leg = new RouteLeg();
                short fromStation = linksIds.get(idx).shortValue();
                leg.fromLocation = new StationSearchResult(routeNetwork.getStationDisplayName(fromStation), fromStation, SearchableLocation.Type.STATION);
                short toStation = linksIds.get(idx + 1).shortValue();
                leg.toLocation = new StationSearchResult(routeNetwork.getStationDisplayName(toStation), toStation, SearchableLocation.Type.STATION);

                short mapLineId = routeIds.get(idx).shortValue();
                Line mapLine = routeNetwork.getLine(mapLineId);
                leg.line = mapLine;
                // A route id equal to the last index of the lines array makes the leg type 2, the
                // same value parseJourney gives WALK legs; every other route is type 1.
                leg.type = mapLineId == routeNetwork.lines.length - 1 ? 2 : 1;
                String lineName = mapLine.name;
                leg.simple = true;
                leg.towards = lineNames.get(idx);
                sectionItems.add(leg);
            }
        }
        routeRowHolder.legs = sectionItems;
        routeRowHolder.fromLocation = originLocation;
        routeRowHolder.toLocation = destinationLocation;
        return routeRowHolder;
    }
    
    /**
     * Opens a companion bus app with a route-plan link made from both locations' titles and
     * coordinates. When that app is not installed, it logs a different event and opens its store
     * page instead.
     */
    public final void openBusLondon() {
        Context context = getContext();
        SearchableLocation fromLocation = originLocation;
        SearchableLocation toLocation = destinationLocation;

        if(AppUtils.isAppInstalled("com.teldera.buslondon")) {
            Analytics.logFlurryEvent("Open Bus London From Route Results");
            LatLng startLatLon = PlaceHelper.toLatLng(fromLocation);
            LatLng endLatLon = PlaceHelper.toLatLng(toLocation);

            if (context != null) {
                // The link is set as data on the app's launch intent, with "route/status" appended
                // as a path segment, and the action is switched to VIEW.
                String link = "buslondon://routeplan?origintitle=" + fromLocation.getTitle() + "&originlat=" + startLatLon.latitude + "&originlng=" + startLatLon.longitude
                        + "&desttitle=" + toLocation.getTitle() + "&destlat="+ endLatLon.latitude + "&destlng="+ endLatLon.longitude;

                Intent tubeMapIntent = context.getPackageManager().getLaunchIntentForPackage("com.teldera.buslondon");
                if (tubeMapIntent!=null){
                    tubeMapIntent.setData(Uri.withAppendedPath(Uri.parse(link), "route/status"));
                    tubeMapIntent.setAction(Intent.ACTION_VIEW);
                }
                context.startActivity(tubeMapIntent);
            }
        } else {
            Analytics.logFlurryEvent("RouteSummaryNoBTLTapBTL");
            AppUtils.openUrl(context, "https://play.google.com/store/apps/details?id=com.teldera.buslondon&referrer=utm_source%3Dtubemapandroid%26utm_medium%3Ddeeplink%26utm_campaign%3Dtubemapandroid");
        }
    }

    /**
     * Parses one server response and acts by request type. For "single" it fills onlineResults,
     * builds supplier legs from the ticket list, refreshes the routes and alternatives in the
     * adapter, scrolls when there is more than one item, and then starts the multi request if it
     * is enabled, so the two requests run one after the other. For "multi" it fills multiResults
     * and ends the progress state. In every case the empty-view check and a results event follow.
     */
    public final void handleResponse(String response, String requestType) {
        try {
            ArrayList<Leg> legs = new ArrayList<>();

            JSONObject fullJson = new JSONObject(response);
            JSONObject json = fullJson;
            // The useful body sits two levels down under these keys, walked in order. A missing
            // level throws JSONException, which skips all parsing but still reaches the empty-view
            // check and the event.
            String[] route = {"msptl_response", "server_response"};
            for (int i = 0; i < route.length; i++) {
                json = json.getJSONObject(route[i]);
            }

            if (requestType.equals("single")) {
                parseJourneys(fastestJourney, cheapestJourney, json, onlineResults, requestType);
                JSONObject fastestJourneys = fastestJourney;
                JSONObject cheapestJourneys = cheapestJourney;
                if (json != null) {
                    try {
                        JSONArray tks = extractTicketList(json);
                        for (int i = 0; i < tks.length(); i++) {
                            JSONObject legJSON = tks.getJSONObject(i);
                            // Each ticket entry becomes a typed Leg through Leg.create, together
                            // with the held fastest and cheapest journeys. A bad entry ends the
                            // loop through the catch, keeping the legs built before it.
                            Leg leg = Leg.create(fastestJourneys, cheapestJourneys, legJSON);
                            legs.add(leg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                processSuppliers(legs);
                resultsAdapter.setRoutes(onlineResults);
                resultsAdapter.setAlternatives(alternativeResults);

                if (timetableResultsPending) {
                    resultsAdapter.setLiveRoutes(timetableResults);
                    timetableResultsPending = false;
                }

                // More than one adapter item is taken as results having arrived. The logged load
                // time is measured from requestStartTime, which is set in onCreateView or
                // recordPageAnalytics.
                if (resultsAdapter.getItemCount() > 1) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    long requestEndTime = System.currentTimeMillis();
                    String totalLoadTime = String.valueOf(requestEndTime-requestStartTime);
                    hashMap.put("LiveLoadTime", totalLoadTime);
                    Analytics.logFlurryEventWithParams("RouteSummaryLiveLoadTime", hashMap);

                    // Scroll so first result is at top
                    if (onlineResults != null) {
                        scrollToFirstResult();
                    }
                }

                // Chaining keeps the progress layout showing until the multi response arrives.
                // Without multi mode, the progress ends here.
                if (multiModeEnabled) {
                    String buildUrl = MpsUrlBuilder.buildUrl("multimodalroute", multiModalQuery);
                    multiRequest.start(buildUrl, 30 * 1000);
                } else {
                    thinkingLayout.setVisibility(View.GONE);
                    swapButton.setEnabled(true);
                }
            } else if (requestType.equals("multi")) {
                // A multi response replaces multiResults and ends the progress. It does not run
                // processSuppliers, so the alternatives keep whatever the single response set.
                parseJourneys(fastestJourney, cheapestJourney, json, multiResults, requestType);
                thinkingLayout.setVisibility(View.GONE);
                swapButton.setEnabled(true);
                resultsAdapter.setMultiModalRoutes(multiResults);

                if (resultsAdapter.getItemCount() > 1) {
                    HashMap<String, String> hashMap = new HashMap<String, String>();
                    final long requestEndTime = System.currentTimeMillis();
                    final String totalLoadTime = String.valueOf(requestEndTime-requestStartTime);
                    hashMap.put("LiveLoadTime", totalLoadTime);
                    Analytics.logFlurryEventWithParams("RouteSummaryLiveLoadTime", hashMap);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            updateNoResultsView();
        }
        updateNoResultsView();
        // Each held journey adds 1, giving 0 to 2 for the shortcut count in the event.
        int entryCount = fastestJourney != null ? 1 : 0;
        entryCount += cheapestJourney != null ? 1 : 0;
        int onlineEntryCount = onlineResults.size();
        logJourneyResults(resultTime, "true", timetableResults.size(), onlineEntryCount, alternativeResults.size(), multiResults.size(), entryCount);
    }

    /** Parses the journeys of a server result into route rows.
     * @param result The server result
     */
    public final void parseJourneys(JSONObject fastestJourney, JSONObject cheapestJourney, JSONObject result, ArrayList<RouteRowHolder> routeSummaryHolders, String type) {
        // A null result leaves the target list untouched. Otherwise the list is cleared first, so
        // each response replaces earlier rows instead of adding to them, and an exception part way
        // keeps the rows added before it.
        if (result != null) {
            try {
                routeSummaryHolders.clear();
                JSONArray journeysJson = getArrayOrWrap(result, "journey_list");

                for (int i = 0; i < journeysJson.length(); i++) {
                    JSONObject journeyJson = journeysJson.getJSONObject(i);
                    // Journeys carrying any error_code are skipped, and so are journeys whose legs
                    // failed to parse, because parseJourney then returns an empty leg list.
                    if (journeyJson.optString("error_code").length() > 0) {
                        continue;
                    }

                    RouteRowHolder item = parseJourney(fastestJourney, cheapestJourney, journeyJson, type);
                    if (item.legs.size() > 0) {
                        routeSummaryHolders.add(item);
                    }
                }

            } catch (Exception e) {
                Logger.error("RoutePlannerSelectFragment", "Error: " + e.getLocalizedMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one row from a server journey. Each leg_list entry becomes a RouteLeg with times,
     * duration, headsign, service colours and a mode-derived type and line, and intermediate stops
     * are resolved to map stations and collected for the row. Any exception while reading legs
     * empties the leg list so that parseJourneys drops the journey.
     */
    public final RouteRowHolder parseJourney(JSONObject fastestJourney, JSONObject cheapestJourney, JSONObject journeyJson, String type) {
        DataManager map = MapCache.getFirstMap();
        ArrayList<RouteLeg> sectionItems = new ArrayList<RouteLeg>();
        ArrayList<StationInfo> mapInfoItems = new ArrayList<>();
        try {
            if (journeyJson.has("leg_list")) {
                JSONArray legsJson = journeyJson.getJSONArray("leg_list");
                for (int i = 0; i < legsJson.length(); i++) {
                    JSONObject legJson = legsJson.getJSONObject(i);
                    JSONObject startStop = legJson.getJSONObject("start");
                    JSONObject endStop = legJson.getJSONObject("end");
                    JSONObject serviceJson = legJson.optJSONObject("service");
                    RouteLeg leg = new RouteLeg();
                    leg.departure = PlaceHelper.stopTime(startStop);
                    leg.arrival = PlaceHelper.stopTime(endStop);
                    // duration arrives as a string of milliseconds, and integer division drops the
                    // seconds: "150000" gives 2 minutes and the instruction "(2 min)".
                    int millisDuration = Integer.parseInt(legJson.getString("duration"));
                    int minsDuration = millisDuration / 1000 / 60;
                    leg.durationMinutes = minsDuration;

                    leg.instruction = "(" + minsDuration + " min)";
                    // Only the coords string of the geometry is kept, stored as the leg's
                    // direction. Legs without geometry get null.
                    if (legJson.has("geometry")) {
                        JSONObject graphicJson = legJson.optJSONObject("geometry");
                        leg.direction = graphicJson.optString("coords");
                    } else {
                        leg.direction = null;
                    }
                    boolean suppressBadge = legJson.optBoolean("suppress_in_summary", false);
                    String headsign = legJson.optString("headsign", null); //Dir
                    leg.towards = headsign;
                    // The service's line_background_color is also stored in notes, which the bus
                    // and rail branches below parse as the line colour.
                    if (serviceJson != null) {
                        leg.platform = serviceJson.optString("code", null);
                        leg.busNumber = serviceJson.optString("short_name", null); //Number
                        String longName = serviceJson.optString("long_name", null);
                        String bgColor = serviceJson.optString("line_background_color", null);
                        leg.notes = bgColor;
                        String contentColor = serviceJson.optString("line_content_color", null);
                        leg.lineBackgroundColor = serviceJson.optString("line_background_color", null);
                        leg.lineContentColor = serviceJson.optString("line_content_color", null);
                    }

                    // When the start stop does not resolve to a station, the previous leg's end is
                    // tried, so a leg that starts where the last one ended reuses that station.
                    StationSearchResult startSearchResult = PlaceHelper.stationStop(startStop, mapInfoItems);
                    if (startSearchResult == null) {
                        if (i > 0) {
                            JSONObject previousJSON = legsJson.getJSONObject(i-1);
                            if (previousJSON.has("end")) {
                                startSearchResult = PlaceHelper.stationStop(previousJSON.optJSONObject("end"), mapInfoItems);
                            }
                        }
                    }
                    SearchableLocation startSearchableResult = startSearchResult;
                    DataManager mapData = MapCache.getFirstMap(); 
                    // Each intermediate stop's station code is looked up in the map and appended
                    // to the row's station list. A lookup that throws is logged and that stop is
                    // skipped.
                    JSONArray stopIdData = legJson.optJSONArray("intermediate_stops");
                    if (stopIdData != null) {
                        for (int j = 0; j < stopIdData.length(); j++) {
                            // Find station StationInfo object, and add it to mapInfoItems.
                            try {
                                JSONObject mapInfoJson = stopIdData.getJSONObject(j);
                                String stationCode = PlaceHelper.stopStationCode(mapInfoJson);

                                StationInfo stationInfo = mapData.getStationAt(mapData.indexOfStationCode(stationCode));
                                mapInfoItems.add(stationInfo);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    //build end station object
                    StationSearchResult endSearchResult = PlaceHelper.stationStop(endStop, mapInfoItems);
                    // Mirrors the start fallback: an end stop that does not resolve tries the next
                    // leg's start.
                    if(endSearchResult == null) {
                        if (i < legsJson.length() -1) {
                            JSONObject nextJSON = legsJson.getJSONObject(i+1);
                            if (nextJSON.has("start")) {
                                endSearchResult = PlaceHelper.stationStop(nextJSON.optJSONObject("start"), mapInfoItems);
                            }
                        }
                    }
                    SearchableLocation endSearchableResult = endSearchResult;
                    String modeKey = legJson.optString("mode");

                    // Any leg other than walking whose service code matches a map line is
                    // reclassified as SUBWAY. Both switches below then treat it as a map line with
                    // type 1.
                    if (!modeKey.equals("WALK")) {
                        // Legs whose service code is a known map line count as subway
                        if(leg.platform != null && map.findLineByServerId(leg.platform) != null) {
                            modeKey = "SUBWAY";
                        }
                    }

                    // Mode to leg type: SUBWAY, UNDERGROUND, TRANSIT and TRAIN give 1; WALK 2;
                    // RAIL 3; BICYCLE 4; BUS 5; TRAM 6; CAR 8; WAIT 9. FERRY and unknown modes
                    // stay 0.
                    int legType = 0;
                    switch (modeKey) {
                        case "UNDERGROUND":
                        case "SUBWAY":
                        case "TRANSIT":
                        case "TRAIN":
                            legType = 1;
                            break;
                        case "WALK":
                            legType = 2;
                            break;
                        case "RAIL":
                            legType = 3;
                            break;
                        case "BICYCLE":
                            legType = 4;
                            break;
                        case "BUS":
                            legType = 5;
                            break;
                        case "WAIT":
                            legType = 9;
                            break;
                        case "CAR":
                            legType = 8;
                            break;
                        case "TRAM":
                            legType = 6;
                            break;
                        default:
                            break;
                    }
                    leg.type = legType;


                    // Picks the leg's Line and fills in missing endpoints. Bus, tram and rail fall
                    // back to other-stop locations, the rail-like modes use a map line, and walk,
                    // bicycle, car and ferry fall back to place locations. WAIT and unknown modes
                    // get no line and keep the endpoints they already have.
                    switch (modeKey) {
                        case "BUS":
                        case "TRAM":
                        case "RAIL":
                            if (startSearchableResult == null) {
                                startSearchableResult = PlaceHelper.otherStop(startStop, modeKey);
                            }
                            if (endSearchableResult == null) {
                                endSearchableResult = PlaceHelper.otherStop(endStop, modeKey);
                            }
                            // Bus and rail lines are built here with the service background colour
                            // from notes. Color.parseColor throws on a missing or malformed
                            // colour, which empties the journey through the outer catch. A bus
                            // gets the "shuttle" symbol when its service code starts with "Logan-"
                            // and its short name is "Shuttle".
                            Line line = null;
                            if(modeKey.equals("BUS")) {
                                if (leg.platform.startsWith("Logan-") && leg.busNumber.equals("Shuttle")) {
                                    line = new Line("Bus", -1, Color.parseColor(leg.notes), -1 , false, false, false, 2, "shuttle", -1, "BUS");
                                } else {
                                    line = new Line("Bus", -1, Color.parseColor(leg.notes), -1 , false, false, false, 2, "bus", -1, "BUS");
                                }
                            } else if(modeKey.equals("RAIL")) {
                                    line = new Line("Train", -1, Color.parseColor(leg.notes), -1 , false, false, false, 2, "rail", -1, "RAIL");
                            } else if(modeKey.equals("TRAM")) {
                                // Trams have no line
                            }
                            leg.line = line;
                            break;
                        case "SUBWAY":
                        case "UNDERGROUND":
                        case "TRANSIT":
                        case "TRAIN":
                            Line singleLine;
                            // The line code comes from mxd_line_code, or from service_code when
                            // that is empty. A code containing "mxd" in any case is matched by
                            // symbol instead of by server id. An unmatched code leaves a null line
                            // whose name read throws, so the whole journey is dropped.
                            String mxdLineCode = legJson.optString("mxd_line_code");
                            if(mxdLineCode.length() == 0) {
                                mxdLineCode = legJson.optString("service_code");
                            }
                            singleLine = map.findLineByServerId(mxdLineCode);
                            if(mxdLineCode.toLowerCase(Locale.UK).contains("mxd")) {
                                Line specialLine = map.findLineBySymbol(mxdLineCode);
                                singleLine = specialLine;
                            }
                            String singleLineName = singleLine.name;
                            leg.line = singleLine;
                            break;
                        case "WALK":
                        case "BICYCLE":
                        case "CAR":
                        case "FERRY":
                            //Walking or riding bicycle or CAR
                            if(startSearchableResult == null) {
                                startSearchableResult = PlaceHelper.placeStop(startStop);
                            }
                            if(endSearchableResult == null) {
                                endSearchableResult = PlaceHelper.placeStop(endStop);
                            }
                            // Car and bicycle get black lines built on the spot, ferry resolves
                            // its map line the same way as the rail-like modes, and walking looks
                            // up the map line by symbol.
                            Line mLeg = null;
                            if (modeKey.equals("CAR")) {
                                String title = "Car";
                                int icon = -1;
                                int themeColor = Color.BLACK;
                                int textColor = -1;
                                int isDynamic = 2;
                                int stopCount = -1;
                                boolean fetchTimetable = false;
                                boolean trackRouteSupport = false;
                                boolean isNightServer = false;
                                mLeg = new Line(title, icon, themeColor, textColor, fetchTimetable, trackRouteSupport, isNightServer, isDynamic, "car", stopCount, "CAR");
                            } else if (modeKey.equals("BICYCLE")) {
                                String title = "Bicycle";
                                int icon = -1;
                                int themeColor = Color.BLACK;
                                int textColor = -1;
                                int isDynamic = 2;
                                int stopCount = -1;
                                boolean fetchTimetable = false;
                                boolean trackRouteSupport = false;
                                boolean isNightServer = false;
                                mLeg = new Line(title, icon, themeColor, textColor, fetchTimetable, trackRouteSupport, isNightServer, isDynamic, "bicycle", stopCount, "BICYCLE");
                            } else if (modeKey.equals("FERRY")) {
                                String lineCode = legJson.optString("mxd_line_code");
                                if(lineCode.length() == 0) {
                                    lineCode = legJson.optString("service_code");
                                }
                                Line mapLine = map.findLineByServerId(lineCode);
                                if (lineCode.toLowerCase(Locale.UK).contains("mxd")) {
                                    Line specialLine = map.findLineBySymbol(lineCode);
                                    mapLine = specialLine;
                                }
                                String mapLineName = mapLine.name;
                                leg.line = mapLine;
                                mLeg = mapLine;
                            } else if (modeKey.equals("WALK")) {
                                // The map may name its walking line "WALK" or "walking", so both
                                // symbols are tried in that order.
                                mLeg = map.findLineBySymbol("WALK");
                                if(mLeg == null) {
                                    mLeg = map.findLineBySymbol("walking");
                                }
                            }
                            leg.line = mLeg;
                            break;
                    }
                    // Set the leg's start and end locations
                    if (i == 0 && originLocation != null && i == legsJson.length() - 1 && destinationLocation != null) {
                        // Single leg
                        leg.fromLocation = originLocation;
                        // The searched origin and destination override the stop locations at the
                        // journey's ends, provided they are set, so a one-leg journey shows
                        // exactly the places that were searched.
                        leg.toLocation = destinationLocation;
                    } else if (i == 0 && originLocation != null) {
                        // First leg
                        leg.fromLocation = originLocation;
                        leg.toLocation = endSearchableResult;
                    } else if (i == legsJson.length() - 1) {
                        // Last leg
                        leg.fromLocation = startSearchableResult;
                        leg.toLocation = destinationLocation;
                    } else {
                        leg.fromLocation = startSearchableResult;
                        leg.toLocation = endSearchableResult;
                    }

                    sectionItems.add(leg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An incomplete journey is not shown
            sectionItems.clear();
        }

        RouteRowHolder routeRowHolder = new RouteRowHolder();
        // The raw journey is kept on the row. Server rows set hasMore false, unlike offline rows,
        // and multi rows start expanded.
        routeRowHolder.thirdJson = journeyJson;
        routeRowHolder.fromLocation = originLocation;
        routeRowHolder.toLocation = destinationLocation;
        routeRowHolder.hasMore = false;
        routeRowHolder.lines = mapInfoItems;
        routeRowHolder.legs = sectionItems;
        if (journeyJson.has("ticket")) {
            try {
                hasTicketCost = true;
                JSONObject ticket = journeyJson.getJSONObject("ticket");
                // exact_cost goes into selectedIndex, the same field processSuppliers fills from
                // the cheapest fare. hasTicketCost is set before the read, so it stays set even
                // when the cost is missing.
                int pence = ticket.getInt("exact_cost");
                routeRowHolder.selectedIndex = pence;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (type.equals("multi")) {
            routeRowHolder.expanded = true;
        }
        if (sectionItems.size() > 0) {
            Date start = sectionItems.get(0).departure;
            Date end = sectionItems.get(sectionItems.size() - 1).arrival;
            if (start != null && end != null) {
                // Minutes from the first departure to the last arrival: 08:10 to 08:52 is 2 520
                // 000 ms, and /1000/60 gives 42. A missing time leaves visibleCount at its
                // default.
                routeRowHolder.visibleCount = (int) (end.getTime() - start.getTime()) / 1000 / 60;
            }
        }
        return routeRowHolder;
    }

    /**
     * Starts whichever server requests are enabled for the current locations. With neither mode on
     * it only stops the refresh spinner. It records resultTime, resets the saved journey-plan
     * index and asks for departures five minutes from now as HH:mm text. The single request is
     * sent directly, while the multi request goes through requestMultiModal, which also checks a
     * preference.
     */
    public final void refreshOnlineResults() {
        Logger.debug("RoutePlannerSelectFragment", "refresh online results");
        if(singleModeEnabled == false && multiModeEnabled == false) {
            Logger.debug("RoutePlannerSelectFragment", "flavour does not have online support");
            refreshLayout.setRefreshing(false);
            return;
        }


        try {
            //Determine current time in London
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.UK);
            // The zone label depends on whether Europe/London is in daylight time at this moment,
            // and the calendar is created in the zone with that id.
            TimeZone londonTimeZone = TimeZone.getTimeZone("Europe/London");
            String timeZoneLabel;
            if (londonTimeZone.inDaylightTime(new Date())) {
                timeZoneLabel = "BST";
            } else {
                timeZoneLabel = "GMT";
            }
            TimeZone timezone = TimeZone.getTimeZone(timeZoneLabel);

            Calendar cal = Calendar.getInstance(timezone);
            // getTimeInMillis is epoch time, so resultTime is the same whichever zone the calendar
            // uses.
            resultTime = String.valueOf(cal.getTimeInMillis());

            if (getContext() != null) {
                Context context = getContext();
                SharedPreferences.Editor editor = context.getSharedPreferences("JourneyPlanPreferences", Context.MODE_PRIVATE).edit();
                editor.putString("ResultTime", resultTime);
                editor.apply();
                AppUtils.saveJourneyPlanIndex(getContext(), 0);
            }

            // The departure time is five minutes ahead in the calendar's zone; for example, 14:58
            // is sent as "15:03".
            int mMinutesToLive = 5;
            cal.add(Calendar.MINUTE, mMinutesToLive);
            String time = sdf.format(cal.getTime());

            // A station is sent as its short and long name joined by a comma, taken from the
            // offline map, and any other place as its location text.
            String origin = originLocation.getType() == SearchableLocation.Type.STATION ? routeNetwork.getStationShortName(originLocation.getIdentity()) + "," + routeNetwork.getStationLongName(originLocation.getIdentity()) : originLocation.getLocation();
            String destination = destinationLocation.getType() == SearchableLocation.Type.STATION ? routeNetwork.getStationShortName(destinationLocation.getIdentity()) + "," + routeNetwork.getStationLongName(destinationLocation.getIdentity()) : destinationLocation.getLocation();
            if(singleModeEnabled) {
                // Fields are sent as key:value pairs joined by semicolons. They include the two
                // identities under _ptocid and _ptdcid, which the multi query leaves out.
                String fullRequest = "origin:" + origin + ";dest:" + destination + ";_ptocid:" + originLocation.getIdentity() + ";_ptdcid:" + destinationLocation.getIdentity() + ";time:" + time;
                String buildUrl = MpsUrlBuilder.buildUrl("routeplanning", fullRequest);
                singleRequest.start(buildUrl, 15*1000);
            }
            if(multiModeEnabled) {
                // The multi query asks for all seven listed modes and sends no time field.
                multiModalQuery = "origin:" + origin + ";dest:" + destination + ";modes:SUBWAY,TRAM,RAIL,BUS,CAR,BICYCLE,WALK";
                requestMultiModal();

            }
        } catch (Exception e) {
            Logger.debug("RoutePlannerSelectFragment", "Request Failed: " + e);
            e.printStackTrace();
        }
    }

    /**
     * Starts the multi request only when the MultiModalEnabled preference is true. It shows
     * progress, disables swap and empties the adapter's multi rows until the response arrives.
     * With no context, or with the preference off, nothing changes, including the progress layout.
     */
    public final void requestMultiModal() {
        Context context = getContext();

        if(context != null) {
            SharedPreferences prefs = context.getSharedPreferences("MultiModalPreferences", Context.MODE_PRIVATE);
            if (prefs.getBoolean("MultiModalEnabled", false)) {
                thinkingLayout.setVisibility(View.VISIBLE);
                swapButton.setEnabled(false);
                String buildUrl = MpsUrlBuilder.buildUrl("multimodalroute", multiModalQuery);
                multiRequest.start(buildUrl, 30 * 1000);
                ArrayList<RouteRowHolder> list = new ArrayList<RouteRowHolder>();
                resultsAdapter.setMultiModalRoutes(list);
            }
        }
    }

    /**
     * Ends the time-on-page event and logs how far the journeys were scrolled. It also logs the
     * stored count of journey details viewed and then resets that count to 0. Without an activity
     * nothing is logged or reset.
     */
    public final void recordPageAnalytics() {
        if (getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE);
            Analytics.endTimedEvent("RouteSummaryTimeOnPage");
            HashMap<String, String> hashMap = new HashMap<String, String>();
            double scrollLength = 0;
            // Percentage scrolled: 3 of 8 journeys gives 37.5. Either count at 0 logs 0.
            if (scrolledJourneyCount != 0 && totalJourneyCount != 0) {
                scrollLength = ((double) scrolledJourneyCount / (double) totalJourneyCount) * 100;
            }
            hashMap.put("RouteSummaryScrollLength", String.valueOf(scrollLength));
            Analytics.logFlurryEventWithParams("RouteSummaryScrollLength", hashMap);
            HashMap<String, String> detailsMap = new HashMap<String, String>();
            int totalJourneyDetailsViewed = sharedPref.getInt("RouteSummaryNumberOfJourneyDetailsViewed", 0);
            detailsMap.put("RouteSummaryNumberOfJourneyDetailsViewed", String.valueOf(totalJourneyDetailsViewed));
            Analytics.logFlurryEventWithParams("RouteSummaryNumberOfJourneyDetailsViewed", detailsMap);
            // The counters and requestStartTime are reset so that a later visit measures from
            // scratch.
            sharedPref.edit().putInt("RouteSummaryNumberOfJourneyDetailsViewed", 0).apply();
            totalJourneyCount = 0;
            scrolledJourneyCount = 0;
            requestStartTime = System.currentTimeMillis();
            firstVisibleCount = 0;
            lastVisibleCount = 0;
        }
    }

    /**
     * With stored ride prices, shows the price list dialog when the ride app is installed.
     * Otherwise it requests a ride directly with the first price, from the list that
     * processSuppliers sorted.
     */
    public final void showUberPrices() {
        if (getActivity() != null) {
            ArrayList<UberManager.PriceItem> prices = UberManager.getInstance().prices;
            if (prices != null && prices.size() > 0) {
                if (UberManager.isUberInstalled()) {
                    UberPriceListDialog dialog = new UberPriceListDialog();
                    dialog.prices = prices;
                    dialog.show(getHomeActivity().getFragmentManager(), "UberPriceListDialog");
                } else {
                    LatLng fromLatLng = PlaceHelper.toLatLng(originLocation);
                    String fromTitle = originLocation.getTitle();
                    LatLng toLatLng = PlaceHelper.toLatLng(destinationLocation);
                    String toTitle = destinationLocation.getTitle();
                    UberManager.PriceItem item = prices.get(0);
                    UberManager.getInstance().requestRide(item, fromLatLng, fromTitle, toLatLng, toTitle);
                }
            }
        }
    }

    /**
     * Turns a single response's supplier legs into price data and alternative rows. UndergroundLeg
     * entries pick the cheapest adult, non-off-peak, pay-as-you-go fare, which is applied to the
     * online rows. Bus and walk legs each build one row, and when several appear the later one
     * wins. Non-promotion UberLeg entries refill UberManager's shared price list, and promotion
     * ones set uberPromotion.
     */
    public final void processSuppliers(ArrayList<Leg> suppliers) {

        UndergroundLeg cheapestTicket = null;
        RouteSummary busLeg = null;
        RouteSummary walkLeg = null;

        if (suppliers != null) {
            // Clearing first keeps prices from an earlier response out of this one.
            UberManager.getInstance().prices.clear();

            for (Leg leg : suppliers) {
                if (leg instanceof UndergroundLeg) {
                    UndergroundLeg tubeLeg = (UndergroundLeg) leg;
                    if (tubeLeg.passengerType.equalsIgnoreCase("adult") && !tubeLeg.ticketTime.equalsIgnoreCase("off peak") && tubeLeg.ticketType.equalsIgnoreCase("pay as you go")) {
                        // Strict less-than keeps the first of several equal fares; costs 280, 250,
                        // 250 keep the first 250.
                        if (cheapestTicket == null || cheapestTicket.exactCost > tubeLeg.exactCost) {
                            cheapestTicket = tubeLeg;
                        }
                    }
                }
                if (leg instanceof BusLeg) {
                    BusLeg bLeg = (BusLeg) leg;
                    boolean isAdultPrice = bLeg.passengerType.equalsIgnoreCase("Adult");
                    if (isAdultPrice) {
                        busLeg = new RouteSummary();
                        // sortOrder holds a drawable id used as the row's logo. legCount is 1 for
                        // the bus row, 2 for the ride row and 3 for the walk row.
                        busLeg.sortOrder = R.drawable.bus_times_london_logo;
                        busLeg.title = getString(R.string.bus_london_title);
                        busLeg.toJson = leg.cheapestJourney;
                        busLeg.fromJson = leg.supplierInfo;

                        //Check installation of BusTimesLondon app in order to differentiate message
                        if(AppUtils.isAppInstalled("com.teldera.buslondon")) {
                            busLeg.subtitle = getString(R.string.check_for_bus_times);
                        } else {
                            busLeg.subtitle = getString(R.string.get_bus_times);
                        }
                        // The duration is divided by 60 and estimatedCost by 100, so 1500 and 175
                        // show "25" over the minutes label and £1.75.
                        int durationMinutes = bLeg.duration / 60;
                        String intString = "" + durationMinutes + "\n" + SubwayApplication.instance.getApplicationContext().getString(R.string.mins);
                        busLeg.code =  intString;
                        // With the "#.00" pattern, costs under one pound have no leading digit: 50
                        // shows as £.50.
                        DecimalFormat precision = new DecimalFormat("#.00");
                        String s = "\u00a3" + precision.format((double) (bLeg.estimatedCost) / 100);
                        busLeg.label = s;
                        busLeg.legCount = 1;
                    }
                }

                if (leg instanceof UberLeg) {
                    // Promotions are kept only when rides are supported but the app is not
                    // installed, and only their display_text is used.
                    if (leg.passengerType.equalsIgnoreCase("__PROMOTION__")) {
                        if (UberManager.isUberSupported() && UberManager.isUberInstalled() == false) {
                            UberManager.PromotionInfo promotion = new UberManager.PromotionInfo();
                            JSONObject val = leg.rawJourney;
                            String displayName = val.optJSONObject("supplier_info").optString("display_text");
                            String localizedValue = val.optJSONObject("supplier_info").optString("localized_value");
                            String type = val.optJSONObject("supplier_info").optString("type");
                            promotion.displayText = displayName;
                            uberPromotion = promotion;
                        }
                    }
                }


                if (leg instanceof UberLeg) {
                    UberLeg uLeg = (UberLeg) leg;
                    boolean isPromotion = uLeg.passengerType.equalsIgnoreCase("__PROMOTION__");
                    if (!isPromotion) { //Load if not promotion
                        //Store all supported supplies
                        ArrayList<UberManager.PriceItem> priceList = UberManager.getInstance().prices;
                        UberManager.PriceItem priceItem = new UberManager.PriceItem();
                        leg.rawJourney.optString("passenger_type");
                        priceItem.duration = leg.rawJourney.optInt("duration");
                        // Estimates are divided by 100 with integer division, so 1250 and 1899
                        // give "12" and "18". Equal bounds show one value, otherwise "low-high"
                        // after the currency symbol, and a server estimated_cost replaces that
                        // text when present.
                        priceItem.lowEstimate = "" + (leg.rawJourney.optInt("estimate_low") / 100);
                        priceItem.highEstimate = "" + (leg.rawJourney.optInt("estimate_high") / 100);
                        priceItem.displayName = leg.rawJourney.optString("passenger_type");
                        priceItem.productId = leg.rawJourney.optJSONObject("supplier_info").optString("product_id");
                        double distance = leg.rawJourney.optDouble("distance");
                        priceItem.surgeMultiplier = (float) leg.rawJourney.optDouble("surge_multiplier");
                        priceItem.currencyCode = leg.rawJourney.optString("currency");
                        String estimate = (priceItem.lowEstimate.equalsIgnoreCase(priceItem.highEstimate)) ? uLeg.currencySymbol(priceItem.currencyCode) + priceItem.lowEstimate : uLeg.currencySymbol(priceItem.currencyCode) + priceItem.lowEstimate + "-" + priceItem.highEstimate;
                        priceItem.estimate = leg.rawJourney.optString("estimated_cost", estimate);
                        priceList.add(priceItem);

                    }
                }

                if (leg instanceof WalkLeg) {
                    walkLeg = new RouteSummary();
                    walkLeg.sortOrder = R.drawable.walk_route_logo;
                    walkLeg.title = getString(R.string.route_summary_walk);
                    walkLeg.fromJson = leg.supplierInfo;
                    walkLeg.subtitle = getString(R.string.route_summary_street_map);
                    // Walk duration is divided by 60000 rather than 60, so 900000 gives 15
                    // minutes.
                    int durationMinutes = ((WalkLeg) leg).duration;
                    durationMinutes = durationMinutes / 60000;
                    String intString = "" + durationMinutes + "\n" + SubwayApplication.instance.getApplicationContext().getString(R.string.mins);
                    walkLeg.code = intString;
                    walkLeg.legCount = 3;
                }
            }
        }

        if (cheapestTicket != null) {
            Logger.debug("RoutePlannerSelectFragment", "ticket cost available for online results");
            // The fare is applied to every online row except walk-only rows. Once any journey has
            // carried its own ticket, it is applied to none.
            for (RouteRowHolder summary : onlineResults) {
                if ((summary.legs.size() == 1 && summary.legs.get(0).type == 2) || hasTicketCost) {
                    continue;
                }
                summary.selectedIndex = cheapestTicket.exactCost;
            }
        }

        UberManager uberManager = UberManager.getInstance();
        // The sort orders the shared list that both the ride row below and showUberPrices read.
        Collections.sort(uberManager.prices, uberManager.priceComparator);

        RouteSummary uberAlternative = null;
        if (UberManager.isUberSupported()) {
            ArrayList<UberManager.PriceItem> prices = UberManager.getInstance().prices;
            if (prices.size() != 0) {
                UberManager.PriceItem firstPrice = prices.get(0);
                // The product whose display name equals the literal in the loop is preferred.
                // Otherwise the first price after sorting is used.
                for (int i = 0; i < prices.size(); i++) {
                    if (prices.get(i).displayName.equals("uberX")) {
                        firstPrice = prices.get(i);
                        break;
                    }
                }

                // The ride row's toJson points at the held cheapest journey, not at the ride leg.
                uberAlternative = new RouteSummary();
                uberAlternative.title = getString(R.string.uber_title);
                uberAlternative.toJson = cheapestJourney;

                String intS = "" + (int) Math.ceil(firstPrice.duration / 60);
                uberAlternative.code = String.format(intS + " " + getString(R.string.mins), intS);
                uberAlternative.label = firstPrice.estimate;
                if (uberPromotion != null) {
                    uberAlternative.subtitle = uberPromotion.displayText;
                } else {
                    uberAlternative.subtitle = getString(R.string.uber_time_subtitle);
                }
                uberAlternative.sortOrder = R.drawable.uber_icon;
                uberAlternative.legCount = 2;
            }
        }

        // Alternatives are rebuilt on each call in bus, ride, walk order, with each kind appearing
        // at most once.
        alternativeResults.clear();

        if (busLeg != null) {
            Logger.debug("RoutePlannerSelectFragment", "alternate bus created");
            alternativeResults.add(busLeg);
        }
        if (uberAlternative != null) {
            Logger.debug("RoutePlannerSelectFragment", "alternate uber created");
            alternativeResults.add(uberAlternative);
        }
        if (walkLeg != null) {
            Logger.debug("RoutePlannerSelectFragment", "alternate walk created");
            alternativeResults.add(walkLeg);
        }
    }


    /**
     * Pull to refresh sends the enabled requests again.
     */
    @Override
    public void onRefresh() {
        refreshOnlineResults();
    }

    /**
     * Falls back to offline-only results. It ends progress and refresh, hides the fastest/cheapest
     * bar, and clears the online, alternative and multi rows while keeping the timetable rows.
     * Exceptions from views that no longer exist are caught and logged.
     */
    @Override
    public void onRequestFailed(HttpRequest request, Exception e) {
        Analytics.logFlurryEvent("RouteSummaryOfflineOnly");
        Context context = getContext();
        // The offline-only results event is logged only when no network is available. Other
        // failures log just the first event.
        if (context != null && !AppUtils.isNetworkAvailable(getContext())) {
            logJourneyResults(resultTime, "false", timetableResults.size(), 0, 0, 0, 0);
        }

        try {
            refreshLayout.setRefreshing(false);
            thinkingLayout.setVisibility(View.GONE);
            swapButton.setEnabled(true);
            barShadow.setVisibility(View.GONE);
            fastestCheapestBar.setVisibility(View.GONE);

            resultsAdapter.rebuildItems();

            // When the lists were restored from RouteState, these clears empty the held lists too,
            // because they are the same objects.
            onlineResults.clear();
            alternativeResults.clear();
            multiResults.clear();
            resultsAdapter.setRoutes(onlineResults);
            resultsAdapter.setAlternatives(alternativeResults);
            resultsAdapter.setMultiModalRoutes(multiResults);
            resultsAdapter.setLiveRoutes(timetableResults);

            resultsAdapter.notifyDataSetChanged();

        } catch (Exception exception) {
            Logger.error("RoutePlannerSelectFragment", "Exception requesting realtime results. Screen probably closed");
            e.printStackTrace();
            exception.printStackTrace();
        }
    }

    /**
     * request.contentType tells handleResponse which request answered. The spinner is stopped only
     * if handling does not throw.
     */
    @Override
    public void onResponseReceived(HttpRequest request, String response) {
        try {
            handleResponse(response, request.contentType);
            refreshLayout.setRefreshing(false);
        } catch (Exception exception) {
            Logger.error("RoutePlannerSelectFragment", "Exception in response received. Screen probably closed before response received");
            Logger.error("RoutePlannerSelectFragment", exception.getLocalizedMessage());
            exception.printStackTrace();

        }
    }

    /**
     * Rebinds all rows after a configuration change so that they lay out again.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        resultsAdapter.notifyDataSetChanged();
    }

    /**
     * Sets up the screen in order: map data, title, analytics counters, the two requests, empty
     * result lists, views and adapters. It then decides between restoring held results and
     * starting requests. Both mode flags are narrowed by the rollout before any request can start,
     * and the offline rows from loadRoutes are added last.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        routeNetwork = MapCache.getMap(0);

        getHomeActivity().setMapVisible(false);

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.route_summary_title));
            getActivity().invalidateOptionsMenu();
        }

        Analytics.logFlurryEvent("RouteSummaryTimeOnPage");
        requestStartTime = System.currentTimeMillis();
        firstVisibleCount = 0;
        lastVisibleCount = 0;
        totalJourneyCount = 0;
        scrolledJourneyCount = 0;
        if (getActivity() != null) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("RouteSummaryAnalytics", Context.MODE_PRIVATE);
            sharedPref.edit().putInt("RouteSummaryNumberOfJourneyDetailsViewed", 0).apply();
        }


        // Both requests must exist before refreshOnlineResults can be reached further down.
        singleRequest = new HttpRequest(this);
        singleRequest.contentType = "single";

        multiRequest = new HttpRequest(this);
        multiRequest.contentType = "multi";

        // Fresh lists are created each time the view is built. repopulate may replace three of
        // them with the lists held in RouteState.
        timetableResults = new ArrayList<>();
        onlineResults = new ArrayList<>();
        alternativeResults = new ArrayList<>();
        multiResults = new ArrayList<>();

        final View view = inflater.inflate(R.layout.planner_fragment_select_layout, container, false);
        // The top padding matches the current toolbar height, and the listener keeps it in step
        // when the toolbar is laid out again.
        view.setPadding(view.getPaddingStart(), getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());
        getHomeActivity().toolbar.addOnLayoutChangeListener(new ResultsPaddingLayoutListener(this, view));

        Bundle extras = getArguments();
        if (extras != null) {
            // These are static fields, so the most recently built view sets the locations for all
            // instances.
            originLocation = extras.getParcelable("start");
            destinationLocation = extras.getParcelable("end");
            int routePlan = extras.getInt("routePlan");
            if (routePlan == 1) {
                view.addOnLayoutChangeListener(new RouteAutoScrollListener(this));
            }
        }

        routeList = (RecyclerView) view.findViewById(R.id.route_select_list);

        fastestCheapestBar = (LinearLayout) view.findViewById(R.id.route_summary_fastest_cheapest_bar);
        fastestCheapestBar.setVisibility(View.GONE);
        barShadow = (ImageView) view.findViewById(R.id.route_summary_bar_shadow);
        barShadow.setVisibility(View.GONE);
        noResultsView = (TextView) view.findViewById(R.id.route_summary_no_results);
        noResultsView.setVisibility(View.GONE);
        thinkingLayout = (LinearLayout) view.findViewById(R.id.route_summary_thinking_layout);

        TextView progressTextView = (TextView) view.findViewById(R.id.route_summary_thinking_text);

        final TextView routeSummaryTextView = (TextView) view.findViewById(R.id.route_summary_title);
        // The title reads origin "to" destination with both names styled. Both locations must be
        // present in the arguments at this point.
        routeSummaryTextView.append(AppUtils.styleTitle(originLocation.getTitle()));
        routeSummaryTextView.append(" " + getString(R.string.to) + " ");
        routeSummaryTextView.append(AppUtils.styleTitle(destinationLocation.getTitle()));

        swapButton = (ImageButton) view.findViewById(R.id.route_summary_swap_icon);
        // Swap stays disabled until results settle. scrollToFirstResult, updateNoResultsView,
        // handleResponse, requestMultiModal's response and onRequestFailed enable it again.
        swapButton.setEnabled(false);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.route_results_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.accent_colour);
        refreshLayout.setRefreshing(false);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        routeList.setLayoutManager(layoutManager);

        resultsAdapter = new RouteSummaryAdapter(getActivity(), this);
        // The sectioned adapter wraps resultsAdapter. The list shows the wrapper, while this class
        // feeds rows to resultsAdapter.
        SectionedRouteAdapter test = new SectionedRouteAdapter(getActivity(), resultsAdapter, this);
        routeList.setAdapter(test);

        swapButton.setOnClickListener(new SwapDirectionClickListener(this, routeSummaryTextView, extras));


        Button fastestButton = (Button) view.findViewById(R.id.route_summary_fastest_button);
        fastestButton.setText(R.string.route_summary_fastest_bar);

        fastestButton.setOnClickListener(new PlannerResultClickListener(this));

        Button cheapestButton = (Button) view.findViewById(R.id.route_summary_cheapest_button);
        cheapestButton.setText(R.string.route_summary_cheapest_bar);

        cheapestButton.setOnClickListener(new ShortcutCheapestListener(this));

        // A mode whose rollout is off is switched off in the static flag, which also affects later
        // instances.
        if (singleModeEnabled && !PercentageRollout.getInstance().isFeatureEnabled("route_planner_single_mode")) {
            singleModeEnabled = false;
        }
        if (multiModeEnabled && !PercentageRollout.getInstance().isFeatureEnabled("route_planner_multi_mode")) {
            multiModeEnabled = false;
        }

        if (extras != null) {
            // A source of 1 or 3 restores the held fastest and cheapest journeys and makes a new
            // request only when one of the held results it checks is missing. It then pre-scrolls
            // the list by the saved row height times the offline rows, plus the padding.
            // launchSource is assigned in this method only when the stored source is -1.
            int source = -1;
            source = extras.getInt("source", source);
            if (source == -1) {
                launchSource = extras.getInt("source");
            } else
                if (source == 1 || source == 3) {
                    swapButton.setEnabled(true);
                    thinkingLayout.setVisibility(View.GONE);
                    fastestJourney = RouteState.stationJson;
                    cheapestJourney = RouteState.mapsJson;
                    if (singleModeEnabled) {
                        if (RouteState.lines == null || RouteState.stations == null || RouteState.stationJson == null || RouteState.mapsJson == null) {
                            thinkingLayout.setVisibility(View.VISIBLE);
                            refreshOnlineResults();
                        }
                    } else if (multiModeEnabled) {
                        if (RouteState.matchedLines == null || RouteState.stations == null || RouteState.stationJson == null || RouteState.mapsJson == null) {
                            refreshOnlineResults();
                        }
                    }

                    if (fastestJourney != null && cheapestJourney != null && singleModeEnabled) {
                        fastestCheapestBar.setVisibility(View.VISIBLE);
                        barShadow.setVisibility(View.VISIBLE);
                    }
                }

                Context context = getContext();
                int childHeight = 0;
                if (context != null) {
                    // Uses the row height that scrollToFirstResult saved on an earlier visit, or 0
                    // when none was saved.
                    childHeight = context.getSharedPreferences("RouteSummaryChildHeight", Context.MODE_PRIVATE).getInt("ChildHeight", 0);
                }
                int scrollHeightPx = childHeight * timetableResults.size();
                int paddingPx = (int) getResources().getDimension(R.dimen.journey_results_top_bottom_padding);
                scrollHeightPx += paddingPx;

                routeList.smoothScrollBy(0, scrollHeightPx);

        } else {
            // Without arguments, requests start at once if either mode is on; otherwise the screen
            // settles with only what is already there.
            if (!singleModeEnabled && !multiModeEnabled) {
                thinkingLayout.setVisibility(View.GONE);
                swapButton.setEnabled(true);
            } else {
                thinkingLayout.setVisibility(View.VISIBLE);
                refreshOnlineResults();
            }
        }
        // With no online mode, pull to refresh is disabled when rides are unsupported, and only
        // the alternatives section is enabled otherwise. With a mode on, the adapter is told which
        // sections to expect.
        if (!singleModeEnabled && !multiModeEnabled) {
            UberManager.isUberUnavailable();
            if (!UberManager.isUberSupported()) {
                refreshLayout.setEnabled(false);
                thinkingLayout.setVisibility(View.GONE);
                swapButton.setEnabled(true);
            } else {
                UberManager.isUberUnavailable();
                if (!UberManager.isUberSupported()) {
                    refreshLayout.setEnabled(false);
                } else {
                    resultsAdapter.alternativesEnabled = true;
                }
            }
        } else {
            if (singleModeEnabled) {
                resultsAdapter.liveEnabled = true;
            }
            if (multiModeEnabled) {
                resultsAdapter.multiModalRequested = true;
            }

            resultsAdapter.alternativesEnabled = true;
        }

        // repopulate uses the RouteState lists themselves as this fragment's lists, so later
        // clears in parseJourneys, processSuppliers or onRequestFailed change the held lists too.
        if (extras != null) {
            boolean repopulate = extras.getBoolean("repopulate");
            if (repopulate) {
                if (RouteState.lines != null) {
                    onlineResults = RouteState.lines;
                    resultsAdapter.setRoutes(onlineResults);
                }

                if (RouteState.stations != null) {
                    alternativeResults = RouteState.stations;
                    resultsAdapter.setAlternatives(alternativeResults);
                }

                if (RouteState.matchedLines != null) {
                    multiResults = RouteState.matchedLines;
                    resultsAdapter.setMultiModalRoutes(multiResults);
                }

                if (RouteState.stationJson != null) {
                    fastestJourney = RouteState.stationJson;
                }

                if (RouteState.mapsJson != null) {
                    cheapestJourney = RouteState.mapsJson;
                }
            }

            // Offline rows are computed on every creation that has arguments, after any restore,
            // and are given to the adapter just below.
            loadRoutes(extras);
        }

        resultsAdapter.setLiveRoutes(timetableResults);
        resultsAdapter.notifyDataSetChanged();
        updateNoResultsView();

        routeList.addOnScrollListener(new RouteScrollListener(this));
        return view;
    }

    /**
     * Both requests are cancelled when the screen pauses, and onResume does not restart them.
     */
    @Override
    public void onPause() {
        singleRequest.cancel();
        Analytics.endTimedEvent("Route Planner Select Route");
        multiRequest.cancel();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        getHomeActivity().updateToolbar();
        String viewName = "Menu - JP - Results";
        Analytics.logScreenView(this, viewName);
    }

    /**
     * routeNetwork is refreshed from MapCache on every start, not only in onCreateView.
     */
    @Override
    public void onStart() {
        super.onStart();
        routeNetwork = MapCache.getMap(0);
    }

    /**
     * Calling this also leaves the screen through showMapFragment before it returns true.
     */
    @Override
    public boolean allowsIndexing() {
        showMapFragment();
        return true;
    }

    /**
     * Leaves the results screen. It may show a rating prompt and logs page analytics. With
     * launchSource 2 it adds a favourites fragment; otherwise it clears the held RouteState
     * results and shows the planner screen.
     */
    @Override
    public void showMapFragment() {
        RatingPromptManager.maybeShowRatingPrompt(getActivity(), "RoutePlannerSelectFragment");
        recordPageAnalytics();
        if(launchSource == 2) {
            if(getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                getHomeActivity().prepareTransaction(transaction);

                transaction.add(R.id.home_fragment_holder, FavouritesFragment.newInstance(2), "FavouritesFragment");
                transaction.commit();
            }
        } else {
            // The held start and end locations are read before the clears and are not cleared
            // themselves, so the planner reopens with the same places.
            Object[] stackParams = {RouteState.startLocation, RouteState.endLocation};
            RouteState.lines = null;
            RouteState.stations = null;
            RouteState.matchedLines = null;
            RouteState.stationJson = null;
            RouteState.mapsJson = null;
            getHomeActivity().showScreen(DialogHost.ROUTE_PLANNER, null, stackParams);
        }
    }

    /**
     * Dialog listing the ride price items assigned to prices before it is shown. Choosing a row
     * goes to UberOptionClickListener.
     */
    public static class UberPriceListDialog extends DialogFragment {

        public ArrayList<UberManager.PriceItem> prices;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
            builder.setAdapter(new PriceListAdapter(getActivity(), prices), new UberOptionClickListener(this));
            builder.setCustomTitle(getActivity().getLayoutInflater().inflate(R.layout.uber_dialog_header, null));

            if (builder.create() == null) {
                this.setShowsDialog(false);
            } else {
                this.setShowsDialog(true);
            }

            return builder.create();
        }

        /**
         * Holds the two text views of a price row, stored in the row's tag so recycled rows skip
         * the lookups.
         */
        public class ViewHolder {
            public TextView nameView;
            public TextView priceView;
        }

        public class PriceListAdapter extends ArrayAdapter<UberManager.PriceItem> {

            public final List<UberManager.PriceItem> items;

            public PriceListAdapter(Context context, List<UberManager.PriceItem> objects) {
                super(context, R.layout.aff_uber_price_list_item, objects);
                items = objects;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                ViewHolder holder;

                // Rows without a holder tag are inflated again, and recycled rows reuse their
                // holder.
                if ((convertView == null) || (convertView.getTag() == null)) {
                    convertView = LayoutInflater.from(getActivity()).inflate(R.layout.aff_uber_price_list_item, parent, false);
                    holder = new ViewHolder();
                    holder.nameView = (TextView) convertView.findViewById(R.id.uber_list_name_text);
                    holder.priceView = (TextView) convertView.findViewById(R.id.uber_list_price_text);

                    convertView.setTag(holder);
                } else {
                    holder = (ViewHolder) convertView.getTag();
                }

                if (items == null || items.size() < position) {
                    return convertView;
                }

                final UberManager.PriceItem item = items.get(position);

                // Both texts are cleared first, because recycled rows keep their earlier text and
                // the values below are appended.
                holder.priceView.setText("");
                holder.nameView.setText("");

                if (item != null) {
                    //Set cabtype name boldface
                    String displayName = item.displayName;
                    SpannableString spannableName = new SpannableString(displayName);
                    spannableName.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, spannableName.length(), 0);
                    holder.nameView.append(spannableName);
                    String uberPriceLabel;
                    // Surge pricing adds a surge label
                    if (item.surgeMultiplier > 1) {
                        uberPriceLabel = " "+item.estimate + " " + "(" + getString(R.string.uber_surge) + ")";
                        SpannableString spannablePrice = new SpannableString(uberPriceLabel);
                        // Each row shows the display name in bold, then the estimate in the
                        // background text colour, with a surge label added when the multiplier is
                        // above 1.
                        spannablePrice.setSpan(new ForegroundColorSpan(getActivity().getColor(R.color.text_on_background_colour)), 0, spannablePrice.length(), 0);
                        holder.priceView.append(spannablePrice);
                    } else {
                        uberPriceLabel = " "+item.estimate;
                        SpannableString spannablePrice = new SpannableString(uberPriceLabel);
                        spannablePrice.setSpan(new ForegroundColorSpan(getActivity().getColor(R.color.text_on_background_colour)), 0, spannablePrice.length(), 0);
                        holder.priceView.append(spannablePrice);
                    }
                }

                return convertView;
            }
        }
    }
}
