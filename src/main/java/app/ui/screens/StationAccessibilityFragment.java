/*
 * Lists per-platform accessibility data for one station, read from the static
 * StationInfoHoldFragment.stationMasterData, in a ListView with two header views above the rows
 * and two footer views below. closeWithAnimation rebuilds the items list, which the adapter also
 * holds, merges platforms that share a direction and platform, and shows or hides the station-info
 * and map rows. refreshList then notifies the adapter and shows a no-connection or no-data message
 * when nothing was listed. The rebuild runs from onResume and again from onStationMasterLoaded.
 * Tapping a row flips its isActive flag; tapping a map row opens a PDF screen with the chosen URL.
 */
package app.ui.screens;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

import n.a.a.analytics.Analytics;
import app.favourites.LineRepository;
import app.favourites.RouteStatusInfo;
import app.linestatus.ui.AccessibilityStatusAdapter;
import app.support.AppUtils;
import station.json.StationJson;
import uk.co.teldera.tokyometro.R;

public class StationAccessibilityFragment extends BaseFragment
        implements AdapterView.OnItemClickListener, StationInfoHoldFragment.StationMasterObserver,
        View.OnClickListener {

    /**
     * Holds items by reference, so clearing and refilling items and then calling
     * notifyDataSetChanged updates the list.
     */
    public AccessibilityStatusAdapter adapter;

    public ArrayList<RouteStatusInfo> items;

    /**
     * Read from the "station-id" argument; stays 0 when no arguments are passed.
     */
    public int stationId;

    public ListView listView;

    public View headerView;

    public View subHeaderView;

    public View mapsHeaderView;

    public View mapsItemsView;

    /**
     * True when the fragment is created from saved state. onResume then skips one rebuild unless
     * items is empty, and it always clears the flag.
     */
    public boolean restored;

    public TextView stationInfoText;

    /**
     * Both URLs are set on each rebuild from the station's maps JSON, and onClick passes them on
     * as "pdfUrl".
     */
    public String threeDMapUrl;

    public String exitMapUrl;

    /**
     * Navigates back to the station info screen and reports the call as handled.
     **/
    @Override
    public boolean allowsIndexing() {
        showMapFragment();
        return true;
    }

    /**
     * Rebuilds items from the station master data, then refreshes without scrolling. It needs
     * onCreateView to have run, since it writes into stationInfoText and the header and footer
     * views.
     */
    public final void closeWithAnimation() {
        StationJson station = StationInfoHoldFragment.stationMasterData;

        // A missing station or platform array gives zero rows, leaving items empty so that
        // refreshList shows a message.
        int count = station == null || station.getLinePlatformArray() == null
            ? 0
            : station.getLinePlatformArray().length();
        items.clear();
        for (int i = 0; i < count; i++) {
            StationJson.PlatformEntry platform = station.getPlatform(i);
            RouteStatusInfo item = new RouteStatusInfo();

            // RouteStatusInfo fields carry platform JSON keys unrelated to their names; for
            // example, minCount holds "foot_rating" and colour holds "the_gap". Any reader of
            // these items gets the values under this mapping.
            item.name = platform.json.optString("platform");
            item.type = platform.json.optString("direction");
            item.description = platform.json.optString("line");
            item.minCount = platform.json.optInt("foot_rating");
            item.count = platform.json.optInt("luggage_rating");
            item.maxCount = platform.json.optInt("buggy_rating");
            item.index = platform.json.optInt("wheelchair_rating");
            item.nameEn = platform.json.optString("les_exception");
            item.nameJa = platform.json.optString("accessibility_stairs_info");
            item.code = StationJson.capitalize(platform.json
                .optString("accessibility_platforms_without_escalators"));
            item.line = platform.json.optString("gap_up");
            item.colour = platform.json.optString("the_gap");
            item.note = StationJson.capitalize(platform.json.optString("ground_level"));
            item.url = platform.json.optString("accessibility_stairs_count");
            item.label = platform.json.optString("time_to_platform");

            String line = station.getPlatform(i).json.optString("line");

            // platforms with the same direction and platform are merged into one row
            boolean addItem = true;
            // A platform whose direction and platform match an existing row is not added; its line
            // is appended to that row's description instead. Example: two entries, both platform
            // "1" and direction "Northbound", with lines "A" and "B" give one row described "A,
            // B".
            for (RouteStatusInfo existingItem : items) {
                if (existingItem.type.equals(
                    station.getPlatform(i).json.optString("direction"))
                    && existingItem.name.equals(
                    station.getPlatform(i).json.optString("platform"))) {
                    existingItem.description = existingItem.description + ", " + line;
                    addItem = false;
                }
            }

            // Station-wide values are reread and applied on every pass of the loop. With no
            // platforms, the info text and map rows keep their previous state.
            String stationInfo = station.getBuildingJson().optString("access_into_station");
            threeDMapUrl = station.getMapsJson().optString("three_dimensional_map_url");
            exitMapUrl = station.getMapsJson().optString("exit_map_url");

            stationInfoText.setText(stationInfo);

            if (StationJson.isEmptyValue(stationInfo)) {
                subHeaderView.findViewById(R.id.accessibility_information_title).setVisibility(
                    View.GONE);
                subHeaderView.findViewById(R.id.station_information_text).setVisibility(
                    View.GONE);
            }

            if (StationJson.isEmptyValue(threeDMapUrl)) {
                mapsItemsView.findViewById(R.id.station_plan_row).setVisibility(View.GONE);
            }
            if (StationJson.isEmptyValue(exitMapUrl)) {
                mapsItemsView.findViewById(R.id.exit_map_row).setVisibility(View.GONE);
            }
            // The maps heading is hidden only when neither URL has a usable value.
            if (StationJson.isEmptyValue(threeDMapUrl) && StationJson.isEmptyValue(exitMapUrl)) {
                mapsHeaderView.findViewById(R.id.accessibility_name).setVisibility(View.GONE);
            }


            // Rows are added after the merge check, so items holds at most one row per direction
            // and platform pair.
            if (addItem) {
                items.add(item);
            }
        }

        // refresh without scrolling
        refreshList(-1);
    }

    /**
     * Looks the indicator up in the activity's view hierarchy, and does nothing when the fragment
     * is detached or the view is absent.
     */
    public final void setLoadingIndicator(boolean show) {
        // show/hide progress indicator
        if (getActivity() != null) {
            ProgressBar loadingIndicator = (ProgressBar) getActivity()
                .findViewById(R.id.accessibility_request_indicator);
            if (loadingIndicator != null) {
                loadingIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Replaces the list content with the given message and hides the station info and maps.
     */
    public final void showEmptyMessage(final int messageId) {
        // remove adapter (no data)
        listView.setAdapter(null);

        // Maps & plans
        final TextView mapsHeader = (TextView) headerView.findViewById(R.id.accessibility_name);
        mapsHeader.setText(R.string.accessibility_maps);

        // Station Maps & plans
        final TextView stationMapsHeader = (TextView) mapsHeaderView
            .findViewById(R.id.accessibility_name);

        // The message appears in the footer's maps heading, restyled as smaller normal-weight
        // text, while the top header's title is replaced by the maps string.
        stationMapsHeader.setText(messageId);
        stationMapsHeader.setTextSize(14);
        stationMapsHeader.setTypeface(null, Typeface.NORMAL);

        // hide labels and station info text
        subHeaderView.findViewById(R.id.accessibility_information_title).setVisibility(View.GONE);
        subHeaderView.findViewById(R.id.station_information_text).setVisibility(View.GONE);

        // hide footer view
        mapsItemsView.findViewById(R.id.station_plan_row).setVisibility(View.GONE);
        // All four footer rows are hidden. The rebuild only ever hides rows, so they remain hidden
        // on this view after any later rebuild.
        mapsItemsView.findViewById(R.id.exit_map_row).setVisibility(View.GONE);
        mapsItemsView.findViewById(R.id.maps_divider_row1).setVisibility(View.GONE);
        mapsItemsView.findViewById(R.id.maps_divider_row2).setVisibility(View.GONE);
    }

    /**
     * Pass -1 to refresh without scrolling. Any index of 0 or more smooth-scrolls to that list
     * position, which counts the two header views.
     */
    public final void refreshList(final int selectedIndex) {
        adapter.notifyDataSetChanged();
        if (selectedIndex > -1) {
            listView.smoothScrollToPosition(selectedIndex);
        }

        // hide progress indicator & display list
        setLoadingIndicator(false);

        // show a message when there is nothing to list
        if (items.size() == 0) {
            // no connection?
            if (getContext() == null || !AppUtils.isNetworkAvailable(getContext())) {
                // A null context is treated the same as having no connection.
                showEmptyMessage(R.string.no_connection);
            } else {
                showEmptyMessage(R.string.no_data);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // hide toolbar drawer and menu as this is a full screen fragment
        getHomeActivity().setDrawerEnabled(false);
        // The drawer and navigation are hidden before super.onCreate.
        getHomeActivity().hideNavigation();

        // show toolbar options
        setHasOptionsMenu(true);

        if (savedInstanceState != null) {
            restored = true;
        }

        // Created here, so the list exists when onCreateView hands it to the adapter.
        items = new ArrayList<>();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // clear current menu options
        menu.clear();

        // get default menu options
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // define the layout resource to inflate
        View rootView = inflater.inflate(R.layout.fragment_accessibility, container, false);
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity()
            .toolbar.getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());

        // disable swipe refresh
        SwipeRefreshLayout refreshLayout =
            (SwipeRefreshLayout) rootView.findViewById(R.id.acc_swipe_container_only);
        refreshLayout.setEnabled(false);

        // define and populate list view
        listView = (ListView) rootView.findViewById(R.id.accessibility_list);
        listView.setOnItemClickListener(this);

        // build adapter to populate list based on data (line or station)
        adapter = new AccessibilityStatusAdapter(getActivity(),
            R.layout.accessibility_list_item, items);

        // The inflation order fixes list positions. Two non-selectable headers (the accessibility
        // title and the sub-header holding the station info) come before the rows, which is why
        // onItemClick subtracts 2. The maps title and the map rows follow as footers.
        if (getActivity() != null) {
            LayoutInflater systemService = (LayoutInflater) getActivity().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
            headerView = systemService.inflate(R.layout.accessibility_header, null, false);
            listView.addHeaderView(headerView, "", false);
            TextView headerInfoText = (TextView) headerView.findViewById(R.id.accessibility_name);
            headerInfoText.setText(R.string.accessibility);

            LayoutInflater subHeaderSystemService = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            subHeaderView =
                subHeaderSystemService.inflate(R.layout.accessibility_sub_header, null, false);
            listView.addHeaderView(subHeaderView, "", false);

            LayoutInflater mapsHeaderSystemService = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mapsHeaderView =
                mapsHeaderSystemService.inflate(R.layout.accessibility_header, null, false);
            listView.addFooterView(mapsHeaderView, "", false);
            TextView headerMapsText =
                (TextView) mapsHeaderView.findViewById(R.id.accessibility_name);
            headerMapsText.setText(R.string.maps);

            LayoutInflater mapsItemsSystemService = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mapsItemsView =
                mapsItemsSystemService.inflate(R.layout.accessibility_maps_items, null, false);
            listView.addFooterView(mapsItemsView, "", false);
        }

        final LinearLayout row_plan = (LinearLayout) rootView.findViewById(R.id.station_plan_row);
        final LinearLayout row_exit_map = (LinearLayout) rootView.findViewById(R.id.exit_map_row);

        // Clicks on the plan and exit-map rows go to onClick, which branches on the view id.
        row_plan.setOnClickListener(this);
        row_exit_map.setOnClickListener(this);

        // check passed in arguments for any custom properties
        Bundle arguments = getArguments();

        if (arguments != null) {
            // getInt returns 0 when the key is missing.
            stationId = arguments.getInt("station-id");
        }
        // Set the title
        if (getActivity() != null)
            getActivity().setTitle(
                LineRepository.getInstance(StationInfoHoldFragment.activeMap).getStationName(stationId));

        stationInfoText = (TextView) rootView.findViewById(R.id.station_information_text);

        // set adapter with data from call
        listView.setAdapter(adapter);

        return rootView;
    }

    /**
     * Position includes the two header views, so subtracting 2 gives the item index; for example,
     * position 2 is items[0]. After flipping the flag, the list scrolls to the tapped position.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // offset for the two header views
        RouteStatusInfo pageInfo = adapter.getItem(position - 2);
        if (pageInfo != null) {
            pageInfo.isActive = !pageInfo.isActive;
        }
        refreshList(position);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // log analytics event
        Analytics.logScreenView(this, "Station - Accessibility");

        // A fresh screen, or a restored one with nothing listed, shows the indicator and rebuilds;
        // refreshList hides the indicator again at the end of the rebuild. Clearing restored means
        // every later resume rebuilds.
        if (!restored || items.isEmpty()) {
            setLoadingIndicator(true);
            closeWithAnimation();
        }
        restored = false;
    }

    @Override
    public void onStationMasterLoaded() {
        // Observer callback that rebuilds the rows from the static master data each time it is
        // notified.
        closeWithAnimation();
    }

    @Override
    public void showMapFragment() {
        getHomeActivity().navigate("StationInfoHoldFragment", null, null);
    }


    @Override
    public void onClick(View v) {

        HashMap<String, String> params = new HashMap<>();
        // The analytics name is looked up through repository instance 0, while the title uses
        // StationInfoHoldFragment.activeMap.
        params.put("station-name", LineRepository.getInstance(0).getStationName(stationId));

        // The two checks are independent. Each one logs its own event and passes its URL together
        // with stationId to the PDF screen.
        if (v.getId() == R.id.station_plan_row) {
            Analytics.logFlurryEventWithParams("3D map selected", params);

            Bundle arguments = new Bundle();
            arguments.putString("pdfUrl", threeDMapUrl);
            arguments.putInt("station-id", stationId);

            getHomeActivity().navigate("StationPdfFragment", arguments, null);
        }

        if (v.getId() == R.id.exit_map_row) {
            Analytics.logFlurryEventWithParams("Exit map selected", params);

            Bundle arguments = new Bundle();
            arguments.putString("pdfUrl", exitMapUrl);
            arguments.putInt("station-id", stationId);

            getHomeActivity().navigate("StationPdfFragment", arguments, null);
        }
    }
}
