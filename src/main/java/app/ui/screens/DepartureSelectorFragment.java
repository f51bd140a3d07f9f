/*
 * Lists the lines serving one station, with a status panel above them. onCreateView reads the
 * station id, map index and an optional prefetched JSON status response from the arguments. It
 * parses that response into stationStatus, stationDetail and lines, and builds a
 * DepartureLineAdapter from the station's line codes and that lines array. The HTTP callbacks then
 * refresh the panel and adapter: a response goes through the same parse step, and a failure writes
 * fallback text.
 */
package app.ui.screens;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.linestatus.ui.DepartureLineAdapter;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.http.HttpRequest;
import n.a.a.analytics.Analytics;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class DepartureSelectorFragment extends BaseFragment implements HttpRequest.Listener,
                                                                       SwipeRefreshLayout.OnRefreshListener {

    public RouteFinder stationData;
    public int stationId, activeMap;
    public LinearLayout statusInfoLayout;
    /**
     * statusResponse holds the raw JSON text, and the other three hold the values
     * parseStatusResponse takes from it; a failed parse leaves their earlier values in place.
     */
    public String statusResponse, stationStatus, stationDetail;
    public JSONArray lines;
    public DepartureLineAdapter lineAdapter;

    public short[] lineIds;

    @Override
    public void onRequestFailed(HttpRequest request, Exception e) {
        // Skipped until onCreateView has built the panel; both text views get the same
        // stateMessage(4) text before the adapter is asked to redraw.
        if (statusInfoLayout != null) {
            TextView infoText = (TextView) statusInfoLayout.findViewById(R.id.station_status_info);
            TextView detailsText = (TextView) statusInfoLayout.findViewById(R.id.station_status_details);
            infoText.setText(stateMessage(4));
            detailsText.setText(stateMessage(4));
            lineAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Maps a code through UnboxedEnum.ordinal to a string resource: ordinal 1 gives the updating
     * text, ordinal 3 gives the unavailable text, and any other ordinal returns the initial empty
     * text.
     */
    public final String stateMessage(int code) {
        String stateText = "";
        switch (app.support.UnboxedEnum.ordinal(code)) {
            case 1 :
                stateText = SubwayApplication.getContext().getString(R.string.request_updating);
                break;
            case 3 :
                stateText = SubwayApplication.getContext().getString(R.string.unavailable);
                break;
        }
        return stateText;
    }

    public final void parseStatusResponse() {
        try {
            // Expects the path response.now.station holding status, detail and lines. On malformed
            // JSON or a missing key the exception is only logged, and any field assigned before
            // the failing key keeps its new value.
            JSONObject stationJSON = new JSONObject(statusResponse)
                    .getJSONObject("response")
                    .getJSONObject("now")
                    .getJSONObject("station");
            stationStatus = stationJSON.getString("status");
            stationDetail = stationJSON.getString("detail");
            lines = stationJSON.getJSONArray("lines");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResponseReceived(HttpRequest request, String response) {
        // Parse the status info
        statusResponse = response;

        // Parsed before the views are read so that they show this response. statusInfoLayout and
        // lineAdapter are used without null checks, so this callback relies on onCreateView having
        // run.
        parseStatusResponse();

        TextView infoText = (TextView) statusInfoLayout.findViewById(R.id.station_status_info);
        TextView detailsText = (TextView) statusInfoLayout.findViewById(R.id.station_status_details);
        infoText.setText(stationStatus);
        detailsText.setText(stationDetail);

        lineAdapter.statusMode = 3;
        lineAdapter.statusArray = lines;
        // Line codes are looked up again and set together with the mode and lines array, so a
        // single notifyDataSetChanged sees all three.
        lineIds = stationData.getStationLines(stationId, false);
        lineAdapter.lineCodes = lineIds;
        lineAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Must be set before onCreateView, which calls getStationLines on it; the map comes from
        // StationInfoFragment's static activeMap, not from this fragment's arguments.
        stationData = MapCache.getMap(StationInfoFragment.activeMap);

        this.getHomeActivity().setDrawerIndicatorEnabled(false);
        this.getHomeActivity().setupToolbar();
        setHasOptionsMenu(true);


        // The arguments read in onCreateView override this restored id whenever they are present.
        if (savedInstanceState != null) {
            stationId = savedInstanceState.getInt("station_id");
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Remove all menu items
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.departure_selector_layout, parent, false);

        // The top padding equals the toolbar's current height so that the content starts below it.
        layout.setPadding(layout.getPaddingStart(), this.getHomeActivity().toolbar.getHeight(), layout.getPaddingEnd(),
                layout.getPaddingBottom());

        Bundle arguments = getArguments();

        if (arguments != null) {
            // stationId falls back to -1 without station-id; a prefetched response is parsed here
            // so the adapter built below starts with its lines array.
            stationId = arguments.getInt("station-id", -1);
            activeMap = arguments.getInt("active-map");
            statusResponse = arguments.getString("station-status-response");

            if (statusResponse != null)
                parseStatusResponse();
        }

        if (getActivity() != null) {
            Activity activity = getActivity();
            activity.setTitle(MapCache.getMap(activeMap).getStationDisplayName(stationId));
        }

        lineIds = stationData.getStationLines(stationId, false);

        statusInfoLayout = (LinearLayout) layout.findViewById(R.id.status_info);

        ListView statusList = (ListView) layout.findViewById(R.id.line_status_list_view);
        lineAdapter = new DepartureLineAdapter(getActivity(), lineIds, lines);
        statusList.setAdapter(lineAdapter);

        statusList.setOnItemClickListener(new DepartureLineClickListener(this));

        statusInfoLayout.setVisibility(View.GONE);

        if (statusResponse != null) {
        }

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        screenParams = new HashMap<>();
        screenParams.put("station-name", stationData.getStationDisplayName(stationId));
        Analytics.logFlurryEventWithParamsTimed("Departure Selector Fragment", screenParams,
                true);
        Analytics.logScreenView(this, "Station - Departure Boards - Selection");
    }

    @Override
    public boolean allowsIndexing() {
        // Besides returning true, this navigates to StationInfoHoldFragment through
        // showMapFragment.
        showMapFragment();

        return true;
    }

    @Override
    public void showMapFragment(){
        getHomeActivity().showFragment("StationInfoHoldFragment", null, null);
    }

    @Override
    public void onRefresh() {
    }

}
