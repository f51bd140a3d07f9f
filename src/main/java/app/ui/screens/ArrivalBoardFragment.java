/*
 * Shows one station's upcoming arrivals grouped under platform headings, plus a collapsible panel
 * of service-status messages for the station's lines. onCreate reads the station id, a
 * comma-separated string of line ids and a stored status JSON response from the fragment
 * arguments. onCreateView builds the list from the arrivals cached in FavouritesCache and fills
 * the status panel from that JSON. A swipe-to-refresh starts an HTTP request with this fragment as
 * listener; both callbacks stop the spinner and rebuild the list, and the success path first
 * replaces the station's cache entry. Leaving the screen passes the station id and status JSON on
 * to the selection screen.
 */
package app.ui.screens;

import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import n.a.a.analytics.Analytics;
import app.favourites.FavouritesCache;
import app.favourites.LineRepository;
import app.http.HttpRequest;
import app.linestatus.ui.ArrivalBoardAdapter;
import app.support.AppUtils;
import app.support.Logger;
import app.support.MpsUrlBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.Arrival;
import uk.co.teldera.tokyometro.R;

public class ArrivalBoardFragment extends BaseFragment implements HttpRequest.Listener
{
    /**
     * Its tag holds Integer 0 while the panel is collapsed and 1 while expanded;
     * ExpandToggleListener reads and flips it.
     */
    public TextView showMoreToggle;
    public TextView issueDescription;
    public RelativeLayout issueLayout;
    public TextView issueHeader;

    public TextView emptyView;
    public ArrivalBoardAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;

    /**
     * Key into FavouritesCache.arrivalsByStop and into the active map's station and cluster
     * lookups; it stays 0 when the arguments lack "station-id".
     */
    public int stationId;
    /**
     * Comma-separated line ids; refreshBoardList matches each arrival's line as a substring of
     * this whole string, while onCreateView splits it on commas.
     */
    public String stationIds;
    /**
     * Raw status JSON text, parsed only in onCreateView and passed on unchanged by
     * showMapFragment.
     */
    public String stationStatusResponse;

    /**
     * Arrivals for this board after line filtering; cleared and refilled on each refreshBoardList
     * call.
     */
    public final ArrayList<Arrival> arrivals = new ArrayList<>();


