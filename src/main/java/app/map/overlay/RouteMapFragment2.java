/*
 * Shows a planned route on the tile map, taking its legs from RouteState.line. onCreateView
 * inflates the layout, links the tile and overlay views, wires the previous and next step buttons
 * and adds one overlay per stop. getDefaultCentre builds or reuses a single RouteTextFormatter
 * holding one marker and one label per stop and returns its current point. updateRouteControls
 * keeps the bottom route bar, label and arrow buttons in step with that overlay's currentIndex,
 * which the step listeners change and onSaveInstanceState stores, while onResume and a delayed
 * task from setUserVisibleHint re-centre the map on that point.
 */
package app.map.overlay;

import android.Manifest;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import n.a.a.analytics.Analytics;
import app.data.loader.DataManager;
import app.data.loader.MapCache;
import app.data.loader.RouteState;
import app.favourites.ConfigManager;
import app.map.overlay.layer.MarkerPoint;
import app.map.overlay.layer.RouteTextFormatter;
import app.onboarding.OnboardingManager;
import app.route.results.RouteLeg;
import app.route.results.RouteRowHolder;
import app.support.AppUtils;
import app.support.Logger;
import app.ui.screens.RoutePlannerResultsFragment;

import org.json.JSONArray;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.isubway.ui.map.TileView;
import uk.co.teldera.tokyometro.R;

public class RouteMapFragment2 extends RouteMapFragment {
    /**
     * Created in onCreateView; until then setUserVisibleHint posts nothing.
     */
    public Handler handler;
    /**
     * Target of showMapFragment; while null that call does nothing.
     */
    public RoutePlannerResultsFragment bridge;

    @Override
    public Point2 getDefaultCentre() {
        if(overlayView == null || tileView == null) {
            return null;
        }
        // The overlay view is stopped while the route overlay is inspected or rebuilt, and
        // restarted before each non-null return.
        overlayView.stop();
        DataManager dataManager;
        final SearchableLocation.Type stationType = SearchableLocation.Type.STATION;
        final ArrayList<MarkerPoint> overlayList;
        RouteTextFormatter routeOverlay;
        RouteLeg currentLeg;
        int timeZone, region, stationId, startIndex, buildIndex;

        // Reuse the existing route overlay when it already has markers
        if(overlayView != null) {
            routeOverlay = overlayView.getRouteOverlay();
            if(routeOverlay != null) {
                overlayList = routeOverlay.markers;

                // An existing route overlay with at least one marker is reused as is, so its
                // current step survives repeated calls such as the two made in onResume.
                if (overlayList != null && overlayList.size() > 0) {
                    overlayView.start();
                    return overlayView.getRouteOverlay().getCurrentPoint();
                }
            }
        }

        RouteRowHolder rowHolder = RouteState.line;
        ArrayList<RouteLeg> legs = rowHolder.legs;
        dataManager = MapCache.getMap(activeMap);
        routeOverlay = new RouteTextFormatter();
        routeOverlay.attach(overlayView);
        try {
            // i runs from -1, so there is one marker more than there are legs: i -1 marks the
            // start of leg 0 and each i from 0 marks where leg i ends. With 2 legs this gives 3
            // markers.
            for (int i = -1; i < legs.size(); i++) {
                currentLeg = legs.get(i >= 0 ? i : 0);
                // For the start, the leg's origin is used if it is a station, else its
                // destination; for later stops the destination if it is a station, else the
                // origin.
                if (i < 0) {
                    if (currentLeg.fromLocation.getType() == stationType) {
                        stationId = currentLeg.fromLocation.getIdentity();
                    } else {
                        stationId = currentLeg.toLocation.getIdentity();
                    }
                } else {
                    if (currentLeg.toLocation.getType() == stationType) {
                        stationId = currentLeg.toLocation.getIdentity();
                    } else {
                        stationId = currentLeg.fromLocation.getIdentity();
                    }
                }

                timeZone = dataManager.getStationTimeZone(stationId);
                region = dataManager.getStationRegion(stationId);
                // A negative id, or a station whose time zone and region are both 0, falls back to
                // a neighbour: the start takes leg 0's origin, a stop after leg 1 or later takes
                // the previous leg's destination, and the stop ending leg 0 keeps its id.
                if (stationId < 0 || (timeZone == 0 && region == 0)) {
                    if (i < 0 && i < legs.size() - 1) {
                        stationId = legs.get(i + 1).fromLocation.getIdentity();
                    } else if (i > 0) {
                        stationId = legs.get(i - 1).toLocation.getIdentity();
                    }
                    timeZone = dataManager.getStationTimeZone(stationId);
                    region = dataManager.getStationRegion(stationId);
                }

                // A still-negative id gives a marker at 0,0 with type 1; otherwise the looked-up
                // time zone and region become its coordinates with type -1.
                if (stationId < 0) {
                    routeOverlay.markers.add(createStop(0, 0, stationId, 1));
                } else {
                    routeOverlay.markers.add(createStop(timeZone, region, stationId, -1));
                }
            }
        } catch(final Exception exception) {
            exception.printStackTrace();
        }

        startIndex = 0;
        buildIndex = rowHolder.legs.size();
        final FragmentActivity activity = getActivity();
        final ArrayList<String> labelList = new ArrayList<>();

        // The bound is inclusive, so legs.size() + 1 labels are built, one per marker: 2 legs give
        // labels 0, 1 and 2.
        for (int i = startIndex; i <= buildIndex; i++) {
            labelList.add(RouteTextFormatter.buildStageText(activity, i, rowHolder));
        }
        routeOverlay.labels = labelList;

        overlayView.clearOverlays();
        overlayView.addOverlay(routeOverlay);
        if(AppUtils.getDensityBucket(getResources(), null) == 4) {
            tileView.setPinchZoom(1.05f);
        } else {
            tileView.setPinchZoom(2.15f);
        }
        // Controls are refreshed while the overlay is still stopped, moving the map to the
        // overlay's current point and showing its label.
        updateRouteControls();

        final Point2 currentPoint = routeOverlay.getCurrentPoint();
        overlayView.start();

        return currentPoint;
    }

