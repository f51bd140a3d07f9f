/*
 * Screen that lists facility alerts for one station. It reads a raw station-status JSON string and
 * a station id from the fragment arguments. It parses the facilities array into FavouriteRecord
 * objects, putting alert fields into the record's generic fields, and shows them through
 * ServiceAlertsAdapter. An empty view appears when no list is built. The back path leads to the
 * station info screen.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import app.favourites.FavouriteRecord;
import app.linestatus.ui.ServiceAlertsAdapter;
import uk.co.teldera.tokyometro.R;

public class EeAlertsFragment extends BaseFragment {

    public String stationStatusResponse;
    public int stationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are read before super.onCreate, so both fields are set before any view is
        // built. With no arguments, stationStatusResponse stays null and stationId stays 0.
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().resetToolbar();
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            stationStatusResponse = getArguments().getString("station-status-response");
            stationId = getArguments().getInt("station-id");
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu leaves this screen with no options-menu items from earlier fragments.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.ee_alerts_layout, container, false);
        // The top padding equals the toolbar height, so the list starts below the toolbar rather
        // than under it.
        contentView.setPadding(contentView.getPaddingStart(), getHomeActivity().toolbar.getHeight(), contentView.getPaddingEnd(), contentView.getPaddingBottom());

        if (getActivity() != null) {
            // The title comes from the map held in StationInfoHoldFragment.activeMap, so that
            // static must be set before this screen opens.
            getActivity().setTitle(MapCache.getMap(StationInfoHoldFragment.activeMap).getStationDisplayName(stationId));
        }
        ListView listView = contentView.findViewById(R.id.ee_list);
        TextView emptyView = contentView.findViewById(R.id.ee_list_empty);
        listView.setEmptyView(emptyView);

        // When there is no response string, no adapter is set at all and the list shows only its
        // empty view.
        if (stationStatusResponse != null) {
            ArrayList<FavouriteRecord> serviceStatuses = new ArrayList<>();
            try {
                // optJSONObject returns null for a missing key, so a missing level makes the next
                // call throw. The catch below then leaves any records parsed so far in the list.
                JSONObject obj = new JSONObject(stationStatusResponse).optJSONObject("msptl_response");
                JSONObject server_response = obj.optJSONObject("server_response");
                JSONObject facilities_status = server_response.optJSONObject("facilities_status");
                if (facilities_status.has("facilities_array")) {
                    JSONArray facility_array = facilities_status.optJSONArray("facilities_array");

                    for (int i = 0; i < facility_array.length(); i++) {
                        JSONObject oneFacility = facility_array.getJSONObject(i);

                        // FavouriteRecord fields are reused as slots: for example, name holds the
                        // commencing date and url holds the affected lines. ServiceAlertsAdapter
                        // must read them in that same mapping.
                        FavouriteRecord oneRecord = new FavouriteRecord();
                        oneRecord.id = oneFacility.optString("type");
                        oneRecord.name = oneFacility.optString("date_commencing");
                        oneRecord.type = oneFacility.optString("estimated_date_finishing");
                        oneRecord.stopCode = oneFacility.optString("reason");
                        oneRecord.lineCode = oneFacility.optString("affecting");
                        oneRecord.isTagged = oneFacility.optBoolean("planned");
                        oneRecord.url = oneFacility.optString("affects_lines");

                        serviceStatuses.add(oneRecord);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The adapter is set even when parsing failed, so a bad response shows the empty view
            // instead of a blank screen.
            listView.setAdapter(new ServiceAlertsAdapter(getActivity(), R.layout.ee_alerts_item_layout, serviceStatuses));
            listView.invalidate();
        }

        return contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Analytics.logFlurryTimedEvent("EE Alerts Screen", true);
        Analytics.logScreenView(this,"Station - E & E Alerts");
    }

    @Override
    public boolean allowsIndexing() {
        // Besides reporting true, this call navigates straight to the station info screen.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        getHomeActivity().switchToFragment("StationInfoHoldFragment", null, null);
    }
}
