/*
 * Builds the station information and facilities screen as a flat list of rows, taken from the
 * station master data that StationInfoHoldFragment holds in a static field. onCreate reads the
 * station id and creates the row list. onCreateView inflates the ListView, binds a RowArrayAdapter
 * to that same list and fills it through loadFacilities. onStationMasterLoaded runs the same
 * rebuild when master data arrives later. Each rebuild clears the list, refills it in a fixed
 * order and then notifies the adapter, so the list must stay the one instance the adapter was
 * built with.
 */
package app.ui.screens;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import app.favourites.EntranceFacilitiesItem;
import app.favourites.FacilityRowItem;
import app.favourites.GeneralFacilitiesItem;
import app.favourites.HeaderItem;
import app.favourites.ListRow;
import app.favourites.SubHeaderItem;
import app.linestatus.ui.RowArrayAdapter;
import app.support.AppUtils;
import station.json.StationJson;
import uk.co.teldera.tokyometro.R;

public class StationFacilitiesFragment extends BaseFragment implements StationInfoHoldFragment.StationMasterObserver
{
    public ListView facilitiesList;

	public int stationId;

    /**
     * Backing list shared with the adapter; it is cleared and refilled in place, so assigning a
     * new list here would leave the adapter showing the old rows.
     */
    public ArrayList<ListRow> facilities;

    /**
     * Set in onCreateView; loadFacilities calls notifyDataSetChanged on it and may touch
     * facilitiesList, so both must exist before a rebuild runs.
     */
    public RowArrayAdapter adapter;