    public final MarkerPoint createStop(final int xPos, final int yPos, final int stationId, final int stopType) {
        // Coordinates are scaled for screen density, and the z value records the tile view's zoom
        // level at creation.
        final int NORMAL_OFFSET_X = scaleForDensity(xPos);
        final int NORMAL_OFFSET_Y = scaleForDensity(yPos);

        Point2 point2 = new Point2(NORMAL_OFFSET_X, NORMAL_OFFSET_Y, tileView.getZoomLevel());
        MarkerPoint routeStop = new MarkerPoint();
        routeStop.step = stopType;
        routeStop.point = point2;
        // min and max mirror the scaled x and y.
        routeStop.min = point2.x;
        routeStop.max = point2.y;
        return routeStop;
    }

    /**
     * Syncs the bottom route bar with the route overlay's currentIndex, or hides it with GONE when
     * there is no route overlay.
     */
    public final void updateRouteControls() {
        final RouteTextFormatter routeOverlay = overlayView.getRouteOverlay();
        if(routeOverlay != null) {
            try {
                RelativeLayout routeLayout = (RelativeLayout) contentView.findViewById(R.id.map_route_bottom_layout);
                routeLayout.setVisibility(View.VISIBLE);

                // Centre point
                animateTo(routeOverlay.getCurrentPoint());
                ((TextView) contentView.findViewById(R.id.route_layout_text)).setText(routeOverlay.labels.get(routeOverlay.currentIndex));

                // On the last marker the right button shows the refresh icon; with 3 markers that
                // is currentIndex 2, and clicking it then wraps to step 0 in
                // NextStepClickListener.
                final ImageButton rightButton = (ImageButton) contentView.findViewById(R.id.route_layout_button_right);
                if(routeOverlay.currentIndex == (routeOverlay.markers.size() - 1)) {
                    rightButton.setImageDrawable(AppUtils.getTintedDrawable(R.drawable.ic_route_guide_refresh, R.color.inverse_base_colour));
                } else {
                    rightButton.setImageDrawable(AppUtils.getTintedDrawable(R.drawable.ic_route_guide_next, R.color.inverse_base_colour));
                }

                final ImageButton leftButton = (ImageButton) contentView.findViewById(R.id.route_layout_button_left);
                // On the first step the left button is made invisible rather than gone, so it
                // keeps its space in the bar.
                if (routeOverlay.currentIndex == 0) {
                    leftButton.setVisibility(View.INVISIBLE);
                } else {
                    leftButton.setVisibility(View.VISIBLE);
                    leftButton.setImageDrawable(AppUtils.getTintedDrawable(R.drawable.ic_route_guide_prev, R.color.inverse_base_colour));
                }
            } catch(Exception exception) {
                exception.printStackTrace();
            }
        } else {
            contentView.findViewById(R.id.map_route_bottom_layout).setVisibility(View.GONE);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup rootView, final Bundle savedInstanceState) {
        // Created here so setUserVisibleHint can post its delayed re-centre from now on.
        handler = new Handler();

        final RouteRowHolder rowHolder = RouteState.line;
        // With no route to show, the home activity is asked to show the plain map fragment and a
        // bare layout is returned without wiring any views.
        if(rowHolder == null) {
            getHomeActivity().showFragment("MXMapFragment", null, null);
            contentView = inflater.inflate(R.layout.mxmap_activity_layout, rootView, false);
            return contentView;
        }

        if(rowHolder.hasMore) {
            activeMap = 0;
        } else {
            activeMap = 0;
        }

        if(getActivity() != null) {
            getActivity().setTitle(getString(R.string.route_planner_result_title));
        }

        contentView = inflater.inflate(R.layout.mxmap_activity_layout, rootView, false);

        mapContainer = (RelativeLayout) contentView.findViewById(R.id.content_frame);
        tileView = (TileView) contentView.findViewById(R.id.mapview);
        overlayView = (MapOverlayView) contentView.findViewById(R.id.overlay_view);
        tileView.setOverlay(overlayView);
        placeholderView = contentView.findViewById(R.id.circular_reveal_view);

        final int mapIndex = activeMap;
        Point2 currentCentre = tileView.getCentre();

        // Check placeholder view has been added
        if (placeholderView.isAttachedToWindow() && disableTouch) {
            placeholderView.bringToFront();
            placeholderView.setVisibility(View.GONE);
            // Set opaque placeholder
            if (getContext() != null) {
                // Map index 1 gets the night base colour; any other index the normal background
                // colour.
                if (mapIndex != 1) {
                    placeholderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.background_colour));
                } else {
                    placeholderView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.night_map_base_colour));
                }
            }
            JSONArray mapArray = ConfigManager.getInstance().maps;
            int itemNum;
            int mapCount;
            if (mapArray != null) {
                mapCount = mapArray.length();
            } else {
                // Without a maps array from the config, one map is assumed.
                mapCount = 1;
            }
            itemNum = mapIndex + 1;

            // With left 0, right 1080, map index 0 and 2 maps, this is 1080 * 1 / 3 = 360.
            int itemWidth = (placeholderView.getLeft() + placeholderView.getRight()) * itemNum / (mapCount + 1);
            // This path always ends with a NullPointerException
            throw new NullPointerException();
        }

        onMapSwitched(loadMap(mapIndex), currentCentre, mapIndex, mapIndex);
        placeholderView.setVisibility(View.INVISIBLE);

        final View buttonLeft = contentView.findViewById(R.id.route_layout_button_left);
        // The step buttons use the shared listener fields, which move currentIndex and then call
        // updateRouteControls.
        buttonLeft.setOnClickListener(previousClickListener);

        final View buttonRight = contentView.findViewById(R.id.route_layout_button_right);
        buttonRight.setOnClickListener(nextClickListener);

        // Touches on the tile view are handed to its own onTouch handler.
        tileView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                return tileView.onTouch(view, motionEvent);
            }
        });

        mapContainer.setPadding(0, 0, 0, 0);

        RelativeLayout.LayoutParams relLayout = (RelativeLayout.LayoutParams) mapContainer.getLayoutParams();
        relLayout.setMargins(0, 0, 0, 0);
        mapContainer.setLayoutParams(relLayout);
        mapContainer.setPadding(0, 0, 0, 0);

        HomeActivity.mapLaunched = true;

        // Types to iterate
        SearchableLocation.Type stationType = SearchableLocation.Type.STATION;

        final ArrayList<RouteLeg> legs = RouteState.line.legs;
        final ArrayList<RouteTextFormatter> overlays = new ArrayList<>();

        int identity;
        RouteTextFormatter overlay;
        RouteLeg currentLeg;

        DataManager dataManager = MapCache.getMap(activeMap);
        // Unlike getDefaultCentre, each stop gets its own RouteTextFormatter, giving legs.size() +
        // 1 overlays in total.
        for (int i = -1; i < legs.size(); i++) {
            currentLeg = legs.get((i >= 0) ? i : 0);
            // identity stays -1 when the needed location is null, leaving that stop's overlay
            // without a marker, though it is still added.
            identity = -1;
            if(i < 0) {
                if (currentLeg.fromLocation != null) {
                    if (currentLeg.fromLocation.getType() == stationType) {
                        identity = currentLeg.fromLocation.getIdentity();
                    } else {
                        identity = currentLeg.toLocation.getIdentity();
                    }
                }
            } else {
                if (currentLeg.toLocation != null) {
                    if (currentLeg.toLocation.getType() == stationType) {
                        identity = currentLeg.toLocation.getIdentity();
                    } else {
                        identity = currentLeg.fromLocation.getIdentity();
                    }
                }
            }
            overlay = new RouteTextFormatter();
            overlay.attach(overlayView);
            if(identity != -1) {
                int timeZone = dataManager.getStationTimeZone(identity);
                int regionId = dataManager.getStationRegion(identity);

                // First
                if (i < 0) {
                    overlay.markers.add(createStop(timeZone, regionId, identity, 1));
                // Last item
                } else if(i == legs.size() - 1) {
                    overlay.markers.add(createStop(timeZone, regionId, identity, 3));
                // Intermediate stations
                } else {
                    overlay.markers.add(createStop(timeZone, regionId, identity, 2));
                }
            }
            overlays.add(overlay);
        }

        for(final RouteTextFormatter layer : overlays) {
            overlayView.addOverlay(layer);
        }

        return contentView;
    }

    @Override
    public void onResume() {
        resumeWithParent(true);
        isSupportedDevice();
        Logger.debug("RouteMapBaseFragment", "onResume()");

        Analytics.logScreenView(this, "Map");
        if(HomeActivity.trackScreens) {
            Analytics.logFlurryTimedEvent("Map Screen", true);
            if(activeMap == 0) {
                Analytics.logFlurryTimedEvent("Map Standard", true);
            } else if(activeMap == 1) {
                Analytics.logFlurryTimedEvent("Map Night", true);
            } else {
                Analytics.logFlurryTimedEvent("Map Secondary", true);
            }
        }

        // Check for location permissions
        if (getHomeActivity() != null && !OnboardingManager.onboardingInProgress) {
            if (!hasLocationPermission()) {
                // cachedOffsetX counts resumes without location permission; the request or
                // snackbar appears only on the first three.
                cachedOffsetX++;
                if(cachedOffsetX <= 3) {
                    if (!getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        // Request code 8 identifies this permission request in the result
                        // callback.
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 8);
                    } else {
                        // When the system says a rationale should be shown, a snackbar is used
                        // instead of asking again directly.
                        showPermissionSnackbar(0);
                    }
                }
            }
        }
        // The first call builds the route overlay if needed; the second below normally reuses it,
        // and its point is applied as the map centre.
        getDefaultCentre();
        if(disableTouch) {
            setElevationDp(0);
        }

        setElevationDp(0);
        applyCentre(getDefaultCentre());
    }

    @Override
    public void onSaveInstanceState(final Bundle savedInstanceState) {
        // First thing to save is the state of the routes
        if(overlayView != null) {
            RouteTextFormatter routeOverlay = overlayView.getRouteOverlay();

            if(routeOverlay != null) {
                // The step index is stored under current_route_step before the superclass saves
                // its own state.
                savedInstanceState.putInt("current_route_step", routeOverlay.currentIndex);
            }
        }

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // For deferring centre positioning
        if(isVisibleToUser && handler != null) {
            // After 1.5 seconds the map is re-centred on the route point; any exception is printed
            // so it does not escape the posted task.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        applyCentre(getDefaultCentre());
                    } catch(Exception exception) {
                        exception.printStackTrace();
                    }
                }
            }, 1500L);
        }
    }

    @Override
    public void showMapFragment() {
        if(bridge != null) {
            bridge.showMapFragment();
        }
    }

    /**
     * Created during construction with this fragment, so both listeners exist before onCreateView
     * attaches them to the buttons.
     */
    public final View.OnClickListener previousClickListener = new PreviousStepClickListener(this);

    public final View.OnClickListener nextClickListener = new NextStepClickListener(this);
}
