/*
 * Shows the live departure board for one station and line as a pull-to-refresh list. Fragment
 * arguments supply the station id, line, map index and status text, and onResume starts the
 * departures HTTP request unless rows were just restored. onResponseReceived parses the JSON board
 * into Platform objects, and addPlatform turns each one into header and time rows for the inner
 * adapter. departuresState and lineStatusState start at 1 and are set to 2 when a request starts,
 * 3 on a response, 4 on failure and 0 after destroy. The adapter reads departuresState to replace
 * the whole list with one "unavailable" row.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.http.HttpRequest;
import app.support.Logger;
import app.support.MpsUrlBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.Departure;
import uk.co.teldera.isubway.model.DepartureFragmentRowItem;
import uk.co.teldera.isubway.model.Platform;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

/**
 * Both HttpRequest objects it creates report back to this fragment, and the callbacks tell them
 * apart by comparing the request reference with the two fields.
 */
public class DepartureResultsFragment extends BaseFragment implements HttpRequest.Listener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Null until the first response or failure; each departures response installs a new instance.
     */
    public DepartureRowAdapter adapter;
    /**
     * Resolved through MapCache from activeMap and used to turn stationId into the station code
     * sent in the request.
     */
    public RouteFinder station;
    public Line line;
    @Nullable
    public HttpRequest lineStatusRequest;
    @Nullable
    public HttpRequest departuresRequest;
    public ListView listView;
    /**
     * Stays -1 until the fragment arguments are read in onCreateView.
     */
    public int stationId = -1;
    public int activeMap;
    public int departuresState = 1;
    public int lineStatusState = 1;
    /**
     * Set when rows come back from saved state so that exactly one following onResume skips the
     * reload; onResume clears it again.
     */
    public boolean restoredState;
    public SwipeRefreshLayout refreshLayout;
    @Nullable
    public String statusResponse;

    /**
     * Walks response.now.station.lines; invalid JSON or a missing key throws and is reported as a
     * lineStatusRequest failure, and a null response is reported the same way with a plain
     * Exception.
     */
    public final void parseLines(@Nullable String response) {
        if (response != null) {
            try {
                JSONObject parentObj = new JSONObject(response);
                JSONObject responseObj = parentObj.getJSONObject("response");
                JSONObject station = responseObj.getJSONObject("now").getJSONObject("station");
                JSONArray firstLines = station.getJSONArray("lines");
                for (int i = 0; i < firstLines.length(); i++) {
                    JSONObject lineObj = firstLines.getJSONObject(i);
                    // the match result is not used
                    lineObj.getString("id").equalsIgnoreCase(line.serverId);
                }
            } catch (Exception e) {
                onRequestFailed(lineStatusRequest, e);
            }
        } else {
            onRequestFailed(lineStatusRequest, new Exception());
        }
    }

    /**
     * Adds one header row for the platform, then one content row per distinct destination. The
     * name is split on " - ", so "Platform 1 - Northbound" gives "Platform 1" and "Northbound"; a
     * name without the separator gives an empty second part.
     */
    public final void addPlatform(@NonNull Platform platform) {
        String[] nameParts = platform.name.split(" - ");
        String firstName;
        String secondName;
        firstName = nameParts[0];
        secondName = nameParts.length > 1 ? nameParts[1] : "";
        adapter.addRow(new DepartureFragmentRowItem(firstName, secondName, "", "", 1));

        // destinations and times are parallel lists: times.get(i) holds the minutes for
        // destinations.get(i), kept in the order the departures arrived and never sorted.
        ArrayList<String> destinations = new ArrayList<>();
        ArrayList<ArrayList<Integer>> times = new ArrayList<>();

        // group departure times by destination
        for (Departure departure : platform.departures) {
            // Departures without a time are dropped, so a destination whose departures all lack
            // times gets no row at all.
            if (departure.time == null || departure.time.isEmpty()) {
                continue;
            }
            String destination = departure.destination;
            if (destinations.contains(destination)) {
                // Integer.parseInt throws on a non-numeric time; because onResponseReceived calls
                // this inside its try block, that ends in onRequestFailed for the departures
                // request.
                times.get(destinations.indexOf(destination)).add(Integer.parseInt(departure.time));
            } else {
                destinations.add(destination);
                ArrayList<Integer> tmpTimes = new ArrayList<>();
                tmpTimes.add(Integer.parseInt(departure.time));
                times.add(tmpTimes);
            }
        }

        for (int i = 0; i < destinations.size(); i++) {
            String destination = destinations.get(i);
            ArrayList<Integer> clusteredTimes = times.get(i);
            // Only the first time per destination is shown large: [0, 4] gives the "due" string,
            // while [3] gives "3" followed by the localised minutes word.
            String shortTime = clusteredTimes.get(0) == 0 ? getResources().getString(R.string.due) :
                    String.format("%s %s", clusteredTimes.get(0).toString(), getResources().getString(R.string.mins));
            String longTime;
            // Later times are joined with a comma after every one but the last: [2, 7, 12] gives
            // the "and in" string followed by " 7, 12".
            if (clusteredTimes.size() > 1) {
                StringBuilder builder = new StringBuilder();
                builder.append(getResources().getString(R.string.and_in));
                for (int j = 1; j < clusteredTimes.size(); j++) {
                    if (j < (clusteredTimes.size() - 1)) {
                        builder.append(String.format(" %s,", clusteredTimes.get(j)));
                    } else {
                        builder.append(String.format(" %s", clusteredTimes.get(j)));
                    }
                }
                longTime = builder.toString();
            } else {
                longTime = "";
            }

            // Added through addViewRow so its position is not recorded as a header.
            adapter.addViewRow(new DepartureFragmentRowItem(destination, "", shortTime, longTime, 0));
        }
    }

    /**
     * Fills the two placeholders with the station code and the line's server id, then passes the
     * endpoint name and that string to MpsUrlBuilder. The state is set to 2 before the request
     * starts, and any exception on the way is reported through onRequestFailed.
     */
    public final void loadDepartures() {
        try {
            departuresState = 2;
            String params = "stationcode:$1;lineid:$2";
            String s = params.replace("$1", station.getStationId(stationId));
            String s1 = s.replace("$2", line.serverId);

            String url = MpsUrlBuilder.buildUrl("departures", s1);
            Logger.info("MXREQUESTURL", url);
            departuresRequest.start(url, 30000);
        } catch (Exception e) {
            onRequestFailed(departuresRequest, e);
        }
    }

    @Override
    public void onRefresh() {
        // The spinner started by the swipe is stopped in onResponseReceived or onRequestFailed.
        loadDepartures();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The map is hidden and the toolbar reset before super.onCreate runs.
        getHomeActivity().setMapVisible(false);

        getHomeActivity().resetToolbar();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves this screen with no option items of its own.
        menu.clear();

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.departure_results_activity_layout, container, false);

        // The top padding equals the toolbar's height, so the first row starts below the toolbar.
        layout.setPadding(layout.getPaddingStart(), getHomeActivity().toolbar.getHeight(), layout.getPaddingEnd(), layout.getPaddingBottom());

        refreshLayout = layout.findViewById(R.id.departures_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.accent_colour);
        listView = layout.findViewById(R.id.departure_results_table);
        // The callbacks compare against these exact instances, so a response from any other
        // request object matches neither branch.
        departuresRequest = new HttpRequest(this);
        lineStatusRequest = new HttpRequest(this);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // only allow pull-to-refresh when the list is scrolled to the top
                int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                refreshLayout.setEnabled(topRowVerticalPosition >= 0);
            }
        });

        Bundle arguments = getArguments();

        if (arguments != null) {
            stationId = arguments.getInt("station-id");
            line = arguments.getParcelable("extra-line");
            statusResponse = arguments.getString("extra-status_response");
            activeMap = arguments.getInt("active-map");
            station = MapCache.getMap(activeMap);

            // Saved rows are re-added by type: type 0 as content, anything else through addRow, so
            // headerPositions is rebuilt at the same indices.
            if (savedInstanceState != null && adapter != null) {
                departuresState = app.support.UnboxedEnum.requestStates()[savedInstanceState.getInt("request_state_departures")];
                lineStatusState = app.support.UnboxedEnum.requestStates()[savedInstanceState.getInt("request_state_line_status")];
                ArrayList<DepartureFragmentRowItem> tempList =
                        savedInstanceState.getParcelableArrayList("row_items");

                if (tempList != null) {
                    for (DepartureFragmentRowItem item : tempList) {
                        if (item.type == 0) {
                            adapter.addViewRow(item);
                        } else {
                            adapter.addRow(item);
                        }
                    }
                }
                statusResponse = savedInstanceState.getString("status_response");
                adapter.notifyDataSetChanged();
                // Makes the next onResume show the restored rows instead of reloading them.
                restoredState = true;
            }

            if (line != null) {
                // The refresh spinner takes the line's colour.
                refreshLayout.setColorSchemeColors(line.foreColor);
            }
        }

        Activity activity = getActivity();

        if (activity != null) {
            activity.setTitle(MapCache.getMap(activeMap).getStationDisplayName(stationId));
        }

        // Increments a visit counter keyed by the line's name and records it as the last line
        // visited; apply writes the change asynchronously.
        SharedPreferences preferences = layout.getContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        int linesVisited = preferences.getInt(line.name, 0) + 1;
        editor.putInt(line.name, linesVisited);
        editor.putString("LastLineVisited", line.name);
        editor.apply();

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels and drops both requests so no callback reaches the destroyed view; both states
        // drop to 0.
        if (departuresRequest != null) {
            departuresRequest.cancel();
            departuresRequest = null;
        }
        if (lineStatusRequest != null) {
            lineStatusRequest.cancel();
            lineStatusRequest = null;
        }

        departuresState = lineStatusState = 0;
        line = null;
        listView = null;
    }

    @Override
    public void onPause() {
        // Pending requests are cancelled here, and the reload in onResume restarts them; the timed
        // analytics event begun in onResume ends here.
        if (departuresRequest != null) {
            departuresRequest.cancel();
        }
        if (lineStatusRequest != null) {
            lineStatusRequest.cancel();
        }
        Analytics.endTimedEvent("Departure Board Screen");

        super.onPause();
    }

    @Override
    public void onResponseReceived(HttpRequest request, @NonNull final String response) {
        // A fresh adapter on every departures response means a refresh replaces the rows instead
        // of appending to them.
        if (request == departuresRequest) {
            departuresState = 3;
            try {
                adapter = new DepartureRowAdapter();
                listView.setAdapter(adapter);
                JSONObject responseObj = new JSONObject(response);
                JSONObject body = responseObj.getJSONObject("response");
                String liveTime = null;

                // liveTime is optional; without it, departures that carry only departureTime get
                // an empty time and addPlatform skips them.
                if (body.has("liveTime")) {
                    liveTime = body.getString("liveTime");
                }

                JSONArray departureBoard = body.getJSONArray("departureBoard");
                int boardCount = departureBoard.length();

                if (boardCount > 0) {
                    for (int i = 0; i < boardCount; i++) {
                        Platform platform = new Platform();
                        JSONObject obj = departureBoard.getJSONObject(i);

                        // The header name comes from "platform", else from "departureGroup", else
                        // it is empty.
                        if (obj.has("platform")) {
                            platform.name = obj.getString("platform");
                        } else if (obj.has("departureGroup")) {
                            platform.name = obj.getString("departureGroup");
                        } else {
                            platform.name = "";
                        }

                        JSONArray departures = obj.getJSONArray("departures");
                        for (int j = 0; j < departures.length(); j++) {
                            Departure departure = new Departure();
                            JSONObject item = departures.getJSONObject(j);

                            departure.destination = item.getString("destination");

                            if (item.has("eta")) {
                                String eta = item.getString("eta");

                                // Only the part before the first colon is kept: an eta of "5:30"
                                // becomes "5".
                                if (eta.contains(":")) {
                                    eta = eta.substring(0, eta.indexOf(':'));
                                }
                                departure.time = eta;
                            } else if (item.has("departureTime")) {
                                String departureTime = item.getString("departureTime");

                                if (liveTime != null) {
                                    // minutes between the live time and the scheduled departure
                                    @SuppressWarnings("SimpleDateFormat")
                                    SimpleDateFormat format = new SimpleDateFormat("kk:mm", Locale.UK);
                                    Date liveTimeConverted = format.parse(liveTime);
                                    Date depTime = format.parse(departureTime);
                                    // Both times parse against the same base date, so the
                                    // difference counts minutes within one day.
                                    long diff = depTime.getTime() - liveTimeConverted.getTime();
                                    int minutes = (int) (diff / 1000L / 60L);
                                    // A gap of more than twelve hours before liveTime is taken to
                                    // cross midnight: live "23:50" and departure "00:05" give
                                    // -1425, which becomes 15.
                                    if (minutes < -12 * 60) {
                                        minutes += 24 * 60;
                                    }
                                    departure.time = "" + minutes;
                                } else {
                                    departure.time = "";
                                }
                            } else {
                                departure.time = "";
                            }

                            platform.departures.add(departure);
                        }

                        addPlatform(platform);
                    }
                } else {
                    // A board with no entries is handled as a failure, which leads to the single
                    // "unavailable" row.
                    onRequestFailed(departuresRequest, new Exception());
                }
            } catch (Exception e) {
                onRequestFailed(departuresRequest, e);
            }

            // Notifies the adapter only while the view still exists.
            if (listView != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (request == lineStatusRequest) {
            lineStatusState = 3;
            parseLines(response);
        }

        // The spinner stops for both request kinds, whether parsing succeeded or not.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onRequestFailed(@NonNull HttpRequest request, @NonNull Exception e) {
        e.printStackTrace();
        // Makes sure an adapter is attached so that, in state 4, the list can show its single
        // "unavailable" row.
        if (adapter == null) {
            adapter = new DepartureRowAdapter();
            listView.setAdapter(adapter);
        }
        if (request == departuresRequest) {
            departuresState = 4;
            if (listView != null) {
                adapter.notifyDataSetChanged();
            }
        } else if (request == lineStatusRequest) {
            lineStatusState = 4;
        }

        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A reload happens on every resume except the one right after a restore.
        if (!restoredState) {
            loadDepartures();
            Logger.info("MXDEPARTURE", "Refreshing data on resume.");
        }

        restoredState = false;

        Activity activity = getActivity();
        if (activity != null) {
            SharedPreferences.Editor editor = getActivity().getSharedPreferences(
                    "IxteVoPreferences", Context.MODE_PRIVATE).edit();
            editor.putString("LastAddedFragment",
                    "DepartureResultsFragment");
            editor.apply();
        }

        // These parameters go with the timed screen event that onPause ends.
        screenParams = new HashMap<>();
        screenParams.put("station-name", MapCache.getMap(activeMap).getStationDisplayName(stationId));
        screenParams.put("line-name", line.name);

        Analytics.logFlurryEventWithParamsTimed("Departure Board Screen", screenParams, true);
        Analytics.logScreenView(this, "Station - Departure Boards - Information");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only states 3 and 1 are written, each stored as an ordinal; the restore code maps it
        // back through UnboxedEnum.requestStates().
        if (departuresState == 3
                || departuresState == 1) {
            outState.putInt("request_state_departures", app.support.UnboxedEnum.ordinal(departuresState));
        }
        if (lineStatusState == 3
                || lineStatusState == 1) {
            outState.putInt("request_state_line_status", app.support.UnboxedEnum.ordinal(lineStatusState));
        }
        if (adapter != null) {
            outState.putParcelableArrayList("row_items", adapter.rows);
        }

        outState.putString("status_response", statusResponse);
    }

    @Override
    public boolean allowsIndexing() {
        // Calling this opens the status screen as a side effect and always returns true.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        // Hands the same station, map and status text to the "StatusDeparturesFragment" screen.
        Bundle args = new Bundle();
        args.putInt("station-id", stationId);
        args.putInt("active-map", activeMap);
        args.putString("station-status-response", statusResponse);

        getHomeActivity().showFragment("StatusDeparturesFragment", args, null);
    }

    /**
     * Holds all rows in insertion order; the indices in headerPositions mark which rows are drawn
     * as platform headers.
     */
    public class DepartureRowAdapter extends BaseAdapter {
        public final ArrayList<DepartureFragmentRowItem> rows  = new ArrayList<>();
        /**
         * Filled by addRow with the index of each row it appends; getItemViewType reports 1 for
         * these and 0 for the rest.
         */
        public final TreeSet<Integer> headerPositions = new TreeSet<>();
        public final LayoutInflater inflater;

        public DepartureRowAdapter() {
            inflater = (LayoutInflater)SubwayApplication.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getItemViewType(int position) {
            return headerPositions.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        public void addViewRow(@NonNull final DepartureFragmentRowItem row) {
            rows.add(row);
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // In state 4 the list has exactly one row, whatever rows holds.
            return departuresState == 4 ? 1 : rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // The failure row binds a null item, which bindRow shows as the "departures
            // unavailable" message.
            if (departuresState == 4) {
                convertView = inflater.inflate(R.layout.departures_content_row, parent, false);
                bindRow(DepartureResultsFragment.this, convertView, null);
            } else {
                DepartureFragmentRowItem item = rows.get(position);

                int type = getItemViewType(position);
                if (type == 1) {
                    convertView = inflater.inflate(R.layout.departures_header_row, parent, false);
                    // Header rows take the line's colour as their background.
                    convertView.setBackgroundColor(line.foreColor);
                    TextView direction = convertView.findViewById(R.id.departureHeaderDestination);
                    TextView platform = convertView.findViewById(R.id.departureHeaderPlatform);
                    platform.setText(item.platform.toUpperCase(Locale.getDefault()));

                    // The four compass values are swapped for localised direction strings; any
                    // other text is upper-cased as given.
                    switch (item.destination) {
                        case "Northbound":
                            direction.setText(getString(R.string.northbound).toUpperCase());
                            break;
                        case "Southbound":
                            direction.setText(getString(R.string.southbound).toUpperCase());
                            break;
                        case "Eastbound":
                            direction.setText(getString(R.string.eastbound).toUpperCase());
                            break;
                        case "Westbound":
                            direction.setText(getString(R.string.westbound).toUpperCase());
                            break;
                        default:
                            direction.setText(item.destination.toUpperCase(Locale.getDefault()));
                            break;
                    }
                } else {
                    convertView = inflater.inflate(R.layout.departures_content_row, parent, false);

                    bindRow(DepartureResultsFragment.this, convertView, item);
                }
            }

            return convertView;
        }

        public void addRow(final DepartureFragmentRowItem row) {
            rows.add(row);
            // The index is read after the add, so it is the position of the new row.
            headerPositions.add(rows.size() - 1);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Fills the three text views of a content row; a null item means the departures could not be
     * shown.
     */
    public static void bindRow(DepartureResultsFragment fragment, View view, @Nullable DepartureFragmentRowItem item) {
        TextView destination = view.findViewById(R.id.departureRowDestination);
        TextView shortTime = view.findViewById(R.id.departureRowShortTime);
        TextView longTime = view.findViewById(R.id.departureRowLongTime);

        if (item == null) {
            destination.setText(fragment.getString(R.string.departures_unavailable));
            shortTime.setText("");
            longTime.setText("");
        } else {
            destination.setText(item.destination);

            // Compares case-insensitively against the same localised "due" string that addPlatform
            // writes, and colours it only while an activity is attached, since the colour is read
            // from it.
            if (item.shortTime.equalsIgnoreCase(fragment.getString(R.string.due)) && fragment.getActivity() != null) {
                Context context = fragment.getActivity();
                shortTime.setTextColor(context.getColor(R.color.selected_station_start));
            }

            shortTime.setText(item.shortTime);
            longTime.setText(item.longTime);
        }
    }
}
