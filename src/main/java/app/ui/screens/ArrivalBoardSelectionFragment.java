/*
 * Fetches a station's live departure board, turns it into Arrival objects and lists the station's
 * services, grouped by group code, for the user to pick from. onCreateView builds the list and
 * calls loadArrivals, and the HttpRequest reports back to this fragment through onResponseReceived
 * or onRequestFailed. onResponseReceived parses the same response twice. The first pass builds
 * arrivals, which are stored in FavouritesCache by station id. The second builds services, which
 * are matched against the optional status response from the arguments and given to the adapter as
 * routes. Pull-to-refresh repeats the same request.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import app.favourites.FavouritesCache;
import app.favourites.SavedFavourite;
import app.http.HttpRequest;
import app.linestatus.ui.ArrivalBoardSelectAdapter;
import app.support.AppUtils;
import app.support.Logger;
import app.support.MpsUrlBuilder;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.Arrival;
import uk.co.teldera.tokyometro.R;

/**
 * Shows the arrivals screen for a station's countdown clocks.
 */
public class ArrivalBoardSelectionFragment extends BaseFragment implements HttpRequest.Listener, ArrivalBoardSelectAdapter.OnRouteSelectedListener {

    /**
     * Station index read from the "station-id" argument; it stays 0 when no arguments were given.
     * It is used both to build the request URL and as the key into FavouritesCache.arrivalsByStop.
     */
    public int stationId;
    /**
     * Raw status JSON passed in as "station-status-response"; it may be null, and then no service
     * gets a status type.
     */
    public String statusResponse;
    public TextView infoText;
    public SwipeRefreshLayout swipeRefresh;
    public ArrivalBoardSelectAdapter arrivalAdapter;
    /**
     * Holds only the most recently started request, and that is the one onDestroy cancels.
     */
    public HttpRequest httpRequest;

    /**
     * Reads msptl_response.server_response.fboard_result and maps each fboard_events entry to an
     * Arrival, with all times taken relative to fboard_request_time. Malformed JSON, a missing
     * level of that path or a missing events array ends in the catch and returns an empty list. A
     * null fboard_result also gives an empty list, so callers never receive null.
     */
    public static ArrayList<Arrival> parseArrivals(String response) {
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONObject list = responseObject.optJSONObject("msptl_response").optJSONObject("server_response").optJSONObject("fboard_result");
            if (list != null){
                //put in arrivals
                JSONArray events = list.optJSONArray("fboard_events");
                final ArrayList<Arrival> arrivals = new ArrayList<Arrival>();
                for(int i = 0; i < events.length(); i++){
                    JSONObject item = events.optJSONObject(i);
                    Arrival arrival = new Arrival();
                    // An entry counts as scheduled only when it has neither eta nor etd; either
                    // one alone marks it live. A missing estimate falls back to sta. Example: an
                    // entry with sta and etd but no eta gets its eta from sta, its etd from etd,
                    // and scheduled false.
                    if (item.has("eta")){
                        arrival.setEta(item.optString("eta"), list.optString("fboard_request_time"));
                        arrival.setScheduled(false);
                    }else{
                        arrival.setEta(item.optString("sta"), list.optString("fboard_request_time"));
                    }
                    if (item.has("etd")){
                        arrival.setEtd(item.optString("etd"), list.optString("fboard_request_time"));
                        arrival.setScheduled(false);
                    }else{
                        arrival.setEtd(item.optString("sta"), list.optString("fboard_request_time"));
                    }
                    if (!item.has("eta") && !item.has("etd")){
                        arrival.setScheduled(true);
                    }
                    arrival.setDepartingToStop(item.optString("departing_to"));
                    arrival.setNextStop(item.optString("next_stop"));
                    arrival.setLine(item.optString("service"));
                    arrival.setPlatform(item.optString("platform"));
                    arrival.setStatus(item.optString("status_message"));
                    arrival.setCurrentLocation(item.optString("vehicle_location"));
                    arrivals.add(arrival);
                }
                return arrivals;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<Arrival>();
    }

    /**
     * Builds the arrivals URL from the cluster id that the active map gives for stationId. The
     * request starts before connectivity is checked, so it is made even when offline; only the
     * info text changes to the unavailable message.
     */
    public final void loadArrivals(){
        httpRequest = new HttpRequest(ArrivalBoardSelectionFragment.this);
        String baseUrl = MpsUrlBuilder.buildUrl("arrivals", "clusterid:"+MapCache.getMap(StationInfoFragment.activeMap).getStationId(stationId));
        httpRequest.start(baseUrl, 30000);
        infoText.setText(R.string.select_train_times);
        if (!AppUtils.isNetworkAvailable(SubwayApplication.getContext())){
            infoText.setText(R.string.unavailable);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read here because onCreateView needs stationId for the title and for the
        // first request.
        getHomeActivity().setMapMode(false);
        getHomeActivity().closeDrawer();
        setHasOptionsMenu(true);
        final Bundle bundle = getArguments();
        if(bundle != null) {
            stationId = bundle.getInt("station-id");
            statusResponse = bundle.getString("station-status-response");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears any menu items left by the previous screen, so this screen shows none of its own.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.arrival_boards_selection_layout, container, false);
        // Top padding is set to the toolbar height so the content starts below the toolbar.
        view.setPadding(view.getPaddingStart(), getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());

        if(getActivity() != null) {
            getActivity().setTitle(MapCache.getMap(StationInfoFragment.activeMap).getStationDisplayName(stationId));
        }

        swipeRefresh = view.findViewById(R.id.arrival_swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stays on until onResponseReceived or onRequestFailed turns it off.
                swipeRefresh.setRefreshing(true);
                loadArrivals();
            }
        });
        infoText = (TextView) view.findViewById(R.id.arrival_info_text);
        infoText.setText(R.string.please_wait);
        final RecyclerView arrivalList = (RecyclerView) view.findViewById(R.id.arrival_list);
        arrivalList.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter reports route picks back to this fragment as its OnRouteSelectedListener;
        // its routes stay empty until the first response arrives.
        arrivalAdapter = new ArrivalBoardSelectAdapter(ArrivalBoardSelectionFragment.this, getContext());
        arrivalList.setAdapter(arrivalAdapter);
        loadArrivals();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request that is still in flight, so no callback runs after the fragment is
        // gone.
        if (httpRequest != null){
            httpRequest.cancel();
        }
    }

