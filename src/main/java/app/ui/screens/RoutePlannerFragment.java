/*
 * Journey planner screen where the user picks a start and an end location and then requests a
 * route. Locations come from three sources: SearchActivity results, station ids or a
 * current-location marker passed in the fragment arguments, and the last known device location
 * from a GoogleApiClient. Chosen locations live in the fromLocation and toLocation fields and are
 * mirrored into the static RouteState. This lets them survive view recreation and reach other
 * screens. planRoute records usage counters and analytics, then hides this fragment and adds
 * RoutePlannerSelectFragment on top, passing the locations and a time zone index.
 */
package app.ui.screens;

import android.Manifest;
import android.animation.Animator;
import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.support.PlaceHelper;

import ads.mopub.AdConfig;
import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.data.loader.RouteState;
import app.data.loader.TimeZoneFlags;
import app.support.AppUtils;
import app.util.StringUtils;
import uk.co.teldera.isubway.model.CurrentLocation;
import uk.co.teldera.isubway.model.Place;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.tokyometro.R;

public class RoutePlannerFragment extends BaseFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    public static final String TAG = RoutePlannerFragment.class.getSimpleName();

    public static int mode;

    /**
     * Holds the first map from MapCache, set in onCreateView. It supplies station display names,
     * the time zone list and the default time zone, so those methods need onCreateView to have
     * run.
     */
    public RouteFinder repository;

    // Gps stuff
    public GoogleApiClient apiClient;

    /**
     * These fields are written even when the text views don't exist yet, so onCreateView and
     * onResume can push them back into the views later.
     */
    public SearchableLocation fromLocation;
    public SearchableLocation toLocation;
    /**
     * A value of -1 means no time zone was picked, and planRoute then falls back to the map's
     * default.
     */
    public int timezoneIndex = -1;
    /**
     * When this is true at onStart, planRoute runs straight away. onPause resets it, so a pending
     * plan doesn't survive pausing.
     */
    public boolean planPending = false;

    /**
     * These are set only when a station id came in the arguments. showMapFragment then goes back
     * to the station info screen instead of the default map.
     */
    public boolean fromStationPreset;
    public boolean toStationPreset;

    public View snackBarLayout;
    public CardView routeCard;
    /**
     * Keeps the argument bundle for AlertDialogTask, which is posted one second after the view is
     * built.
     */
    public Bundle pendingArguments;

    public TextView fromStationView;
    public TextView toStationView;

    public FloatingActionButton calculateButton;

    public RoutePlannerFragment() {
        fromStationPreset = false;
        toStationPreset = false;
    }

    /**
     * Wraps a coordinate in a CurrentLocation titled with the localised "current location" string.
     * For example, (35.68, 139.76) becomes a Place at those coordinates with that title.
     */
    public final SearchableLocation locationFromLatLng(LatLng latLng) {
        Place location = new CurrentLocation();
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        location.setName(getString(R.string.current_location));
        return location;
    }

    public void setToLocation(SearchableLocation locationToSet) {
        this.toLocation = locationToSet;

        // With no view yet, the method returns before touching RouteState, so only the field keeps
        // the value until the view exists.
        if (toStationView == null)
            return;

        if (locationToSet != null) {
            toStationView.setText(locationToSet.getTitle());
            RouteState.endLocation = locationToSet;
        } else {
            toStationView.setText("");
        }
    }

    public void setFromLocation(SearchableLocation locationToSet) {
        this.fromLocation = locationToSet;


        if (fromStationView == null)
            return;

        if (locationToSet != null) {
            fromStationView.setText(locationToSet.getTitle());
            RouteState.startLocation = locationToSet;
        } else {
            fromStationView.setText("");
        }
    }

    // Shakes the station fields that still have no location selected
    public final void shakeMissingLocations() {
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
        // When both locations are set, no field shakes.
        if (fromLocation == null && toLocation == null) {
            fromStationView.startAnimation(animation);
            toStationView.startAnimation(animation);
        } else if (fromLocation == null) {
            fromStationView.startAnimation(animation);
        } else if (toLocation == null) {
            toStationView.startAnimation(animation);
        }
    }

    /**
     * Runs after the first layout of the content view, once the button can be measured. It removes
     * itself after the first pass where getView() is non-null, so the entry animations play once
     * per view.
     */
    public final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {

            if (getView() != null) {
                if (calculateButton != null && calculateButton.isAttachedToWindow()) {

                    // if there is a caller then animate the whole fragment
                    Bundle argumentsLocal = getArguments();
                    // The slide-in plays only when the screen was opened with a preset station id,
                    // meaning another screen launched it.
                    if (argumentsLocal != null && (getArguments().containsKey("from_station_id") || getArguments().containsKey("to_station_id"))) {
                        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.slide_in_route_planner);
                        snackBarLayout.startAnimation(animation);
                        routeCard.startAnimation(animation);
                    }

                    // reveal the calc button on initial load
                    int cx = calculateButton.getWidth() / 2;
                    int cy = calculateButton.getHeight() / 2;
                    // Starting at radius 0 from the centre, a radius equal to the width reaches
                    // the corners. For a 56 px button the centre is (28, 28), the corner is about
                    // 39.6 px away, and the radius is 56.
                    int finalRadius = calculateButton.getWidth();

                    final Animator animator = ViewAnimationUtils.createCircularReveal(calculateButton, cx, cy, 0, finalRadius);
                    animator.setDuration(500);
                    animator.start();

                }
                getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        getHomeActivity().selectMenuItem(R.id.drawer_plan_route);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.planner_activity_layout, container, false);
        contentView.setPadding(contentView.getPaddingStart(), getHomeActivity().toolbar.getHeight(), contentView.getPaddingEnd(), contentView.getPaddingBottom());

        // A zero toolbar height means the toolbar hasn't been measured yet. The listener
        // re-applies the top padding once the activity reports the toolbar height.
        if(getHomeActivity().toolbar.getHeight() == 0) {
            HomeActivity activity = getHomeActivity();
            activity.insetsListeners.add(new HomeActivity.InsetsListener() {
                @Override
                public void onInsetApplied(int inset) {

                }

                @Override
                public void onToolbarMeasured(int toolbarHeight) {
                    try {
                        contentView.setPadding(contentView.getPaddingStart(), getHomeActivity().toolbar.getHeight(), contentView.getPaddingEnd(), contentView.getPaddingBottom());
                    } catch (Exception e) {
                         e.printStackTrace();
                    }
                }
            });
            activity.listenForInsets();
        }

        repository = MapCache.getFirstMap();

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.route_planner_title));
        }

        getHomeActivity().setDrawerIndicatorEnabled(true);

        snackBarLayout = contentView.findViewById(R.id.snack_bar_layout);
        routeCard = contentView.findViewById(R.id.route_card);
        fromStationView = contentView.findViewById(R.id.fromStation);
        toStationView = contentView.findViewById(R.id.toStation);

        ((RelativeLayout) contentView.findViewById(R.id.route_planner_view)).getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        ImageButton switchButton = (ImageButton) contentView.findViewById(R.id.switch_button);
        switchButton.setOnClickListener(new RoutePlannerSwitchListener(this, switchButton));

        Drawable calculateIcon = AppUtils.tintedDrawable(R.drawable.ic_action_accept, R.color.white);

        calculateButton = (FloatingActionButton) contentView.findViewById(R.id.calculate_fab);
        calculateButton.setImageDrawable(calculateIcon);
        calculateButton.setOnClickListener(new RoutePlanClickListener(this));

        fromStationView.setHint(R.string.route_from);
        toStationView.setHint(R.string.route_to);

        fromStationView.setOnClickListener(this);
        toStationView.setOnClickListener(this);

        // Locations chosen before this view was built, or kept from an earlier view, are written
        // into the new text views here.
        if (fromLocation != null) {
            setFromLocation(fromLocation);
        }

        if (toLocation != null) {
            setToLocation(toLocation);
        }

        ((LinearLayout) contentView.findViewById(R.id.timeZoneHolder)).setVisibility(View.GONE);

        Bundle arguments = getArguments();
        if (arguments != null) {
            // The runOnce flag is written back into the same argument bundle, so preset stations
            // are applied only the first time. A later view rebuild then doesn't overwrite what
            // the user has picked since.
            if (!arguments.getBoolean("runOnce", false))
            {
                arguments.getInt("selected_timezone", -1);

                // check arguments for any pre-selected stations passed in
                int firstStationID = arguments.getInt("from_station_id", -1);
                int secondStationID = arguments.getInt("to_station_id", -1);

                if (firstStationID > -1) {
                    SearchableLocation selectedLocation = new StationSearchResult(repository.getStationDisplayName(firstStationID), (short)firstStationID, SearchableLocation.Type.STATION);
                    setFromLocation(selectedLocation);

                    fromStationPreset = true;
                } else if (firstStationID == -2) {
                    // set the from station to the current location
                    if (PlaceHelper.isLocationEnabled(getActivity(), false) && PlaceHelper.hasLocationPermission(getActivity())) {
                        if (apiClient == null || (!apiClient.isConnected() && getActivity() != null)) {
                            apiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this)
                                    .addOnConnectionFailedListener(this).build();
                            apiClient.connect();
                        }
                    }
                }

                if (secondStationID > -1) {
                    SearchableLocation selectedLocation = new StationSearchResult(repository.getStationDisplayName(secondStationID), (short)secondStationID, SearchableLocation.Type.STATION);
                    setToLocation(selectedLocation);

                    toStationPreset = true;
                }

                arguments.putBoolean("runOnce", true);
            }

            pendingArguments = arguments;
            new Handler().postDelayed(new AlertDialogTask(this), 1000);
        }

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);

        if (getContext() != null) {
            SharedPreferences.Editor ixteVoEditor = getContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE).edit();
            ixteVoEditor.putBoolean("HasUserViewedRoutePlanner", true);
            ixteVoEditor.apply();
        }

        return contentView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Cancelled searches change nothing. On RESULT_OK the intent is expected to be non-null.
        if (resultCode == Activity.RESULT_OK)
        {
            SearchableLocation selectedResult = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");
            if (selectedResult != null)
            {
                String locationTag = data.getStringExtra("SEARCH_LOCATION_TAG");

                if (locationTag != null && locationTag.equals("CurrentLocation")) {
                    String locationBounds[] = selectedResult.getLocation().split(",");
                    double lat = Double.parseDouble(locationBounds[0]);
                    double lng = Double.parseDouble(locationBounds[1]);
                }

                // These request codes match the ones started in onClick: 23346 is the start field
                // and 363 is the destination. A USER_LOGIN result opens the login screen instead
                // of setting a location.
                if (requestCode == 23346) {
                    if (selectedResult.getType().equals(SearchableLocation.Type.USER_LOGIN)) {
                        getHomeActivity().showLogin();
                    } else {
                        // RouteState is assigned directly as well, because setFromLocation skips
                        // RouteState when the view is gone.
                        RouteState.startLocation = selectedResult;
                        setFromLocation(selectedResult);
                    }
                } else if (requestCode == 363) {
                    if (selectedResult.getType().equals(SearchableLocation.Type.USER_LOGIN)) {
                        getHomeActivity().showLogin();
                    } else {
                        RouteState.endLocation = selectedResult;
                        setToLocation(selectedResult);
                    }
                }

                Bundle eventParams = StringUtils.bundleOf("source", "route");

                // Only the "home" and "work" tags log favourite events; any other tag logs
                // nothing.
                if (locationTag != null) {
                    if (locationTag.equals("home")) {
                        eventParams.putString("place", "home");
                        Analytics.logFirebaseEventIfEnabled("Favourite_place_selected", eventParams);
                        Analytics.logFirebaseEvent("Favourites_HomeStop_Chosen");
                    } else if (locationTag.equals("work")) {
                        eventParams.putString("place", "work");
                        Analytics.logFirebaseEventIfEnabled("Favourite_place_selected", eventParams);
                        Analytics.logFirebaseEvent("Favourites_WorkStop_Chosen");
                    }
                }
            }
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // The checked state is turned into time zone index 1 and the unchecked state into index 0.
        int buttonId = b ? 1 : 0;
        applyTimezone(buttonId);
    }


    @Override
    public void onClick(View v) {

        switch(v.getId()) {
            case R.id.timeZoneHolder:
                if (getActivity() != null) {
                    Analytics.logFlurryEvent("Route Planner Timezone Clicked");

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
                    builder.setTitle(R.string.time_periods);
                    // The dialog lists the labels in the same order as repository.timeZones, so a
                    // picked position maps directly to a time zone index.
                    final TimeZoneFlags[] mTimeZoneFlags = repository.timeZones;
                    final String[] mTimeZoneLabels = new String[mTimeZoneFlags.length];
                    for (int i = 0; i < mTimeZoneFlags.length; i++) {
                        mTimeZoneLabels[i] = mTimeZoneFlags[i].getTimeZoneLabel();
                    }
                    builder.setItems(mTimeZoneLabels, new DialogChoiceListener(this));

                    builder.create().show();
                }
                break;
            case R.id.fromStation:
                Analytics.logFlurryEvent("Route Planner Search Clicked");
                Intent intent1 = new Intent(getActivity(), SearchActivity.class);
                intent1.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_ROUTE_START);
                intent1.putExtra("HIDE_FAV_HOME_WORK", false);
                startActivityForResult(intent1, 23346);
                break;
            case R.id.toStation:
                Analytics.logFlurryEvent("Route Planner Search Clicked");
                Intent intent2 = new Intent(getActivity(), SearchActivity.class);
                intent2.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_ROUTE_END);
                intent2.putExtra("HIDE_FAV_HOME_WORK", false);
                startActivityForResult(intent2, 363);
                break;
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        if (apiClient != null && apiClient.isConnected() && getActivity() != null) {
            int permissionFine = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
            int permissionCoarse = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION);

            // This is true when at least one of coarse or fine location permission is granted;
            // otherwise the method returns without setting a location.
            boolean showNoPermissionPinIcon = ((permissionCoarse == PackageManager.PERMISSION_GRANTED) | (permissionFine == PackageManager.PERMISSION_GRANTED));

            if (!showNoPermissionPinIcon) {
                return;
            } else {
                Location currentLocation = LocationServices.FusedLocationApi.getLastLocation(apiClient);

                // With no last known location, for example right after location was turned on, the
                // start field is left unchanged.
                if (currentLocation != null) {
                    AdConfig.location = currentLocation;

                    double latitude = currentLocation.getLatitude();
                    double longitude = currentLocation.getLongitude();

                    // The location is also kept in AdConfig.location. RouteState and the field
                    // each get their own CurrentLocation built from it.
                    RouteState.startLocation = locationFromLatLng(new LatLng(AdConfig.location.getLatitude(), AdConfig.location.getLongitude()));
                    setFromLocation(locationFromLatLng(new LatLng(AdConfig.location.getLatitude(), AdConfig.location.getLongitude())));
                }
            }
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onResume() {
        super.onResume();

        Analytics.logFlurryTimedEvent("Route Planner Screen", true);

        SearchableLocation testLocationFrom = RouteState.startLocation;
        SearchableLocation testLocationTo = RouteState.endLocation;

        Analytics.logFlurryTimedEvent("Route Planner Screen", true);

        Analytics.logScreenView(this,"Menu - JP - Plan");

        // Locations held in the fields win. Only when both fields are null, and both RouteState
        // values exist, are those restored. A single remaining RouteState value is not applied.
        boolean isSelectedStationFrom = (fromLocation != null);
        boolean isSelectedStationTo = (toLocation != null);
        if (isSelectedStationFrom || isSelectedStationTo) {
            if (isSelectedStationFrom) {
                setFromLocation(fromLocation);
            }

            if (isSelectedStationTo) {
                setToLocation(toLocation);
            }
        } else if (testLocationFrom != null && testLocationTo != null) {
            setFromLocation(testLocationFrom);
            setToLocation(testLocationTo);
        }
    }

    @Override
    public void onPause() {
        planPending = false;

        Analytics.endTimedEvent("Route Planner Screen");

        if (apiClient != null && !apiClient.isConnected()) {
            apiClient.disconnect();
        }

        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public final void applyTimezone(final int selectedTimezone) {
        final TimeZoneFlags[] mTimeZoneFlags = repository.timeZones;
        int selectedItemIndex = selectedTimezone;

        // Indexes past the end fall back to the first time zone; with three time zones, index 5
        // becomes 0.
        if (selectedTimezone > mTimeZoneFlags.length - 1) {
            selectedItemIndex = 0;
        }

        mTimeZoneFlags[selectedItemIndex].getTimeZoneLabel();
        throw null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (planPending) {
            planRoute();
        }
    }


    public final void planRoute() {
        Analytics.logFlurryEvent("Route Planner Calculation Action");

        // A route counts as using the home or work place when either end matches it. The work
        // check runs separately, so one route can log both events.
        if (PlaceHelper.getHomePlace() != null && (RouteState.startLocation.isSameLocation(PlaceHelper.getHomePlace()) || RouteState.endLocation.isSameLocation(PlaceHelper.getHomePlace()))) {
            Analytics.logFirebaseEvent("Favourites_HomeStop_Routed");
        }

        if (PlaceHelper.getWorkPlace() != null && (RouteState.startLocation.isSameLocation(PlaceHelper.getWorkPlace()) || RouteState.endLocation.isSameLocation(PlaceHelper.getWorkPlace()))) {
            Analytics.logFirebaseEvent("Favourites_WorkStop_Routed");
        }

        if(getActivity() != null) {
            SharedPreferences mSharedPreference = getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
            boolean hasPlannedBefore = mSharedPreference.getBoolean("hasPlannedBefore", false);

            if (!hasPlannedBefore) {
                Bundle eventParams = new Bundle();
                // The days-since-install count defaults to 0 when the preference was never
                // written.
                int daysSinceInstalled = mSharedPreference.getInt("Days_Since_Install", 0);
                eventParams.putInt("Days_Since_Install", daysSinceInstalled);
                Analytics.logFirebaseEventIfEnabled("First_Time_Plan_a_Route", eventParams);
            }

            SharedPreferences.Editor preferenceEditor = mSharedPreference.edit();

            int routesSinceInstall = mSharedPreference.getInt("Routes_since_install", 0);
            // Both counters are read, incremented and written back in one apply, so a stored value
            // of 4 becomes 5 and 5 is what gets logged.
            routesSinceInstall++;

            int routesPlannedThisSession = mSharedPreference.getInt("plansThisSession", 0);
            routesPlannedThisSession++;

            preferenceEditor.putInt("Routes_since_install", routesSinceInstall);
            preferenceEditor.putBoolean("hasPlannedBefore", true);
            preferenceEditor.putInt("plansThisSession", routesPlannedThisSession);
            preferenceEditor.apply();

            Bundle eventParams = new Bundle();
            eventParams.putInt("Routes_since_install", routesSinceInstall);
            eventParams.putInt("Routes_planned_this_session", routesPlannedThisSession);
            Analytics.logFirebaseEventIfEnabled("Plan_a_Route", eventParams);
        }

        // The fields overwrite RouteState here, so the values passed to the next screen and those
        // left in RouteState match.
        RouteState.startLocation = fromLocation;
        RouteState.endLocation = toLocation;

        // The resolved index is stored back in the field. For example, with no choice made and a
        // default of 2, both timezoneIndex and RouteState.selectedIndex become 2 and later plans
        // reuse it.
        final int offset = timezoneIndex >= 0 ? timezoneIndex : repository.defaultTimeZone;
        timezoneIndex = offset;
        RouteState.selectedIndex = timezoneIndex;

        if (getActivity() != null) {
            FragmentTransaction t = getActivity().getSupportFragmentManager().beginTransaction();
            Fragment newFragment = RoutePlannerSelectFragment.newInstance(fromLocation, toLocation, timezoneIndex, false, 1);
            // Hiding rather than replacing keeps this fragment and its chosen locations alive
            // under the results screen.
            t.hide(this);
            t.add(R.id.home_fragment_holder, newFragment, "RoutePlannerSelectFragment");
            newFragment.setEnterTransition(new Fade());
            newFragment.setExitTransition(new Fade());
            // Committing with state loss allowed lets the plan run even after the activity's state
            // was saved, for example when it is triggered from onStart.
            t.commitAllowingStateLoss();
            getHomeActivity().selectMenuItem(-1);
        }
    }

    @Override
    public void showMapFragment() {
        // Screens opened with a preset station return to station info; otherwise the base class
        // decides.
        if (fromStationPreset || toStationPreset)
            getHomeActivity().switchToFragment("StationInfoHoldFragment", null, null);
        else
            super.showMapFragment();
    }
}