    /**
     * Rebuilds all rows from the current master data. The order is: information header, optional
     * text rows, facilities header, general subheader and summary, then one subheader and entrance
     * row per ticketing entry. When no rows were added, it adds a placeholder instead.
     */
    public final void loadFacilities() {
        // Clearing first keeps repeated calls, such as onCreateView followed by
        // onStationMasterLoaded, from duplicating rows.
        facilities.clear();

        // Null while the master data has not loaded yet; the list then stays empty and falls
        // through to the placeholder branch below.
        StationJson stationJson = StationInfoHoldFragment.stationMasterData;
        if(stationJson != null) {
            JSONObject building = null;
            try {
                // getJSONObject throws when the key is missing or not an object; building then
                // stays null and the whole information and facilities section is skipped. The
                // fields below are read from getBuildingJson, so building serves only as a
                // presence check.
                building = stationJson.getStationJson().getJSONObject("building-array");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(building != null) {
                HeaderItem headerItem = new HeaderItem();
                headerItem.headerText = getString(R.string.station_information_title);
                facilities.add(headerItem);

                // Description
                String buildingDesc = stationJson.getBuildingJson().optString("description");

                // optString gives an empty string for a missing key, so every text row is added
                // only when the value passes the isEmptyValue check.
                if(!StationJson.isEmptyValue( buildingDesc )) {
                    FacilityRowItem item = new FacilityRowItem();
                    item.facilityName = getString(R.string.facilities_description);
                    item.facilityBody = buildingDesc;
                    facilities.add(item);
                }

                // History
                buildingDesc = stationJson.getBuildingJson().optString("history");

                if(!StationJson.isEmptyValue( buildingDesc )) {
                    FacilityRowItem item = new FacilityRowItem();
                    item.facilityName = getString(R.string.facilities_history);
                    item.facilityBody = buildingDesc;
                    facilities.add(item);
                }

                // Travel tip
                buildingDesc = stationJson.getBuildingJson().optString("traveltip");

                if(!StationJson.isEmptyValue( buildingDesc )) {
                    FacilityRowItem item = new FacilityRowItem();
                    item.facilityName = getString(R.string.facilities_travel_tip);
                    item.facilityBody = buildingDesc;
                    facilities.add(item);
                }

                // Lookout for
                buildingDesc = stationJson.getBuildingJson().optString("lookoutfor");

                if(!StationJson.isEmptyValue( buildingDesc )) {
                    FacilityRowItem item = new FacilityRowItem();
                    item.facilityName = getString(R.string.facilities_lookout_for);
                    item.facilityBody = buildingDesc;
                    facilities.add(item);
                }

                // Fun fact
                buildingDesc = stationJson.getBuildingJson().optString("fun_fact");

                if(!StationJson.isEmptyValue( buildingDesc )) {
                    FacilityRowItem item = new FacilityRowItem();
                    item.facilityName = getString(R.string.facilities_fun_fact);
                    item.facilityBody = buildingDesc;
                    facilities.add(item);
                }

                // Proper facilities
                headerItem = new HeaderItem();
                headerItem.headerText = getString(R.string.station_facility_title);
                facilities.add(headerItem);

                SubHeaderItem subHeaderItem = new SubHeaderItem();
                subHeaderItem.subHeaderText = getString(R.string.facilities_general);
                facilities.add(subHeaderItem);

                GeneralFacilitiesItem generalItem = new GeneralFacilitiesItem();

                // Per-platform tallies, later compared with platformCount to choose yes, no or
                // partial.
                int platformCount = 0;
                int wifiCount = 0;
                int mobileCount = 0;
                int waitingRoomCount = 0;

                Context context = getActivity();

                if (stationJson.getLinePlatformArray() != null) {
                    platformCount = stationJson.getLinePlatformArray().length();
                }

                for (int i=0; i<platformCount; i++) {
                    StationJson.PlatformEntry platform = stationJson.getPlatform(i);

                    if (platform.json.optString("wifi_available").equalsIgnoreCase("yes")) {
                        wifiCount++;
                    }
                    // A platform counts as having signal when the value is either yes or some,
                    // ignoring case.
                    if (platform.json.optString("mobile_signal").equalsIgnoreCase("yes") ||
                            platform.json.optString("mobile_signal").equalsIgnoreCase("some")) {
                        mobileCount++;
                    }
                    if (platform.json.optString("waiting__room").equalsIgnoreCase("yes")) {
                        waitingRoomCount++;
                    }
                }

                // Three-way choice: with 4 platforms, 0 gives no, 4 gives yes and 2 gives partial.
                // With no platforms the count is 0, so the result is no. The mobile and
                // waiting-room checks below follow the same rule.
                if (wifiCount == 0) {
                    generalItem.wifi = context.getString(R.string.no);
                } else if(wifiCount == platformCount) {
                    generalItem.wifi = context.getString(R.string.yes);
                } else {
                    generalItem.wifi = context.getString(R.string.partial);
                }

                if (mobileCount == 0) {
                    generalItem.mobile = context.getString(R.string.no);
                } else if(mobileCount == platformCount) {
                    generalItem.mobile = context.getString(R.string.yes);
                } else {
                    generalItem.mobile = context.getString(R.string.partial);
                }

                if (waitingRoomCount == 0) {
                    generalItem.waitingRoom = context.getString(R.string.no);
                } else if(waitingRoomCount == platformCount) {
                    generalItem.waitingRoom = context.getString(R.string.yes);
                } else {
                    generalItem.waitingRoom = context.getString(R.string.partial);
                }

                generalItem.bikeStand = StationJson.brandedCapitalize(stationJson.getBuildingJson().optString("bike_rack"));
                generalItem.taxi = StationJson.brandedCapitalize(stationJson.getBuildingJson().optString("taxi_rank"));
                generalItem.carPark = StationJson.brandedCapitalize(stationJson.getBuildingJson().optString("car_park"));

                // Lift and escalator counts are passed through as raw strings, with no
                // capitalisation step.
                generalItem.lift = stationJson.getBuildingJson().optString("lift_count");
                generalItem.escalator = stationJson.getBuildingJson().optString("escalator_count");

                String toiletDetails = stationJson.getBuildingJson().optString("toilets_details");

                // Free-text toilet details take precedence. Only when they are empty does the
                // yes/no toilets flag pick a default string, and any other flag value leaves the
                // row text empty.
                if (toiletDetails.length() == 0) {
                    if (stationJson.getBuildingJson().optString("toilets").equalsIgnoreCase("yes")) {
                        generalItem.toilet = context.getString(R.string.facilities_toilets_default_yes);
                    } else if (stationJson.getBuildingJson().optString("toilets").equalsIgnoreCase("no")) {
                        generalItem.toilet = context.getString(R.string.facilities_toilets_default_no);
                    } else {
                        generalItem.toilet = "";
                    }
                } else {
                    toiletDetails = StationJson.brandedCapitalize(toiletDetails);
                    generalItem.toilet = toiletDetails;
                }

                generalItem.shops = StationJson.brandedCapitalize(stationJson.getBuildingJson().optString("shops_businesses"));

                String clickAndCollect = StationJson.brandedCapitalize(stationJson.getBuildingJson().optString("click_collect"));
                generalItem.click = clickAndCollect;

                // The comparison runs on the value returned by brandedCapitalize and ignores case;
                // a no answer is replaced by the default click-and-collect text.
                if (clickAndCollect != null && clickAndCollect.equalsIgnoreCase("no")) {
                    generalItem.click = context.getString(R.string.facilities_click_default_no);
                }

                facilities.add(generalItem);

                // Stays 0 when there is no ticketing array, so no entrance subheaders or rows are
                // added.
                int ticketOfficeCount = 0;

                if (stationJson.getTicketingArray() != null) {
                    ticketOfficeCount = stationJson.getTicketingArray().length();
                }

                for (int i=0; i<ticketOfficeCount; i++) {
                    subHeaderItem = new SubHeaderItem();

                    // When an entry has no ticket_office_name, the subheader falls back to Main
                    // Entrance.
                    subHeaderItem.subHeaderText = stationJson.getTicketingArray().optJSONObject(i).optString("ticket_office_name", "Main Entrance");
                    facilities.add(subHeaderItem);

                    EntranceFacilitiesItem entranceItem = new EntranceFacilitiesItem();
                    // Reads the same array element as the subheader above, so each entrance row
                    // follows its own subheader.
                    JSONObject entranceJson = stationJson.getTicketingArray().optJSONObject(i);
                    entranceItem.standardTicket = entranceJson.optString("regular_machines");
                    entranceItem.miniTicket = entranceJson.optString("mini_machines");
                    entranceItem.quickTicket = entranceJson.optString("quick_machines");
                    entranceItem.paperTicket = entranceJson.optString("paper_machines");
                    entranceItem.standardGate = entranceJson.optString("gates_regular_count");
                    entranceItem.wideGate = entranceJson.optString("gates_wide_count");
                    entranceItem.luggageGate = entranceJson.optString("gates_luggage_count");
                    entranceItem.flapGate = entranceJson.optString("gates_luggage_flaps_count");
                    entranceItem.atm = entranceJson.optString("atm_count");
                    entranceItem.phone = entranceJson.optString("payphone_count");

                    facilities.add(entranceItem);
                }
            }
        }

        // Empty here means the master data was missing, or the building object was missing or
        // unreadable. The network check only picks between the no-data and the no-connection
        // message.
        if(facilities.size() == 0) {
            if(getContext() != null && AppUtils.isNetworkAvailable(getContext())) {
                HeaderItem headerItem = new HeaderItem();
                headerItem.headerText = getString(R.string.station_facilities);
                facilities.add(headerItem);

                // Dividers are removed so the header and the transparent message row show as a
                // plain notice rather than list entries.
                facilitiesList.setDividerHeight(0);

                FacilityRowItem item = new FacilityRowItem();
                item.facilityName = getString(R.string.no_facility_data);
                item.facilityBody = "";
                item.transparent = true;
                facilities.add(item);
            } else {
                HeaderItem headerItem = new HeaderItem();
                headerItem.headerText = getString(R.string.station_facilities);
                facilities.add(headerItem);

                facilitiesList.setDividerHeight(0);

                FacilityRowItem item = new FacilityRowItem();
                item.facilityName = getString(R.string.no_facility_connection);
                item.facilityBody = "";
                item.transparent = true;
                facilities.add(item);
            }
        }

        // Needed after every rebuild because the adapter holds the same list object and is not
        // told about changes otherwise.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStationMasterLoaded() {
        // Called when StationInfoHoldFragment finishes loading master data; it reruns the full
        // rebuild against the static field.
        loadFacilities();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
	{
        // Map and toolbar updates are made on the host activity before the fragment's own state is
        // set up.
        getHomeActivity().setMapActive(false);
        getHomeActivity().updateToolbar();

		Bundle args = getArguments();

        if(args != null) {
            // getInt returns 0 when the station-id key is absent, so a missing argument and
            // station 0 cannot be told apart.
            this.stationId = args.getInt("station-id");
        }

        // Created here, before onCreateView, so the adapter constructed there can wrap it.
        facilities = new ArrayList<>();

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View root = inflater.inflate(R.layout.fragment_station_facilities, container, false);

        // Top padding is set to the toolbar's measured height so the first row starts below the
        // toolbar; if the toolbar has not been laid out yet, its height is 0.
        root.setPadding(root.getPaddingStart(), this.getHomeActivity().toolbar.getHeight(), root.getPaddingEnd(), root.getPaddingBottom());

        if(getActivity() != null) {
            // The title is the display name of stationId on the map selected by
            // StationInfoFragment.activeMap.
            getActivity().setTitle(MapCache.getMap(StationInfoFragment.activeMap).getStationDisplayName(stationId));
        }

        facilitiesList = root.findViewById(R.id.station_facilities_list);

        // The adapter wraps the fragment's facilities list directly, which is why loadFacilities
        // edits that list in place.
        this.adapter = new RowArrayAdapter(getActivity(), facilities);

        facilitiesList.setAdapter(this.adapter);

        // Fills rows at once from any master data already loaded; the placeholder shows otherwise
        // until onStationMasterLoaded fires.
        loadFacilities();

		return root;
	}

	@Override
	public void onResume()
	{
		super.onResume();

        // Screen views are logged on each resume, not only on creation.
        Analytics.logScreenView(this, "Station - Information Screen");
	}

    @Override
    public boolean allowsIndexing()
    {
		// Besides returning true, this call navigates away through showMapFragment as a side
		// effect.
		this.showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        // Returns to the station holder screen by its tag name, passing null for both extra
        // arguments.
        getHomeActivity().showFragment("StationInfoHoldFragment", null, null);
    }
}