    /**
     * Rebuilds the adapter's mixed item list: each platform name as a String header, followed by
     * that platform's Arrival objects. Example: cached arrivals a0 on "2", a1 on "1" and a2 on "2"
     * give items ["1", a1, "2", a0, a2]. It needs adapter and emptyView, so it can run only after
     * onCreateView has set them.
     */
    public final void refreshBoardList()
    {
        this.arrivals.clear();
        // With no cache entry for the station, nothing is added and the empty message is shown.
        final ArrayList<Arrival> arrivals = FavouritesCache.arrivalsByStop.get(this.stationId);
        if (arrivals != null)
        {
            for (int i = 0; i < arrivals.size(); i++)
            {
                if (stationIds.contains(arrivals.get(i).getLine()))
                {
                    this.arrivals.add(arrivals.get(i));
                }
            }
        }
        // Collects the distinct platform names in first-seen order; despite its name the list
        // holds names, not a number.
        final ArrayList<String> count = new ArrayList<>();
        for (int i1 = 0; i1 < this.arrivals.size(); ++i1) {
            final String platform = this.arrivals.get(i1).getPlatform();
            if (!count.contains(platform)) {
                count.add(platform);
            }
        }
        Map<String, ArrayList<Arrival>> arrivalsByPlatform = new HashMap<>();
        String key1;
        for (final String key : count) {
            final ArrayList<Arrival> platformArrivals = new ArrayList<>();
            for (int j = 0; j < this.arrivals.size(); ++j) {
                if (this.arrivals.get(j).getPlatform().equals(key)) {
                    platformArrivals.add(this.arrivals.get(j));
                }
            }
            arrivalsByPlatform.put(key, platformArrivals);
        }
        // Copying into a TreeMap orders platforms by String comparison, so "10" sorts before "2".
        arrivalsByPlatform = new TreeMap<>(arrivalsByPlatform);
        // The adapter's list is cleared and refilled in place; notifyDataSetChanged then redraws
        // every row.
        this.adapter.items.clear();
        if (arrivalsByPlatform.size() > 0) {
            for (final Map.Entry<String, ArrayList<Arrival>> entry : arrivalsByPlatform.entrySet()) {
                key1 = entry.getKey();
                final ArrayList<Arrival> entryArrivals = entry.getValue();
                this.adapter.items.add(key1);
                this.adapter.items.addAll(entryArrivals);
            }
        }
        this.adapter.notifyDataSetChanged();
        if (this.arrivals.size() == 0) {
            this.emptyView.setVisibility(View.VISIBLE);
            this.emptyView.setText(R.string.search_no_results);
        }
        else {
            this.emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Also runs on a request failure: when the fragment is still attached it stops the spinner and
     * redraws from whatever the cache already holds.
     */
    @Override
    public void onRequestFailed(final HttpRequest req, final Exception ex) {
        if (this.getActivity() != null) {
            this.swipeRefresh.setRefreshing(false);
            this.refreshBoardList();
        }
        ex.printStackTrace();
    }

    @Override
    public void onResponseReceived(final HttpRequest req, final String response) {
        // A null response is ignored, and so is any response arriving after the fragment has left
        // its activity.
        if (response != null && this.getActivity() != null) {
            this.swipeRefresh.setRefreshing(false);
            Logger.debug("ArrivalBoardFragment", "response received, refreshed arrival boards");
            // Replaces this station's cache entry, so later boards for the same station id read
            // the new arrivals.
            FavouritesCache.arrivalsByStop.put(this.stationId, ArrivalBoardSelectionFragment.parseArrivals(response));
            refreshBoardList();
        }
    }

    /**
     * The arguments are read before super.onCreate. "mxd_station-id" carries the comma-separated
     * line ids that the filter and the status matching use.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        this.getHomeActivity().setDrawerEnabled(false);
        this.getHomeActivity().resetToolbar();
        setHasOptionsMenu(true);
        if (this.getArguments() != null) {
            this.stationIds = this.getArguments().getString("mxd_station-id");
            this.stationId = this.getArguments().getInt("station-id");
            this.stationStatusResponse = this.getArguments().getString("station-status-response");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing the menu before calling super keeps inherited items off this screen.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.arrival_boards_layout, container, false);
        // Top padding equal to the toolbar height keeps the content below the toolbar; before the
        // toolbar has been laid out its height is 0.
        rootView.setPadding(rootView.getPaddingStart(), this.getHomeActivity().toolbar.getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());
        if (this.getActivity() != null) {
            this.getActivity().setTitle(LineRepository.MapCache.getMap(StationInfoFragment.activeMap).getStationName(this.stationId));
        }
        (this.swipeRefresh = (SwipeRefreshLayout)rootView.findViewById(R.id.arrival_swipe_refresh)).setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ArrivalBoardFragment.this.swipeRefresh.setRefreshing(true);
                final ArrivalBoardFragment fragment = ArrivalBoardFragment.this;
                Objects.requireNonNull(fragment);
                // Offline, the user sees a toast and no request starts.
                if (!AppUtils.isNetworkAvailable(SubwayApplication.getContext())) {
                    Toast.makeText(fragment.getActivity(), R.string.unavailable, Toast.LENGTH_SHORT).show();
                }
                else {
                    // Arrivals are requested for the station's cluster in the active map; the
                    // outcome comes back through onResponseReceived or onRequestFailed.
                    new HttpRequest(fragment).start(MpsUrlBuilder.buildUrl("arrivals", "clusterid:" + LineRepository.MapCache.getMap(StationInfoFragment.activeMap).getClusterId(fragment.stationId)), 30000);
                }
            }
        });
        this.issueLayout = (RelativeLayout)rootView.findViewById(R.id.arrival_board_issue_layout);
        this.issueHeader = (TextView)rootView.findViewById(R.id.arrival_board_issue_header);
        this.issueDescription = (TextView)rootView.findViewById(R.id.arrival_board_issue_description);
        this.showMoreToggle = (TextView)rootView.findViewById(R.id.arrival_board_issue_show_more);
        this.emptyView = (TextView)rootView.findViewById(R.id.arrival_board_empty);
        final RecyclerView recyclerView = (RecyclerView)rootView.findViewById(R.id.arrival_board_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
        recyclerView.setAdapter(this.adapter = new ArrivalBoardAdapter(this.getActivity()));
        // This LayoutParams object is captured once and shared with ExpandToggleListener, which
        // changes its height in place.
        final ViewGroup.LayoutParams layoutParams = this.issueLayout.getLayoutParams();
        this.issueLayout.setVisibility(View.GONE);
        // Must be the Integer 0, because the toggle listener tests the tag with equals(0).
        this.showMoreToggle.setTag(0);
        this.showMoreToggle.setText(this.getString(R.string.show_more));
        // Lets the description scroll inside the panel's fixed height.
        this.issueDescription.setMovementMethod(new ScrollingMovementMethod());
        this.showMoreToggle.setOnClickListener(new ExpandToggleListener(this, layoutParams));
        // The list is built before status parsing, so arrivals still show if the JSON below fails
        // to parse.
        this.refreshBoardList();
        // Cleared because every message below is appended.
        this.issueDescription.setText("");
        try {
            final String[] ids = this.stationIds.split(",");
            // Path msptl_response.server_response.resource_array; a missing level yields null, the
            // next call throws, and the catch leaves the panel hidden.
            final JSONArray jsonMessages = new JSONObject(this.stationStatusResponse).optJSONObject("msptl_response").optJSONObject("server_response").optJSONArray("resource_array");
            if (jsonMessages.length() > 0) {
                for (int i = 0; i < jsonMessages.length(); ++i) {
                    final JSONObject status = jsonMessages.optJSONObject(i);
                    final JSONArray serviceCode = status.optJSONArray("service_code_array");
                    if (serviceCode != null && serviceCode.length() > 0) {
                        for (final String line : ids) {
                            // A line matches when its id appears anywhere in the array's JSON
                            // text; the break stops after the first matching line, so each status
                            // entry is appended once.
                            if (serviceCode.toString().contains(line)) {
                                final JSONArray messages = status.optJSONArray("status_array");
                                if (messages.length() > 0) {
                                    for (int z = 0; z < messages.length(); ++z) {
                                        final JSONObject message = messages.optJSONObject(z);
                                        // The first message's type becomes the header; each later
                                        // message begins after a blank line with its type in bold.
                                        if (z == 0) {
                                            this.issueHeader.setText(message.optString("type"));
                                        }
                                        else {
                                            this.issueDescription.append("\n");
                                            this.issueDescription.append("\n");
                                            final String typeText = "<b>" + message.optString("type") + "</b>";
                                            this.issueDescription.append(Html.fromHtml(typeText));
                                            this.issueDescription.append("\n");
                                        }
                                        this.issueDescription.append(message.optString("posted"));
                                        this.issueDescription.append("\n");
                                        this.issueDescription.append(AppUtils.formatDescription(message.optString("description")));
                                        // The panel starts GONE and is shown once any matched
                                        // message has a type other than "Good Service".
                                        if (!message.optString("type").equals("Good Service")) {
                                            this.issueLayout.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            // A parse failure keeps whatever text was appended before it.
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both analytics calls run on every resume, not just the first.
        Analytics.logFlurryTimedEvent("Arrival Boards Screen", true);
        Analytics.logScreenView(this, "Station - Countdown Clocks");
    }

    @Override
    public boolean allowsIndexing() {
        // Navigates to the selection screen before returning true, so every call has that side
        // effect.
        this.showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        final Bundle args = new Bundle();
        // Only the station id and status response are passed on; the line-id string is not.
        args.putInt("station-id", this.stationId);
        args.putString("station-status-response", this.stationStatusResponse);
        this.getHomeActivity().showFragment("ArrivalBoardSelectionFragment", args, null);
    }
}