    @Override
    public void onRequestFailed(HttpRequest request, Exception e) {
        // The spinner is only touched while the fragment is attached; a failure leaves the list
        // and the info text as they were.
        if(getActivity() != null) {
            swipeRefresh.setRefreshing(false);
        }
        e.printStackTrace();
    }

    @Override
    public void onResponseReceived(HttpRequest request, String response) {
        // Nothing is updated for a null body or when the fragment has left its activity, so in
        // those cases the spinner keeps spinning.
        if(response == null || getActivity() == null) {
            return;
        }
        swipeRefresh.setRefreshing(false);
        Logger.debug("ArrivalBoardSelectionFragment", "response received, refreshed arrival boards");
        final int mapIndex = stationId;
        final ArrayList<Arrival> arrivals = parseArrivals(response);
        // Arrivals are cached per station id even if the service parsing below fails.
        FavouritesCache.arrivalsByStop.put(mapIndex, arrivals);

        ArrayList<SavedFavourite> merged = new ArrayList<>();

        //lines, cross reference line names
        try {
            //grab station 'services' from response.
            JSONObject responseObject = new JSONObject(response);
            JSONObject list = responseObject.optJSONObject("msptl_response").optJSONObject("server_response").optJSONObject("fboard_result");
            if (list != null){
                JSONArray services = list.optJSONArray("services");
                //grab station status response so we can show current status for that line
                JSONArray status = null;
                // Each service gets the type of the first status_array entry from any status
                // resource whose service_code_array contains its code. When several resources
                // match, the last one wins. When there is no status response, url stays unset.
                if (statusResponse != null) {
                    JSONObject statusResponseObject = new JSONObject(statusResponse);
                    JSONObject statusList = statusResponseObject.optJSONObject("msptl_response").optJSONObject("server_response");
                    status = statusList.optJSONArray("resource_array");
                }
                ArrayList<SavedFavourite> savedFavourites = new ArrayList<SavedFavourite>();
                //populate a list of 'saved favourite' style objects just temporarily to hold
                //service code/group code until we can merge group codes and combine service codes
                for (int i = 0; i < services.length(); i++){
                    JSONObject service = services.optJSONObject(i);
                    final String code = service.optString("code");
                    final String groupCode = service.optString("group_code");
                    final SavedFavourite fav = new SavedFavourite();
                    fav.key = code;
                    fav.label = groupCode;
                    if (status != null){
                        for (int x = 0; x < status.length(); x++){
                            JSONObject item = status.optJSONObject(x);
                            final JSONArray servicesArray = item.optJSONArray("service_code_array");
                            if (servicesArray != null && servicesArray.length() > 0) {
                                for (int ix = 0; ix < servicesArray.length(); ix++) {
                                    final String serviceCode = servicesArray.optString(ix);
                                    if (serviceCode.equals(code)){
                                        JSONArray statusArray = item.optJSONArray("status_array");
                                        JSONObject statusItem = statusArray != null ? statusArray.optJSONObject(0) : null;
                                        if (statusItem != null) {
                                            String type = statusItem.optString("type");
                                            fav.url = type;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    savedFavourites.add(fav);
                }

                //merge entries sharing a group code, joining their service codes
                for (int i = 0; i < savedFavourites.size(); i++) {
                    boolean found = false;
                    for (int x = 0; x < merged.size(); x++) {
                        SavedFavourite favourite = merged.get(x);
                        if (favourite.label.equals(savedFavourites.get(i).label)) {
                            favourite.key = favourite.key + "," + savedFavourites.get(i).key;
                            found = true;
                        }
                    }
                    if (!found) {
                        merged.add(savedFavourites.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //show available services or inform user none were found
        arrivalAdapter.routes.clear();
        arrivalAdapter.routes = merged;
        arrivalAdapter.notifyDataSetChanged();
        if(merged.size() == 0) {
            infoText.setText(R.string.search_no_results);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a timed analytics event and a screen view each time the screen returns to the
        // front.
        Analytics.logFlurryTimedEvent("Arrival Boards Screen", true);
        Analytics.logScreenView(this, "Station - Countdown Clocks");
    }

    @Override
    public boolean allowsIndexing() {
        // Moving back to the station info screen is a side effect of this query; the result is
        // always true.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        getHomeActivity().showFragment("StationInfoHoldFragment", null, null);
    }

}
