/*
 * Shows a station's position on an embedded Google map, with a list of onward travel options that
 * loadOptions fills with a single walking entry. onCreate takes stationRepository from the active
 * map. onCreateView uses it to resolve the station-id argument into a StationInfo, whose latitude
 * and longitude strings later place the map marker and build the directions link. The fragment
 * passes its lifecycle on to the MapView. Tapping the walking row opens walking directions in
 * Google Maps through an ACTION_VIEW intent, and each selection logs an analytics event.
 */
package app.ui.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.data.loader.StationInfo;
import app.support.AppUtils;
import uk.co.teldera.tokyometro.R;

public class OnwardTravelFragment extends BaseFragment implements StationInfoHoldFragment.StationMasterObserver, OnMapReadyCallback {

    public OnwardTravelAdapter adapter;
    public RouteFinder stationRepository;
    public int stationId;
    public StationInfo stationLocation;
    public MapView mapView;
    public GoogleMap map;

    @Override
    public void onStationMasterLoaded() {
        loadOptions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getHomeActivity().setMapMode(false);
        getHomeActivity().closeDrawer();
        setHasOptionsMenu(true);
        // Set here so that onCreateView can look the station up; onDestroy clears it.
        stationRepository = MapCache.getMap(StationInfoHoldFragment.activeMap);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.onward_travel_fragment_layout, container, false);
        view.setPadding(view.getPaddingStart(), getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());
        final ListView onwardTravelListView = (ListView) view.findViewById(R.id.onwardTravelListView);
        mapView = (MapView) view.findViewById(R.id.onwardTravelMap);
        // The MapView gets onCreate before getMapAsync. onMapReady then runs once the map is
        // available and needs stationLocation, which is set just below.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        final Bundle args = getArguments();
        // Without arguments, stationId stays 0 and stationLocation stays null.
        if (args != null){
            stationId = args.getInt("station-id");
            stationLocation = stationRepository.getStationAt(stationId);
        }
        if(getActivity() != null) {
            getActivity().setTitle(MapCache.getMap(StationInfoHoldFragment.activeMap).getStationDisplayName(stationId));
        }

        adapter = new OnwardTravelAdapter();
        onwardTravelListView.setAdapter(adapter);
        onwardTravelListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onOptionSelected(parent.getAdapter(), position);
            }
        });
        loadOptions();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stationRepository = null;
        if (mapView != null){
            mapView.onDestroy();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setIndoorLevelPickerEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setZoomControlsEnabled(false);
        // Coordinates are stored as strings and parsed here; a zoom level of 18 frames the station
        // closely.
        final LatLng location = new LatLng(Double.parseDouble(stationLocation.latitude), Double.parseDouble(stationLocation.longitude));
        map.addMarker(new MarkerOptions().position(location).title(MapCache.getMap(StationInfoHoldFragment.activeMap).getStationDisplayName(stationId)));
        map.moveCamera( CameraUpdateFactory.newLatLngZoom(location , 18.0f) );
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
        // The map reference is dropped on pause and is only set again when getMapAsync delivers a
        // map.
        map = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
        Analytics.logScreenView(this, "Station - Onward Travel");
    }

    @Override
    public boolean allowsIndexing() {
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        getHomeActivity().showFragment("StationInfoHoldFragment", null, null);
    }

    public final void onOptionSelected(Adapter adapter, int position) {
        final HashMap<String, String> tracked = new HashMap<String, String>();
        // The station name sent to analytics is looked up in map index 0.
        tracked.put("station-name", MapCache.getMap(0).getStationDisplayName(stationId));
        final OnwardOption option = (OnwardOption) adapter.getItem(position);
        if (option.walkingRoute){
            // Coordinates go in as strings through %s, so the locale does not change their format.
            // Example: latitude "35.68" and longitude "139.76" give daddr=35.68,139.76.
            final String uri = String.format(Locale.getDefault(), "http://maps.google.com/maps?saddr=Current+Location&daddr=%s,%s&directionsmode=walking&dirflg=w", stationLocation.latitude, stationLocation.longitude);
            final Intent routeIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
            startActivity(routeIntent);
            Analytics.logFlurryEventWithParams("Onward Travel Walking Selected", tracked);
        }else{
            Analytics.logFlurryEventWithParams("Onward Travel Cycle Selected", tracked);
        }
    }

    /**
     * Replaces the whole list on each call, so repeated calls from onStationMasterLoaded never
     * duplicate rows.
     */
    public final void loadOptions() {
        final ArrayList<OnwardOption> options = new ArrayList<OnwardOption>();

        final OnwardOption walkingOption = new OnwardOption();
        walkingOption.title = getString(R.string.walking);
        walkingOption.subtitle = getString(R.string.maps);
        walkingOption.iconResId = R.drawable.walk_route_logo;
        walkingOption.tinted = true;
        walkingOption.walkingRoute = true;
        options.add(walkingOption);

        adapter.items.clear();
        adapter.items.addAll(options);
        adapter.notifyDataSetChanged();
    }

    public class OnwardTravelAdapter extends BaseAdapter {

        public final ArrayList<OnwardOption> items;

        public OnwardTravelAdapter() {
            super();
            items = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int index) {
            return index;
        }

        @Override
        public boolean isEnabled(int index) {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View result;
            final RowHolder row;
            // A row is inflated once and its views are kept in a RowHolder tag; recycled rows
            // reuse that holder.
            if(convertView == null && getActivity() != null) {
                result = getActivity().getLayoutInflater().inflate(R.layout.onward_travel_row_layout, parent, false);
                row = new RowHolder();
                row.label = (TextView) result.findViewById(R.id.onwardTravelRowLabel);
                row.appName = (TextView) result.findViewById(R.id.onwardTravelAppName);
                row.icon = (ImageView) result.findViewById(R.id.onwardTravelRowImage);
                row.routeLayout = (LinearLayout) result.findViewById(R.id.onwardTravelRouteLayout);
                result.setTag(row);
            }
            else {
                result = convertView;
                row = (RowHolder) result.getTag();
            }
            final OnwardOption option = items.get(position);
            row.label.setText(option.title);
            row.appName.setText(option.subtitle);
            // An iconResId of 0 means no icon, and the image is cleared so a recycled row does not
            // keep its last icon. Tinted icons are recoloured with inverse_base_colour.
            if(option.iconResId != 0) {
               if(option.tinted) {
                   row.icon.setImageDrawable(AppUtils.getTintedDrawable(option.iconResId, R.color.inverse_base_colour));
               }
               else {
                   row.icon.setImageResource(option.iconResId);
               }
            }
            else {
                row.icon.setImageBitmap(null);
            }
            // The route layout is hidden on every row.
            row.routeLayout.setVisibility(View.GONE);
            return result;
        }

        public class RowHolder {
            public TextView label;
            public TextView appName;
            public ImageView icon;
            public LinearLayout routeLayout;

        }
    }

    public class OnwardOption {
        public String title;
        public String subtitle;
        /**
         * The defaults give an option with no icon, no tint and no walking route.
         */
        public int iconResId = 0;
        public boolean tinted = false;
        public boolean walkingRoute = false;
    }

}
