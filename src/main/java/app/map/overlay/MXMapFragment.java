/*
 * Runs the tiled subway map screen. It picks a density-specific map configuration, tells the
 * TileView which tiles, bounds and zoom steps to use, and turns taps into station selections,
 * shown as an overlay marker and a station-info fragment. State is shared through public fields:
 * activeMap indexes both ConfigManager's JSON map configs and MapCache's station data,
 * selectedStationId (-1 for none) drives the selected-station overlay, and stationInfoShown gates
 * tab changes, fling switching and the walking route. A map switch runs switchMap, then
 * setActiveMap, then applyMapSwitch, which keeps the view near the same station on the new map. A
 * location fix runs connectApiClient, onConnected, requestCurrentLocation and onLocationChanged,
 * which selects and centres the nearest station.
 */
package app.map.overlay;

import android.Manifest;
import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import app.support.PlaceHelper;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import n.a.a.analytics.Analytics;
import app.ixtevo.IxteVoHelper;
import app.favourites.ConfigManager;
import app.data.loader.DataManager;
import app.data.loader.MapCache;
import app.data.loader.StationInfo;
import app.transit.client.core.data.stations.WalkingConnection;
import app.onboarding.OnboardingManager;
import app.ui.screens.BaseFragment;
import app.ui.screens.StationInfoHoldFragment;
import app.map.overlay.layer.StationOverlay;
import app.map.overlay.layer.TileCache;
import app.map.overlay.layer.WalkingRouteOverlay;
import app.support.AppUtils;
import app.support.Logger;
import app.support.MpsUrlBuilder;
import app.support.SetupFlags;

import common.location.state.LocationHolder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.isubway.ui.map.TileView;
import uk.co.teldera.tokyometro.R;

/**
 * Serves as the tile view's delegate (tile names, bounds, zoom steps, taps, drags) and also as the
 * Google API client's connection and location listener, so all of these callbacks read and write
 * the same fields below.
 */
public class MXMapFragment extends BaseFragment implements TileView.TileDelegate, LocationListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Static, so the walking-route toggle is shared by every instance and outlives fragment
     * recreation; onCreateOptionsMenu picks the menu icon from it, and both a location fix and a
     * station selection made while station info is open switch it off.
     */
    public static boolean walkingRouteEnabled = false;

    public RelativeLayout contentFrame;

    public View rootView;

    /**
     * One-shot flag: when set, the next onResume clears it instead of scheduling the location
     * permission request.
     */
    public boolean skipNextResume = false;

    public TileView tileView;

    public MapOverlayView overlayView;

    public View snackBarLayout;

    public TabLayout tabLayout;

    public View tabHolderView;

    public GoogleApiClient googleApiClient;
    /**
     * True while the location settings dialog is up; saved in onSaveInstanceState and read back in
     * onCreate so that onResume can show the dialog again after recreation.
     */
    public boolean locationDialogShowing = false;
    /**
     * Built on first tablet use in animateTabs and reused for every later tab slide.
     */
    public Animation tabSlideAnimation;
    /**
     * Animates the content frame's top margin; animateContentMargin cancels a running one before
     * starting the next, so only one animator drives the margin at a time.
     */
    public ValueAnimator centreAnimator;
    public MapGestureListener gestureListener;
    public boolean tabsHiddenOnCreate = false;
    /**
     * Counts calls to requestLocationPermission that found the permission missing; once it passes
     * three, this instance stops asking.
     */
    public int permissionRetries = 0;

    /**
     * Latest height pushed by the activity's toolbar listener; used as the content top margin and
     * the tab padding.
     */
    public int toolbarHeight = 0;

    /**
     * App index session started in onStart and ended in onStop.
     */
    public BaseFragment.IndexAction appIndexAction = null;

    public View circularRevealView;
    /**
     * Set in onCreateView when the config lists more than one map; animateTabs returns early and
     * onConfigurationChanged leaves the tabs alone while this is false.
     */
    public boolean hasMultipleMaps = false;

    /**
     * True while the station-info fragment is open; it blocks fling switching, drag and long-press
     * tab changes, and tab restores.
     */
    public boolean stationInfoShown = false;

    /**
     * Index of the displayed map, used for both ConfigManager's JSON map list and MapCache's
     * station data.
     */
    public int activeMap = 0;

    /**
     * Whether the gesture detector consumed the last touch; switchMap shows the covering reveal
     * view only when it did, so a scroll passed on to the tile view does not show it.
     */
    public boolean gestureHandled = true;

    /**
     * -1 means no station is selected; the overlay is redrawn for this id on resume, after map
     * switches and when station info closes.
     */
    public int selectedStationId = -1;

    /**
     * Frame count of the centre animation; static and rewritten by centreOnStation for each
     * animation, always between 5 and 30 after that.
     */
    public static int animationSteps = 30;
    public Point2 animationStartCentre;
    public Point2 animationCurrentCentre;
    public Point2 animationEndCentre;
    /**
     * Per-frame move in map pixels, from integer division, so the remainder is only made up by the
     * last frame's jump to the exact end point.
     */
    public int stepX = 0;
    public int stepY = 0;
    public int animationStep = 0;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    public final Handler handler = new Handler();
    /**
     * Moves the tile view's centre one frame from animationStartCentre toward animationEndCentre
     * per run and re-posts itself until all frames are done.
     */
    public final Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // Recomputed on each frame, so the target is clamped against the tile view's current
            // limits and the step sizes follow that clamped target.
            prepareCentreAnimation();

            Point2 nextMove = new Point2();
            // The final frame jumps exactly to the unclamped end point. Example: start x 1000, end
            // x 1310 and 30 steps give stepX 10, so frame 29 is at 1290 and frame 30 lands on 1310
            // instead of 1300.
            if (animationStep == animationSteps) {
                nextMove.x = animationEndCentre.x;
                nextMove.y = animationEndCentre.y;
                nextMove.z = animationEndCentre.z;
            } else {
                nextMove.x = animationStartCentre.x + (stepX * animationStep);
                nextMove.y = animationStartCentre.y + (stepY * animationStep);
                // Intermediate frames keep the clamped target's zoom level.
                nextMove.z = animationCurrentCentre.z;
            }

            if (tileView != null) {
                applyCentre(nextMove);
            }

            animationStep++;
            // Re-posts itself with no delay, so frames run one per message-queue pass from step 0
            // through animationSteps, which is animationSteps + 1 frames, and stop early if the
            // tile view has gone.
            if (animationStep <= animationSteps && tileView != null && handler != null && animationRunnable != null) {
                handler.postDelayed(animationRunnable, 0);
            }
        }
    };

    /**
     * False only when Build.DEVICE equals the one name listed; on that device animateContentMargin
     * does nothing, applyTopInsets leaves the content margin alone and the tab holder gets a fixed
     * 150-pixel top padding in several places.
     */
    public boolean isStandardDevice() {
        return !(Build.DEVICE.equals("htc_a16ul"));
    }

    /**
     * Converts a screen value back to map coordinates for the current density tier
     */
    public final int unscaleForDensity(int value) {
        // Inverse of scaleForDensity for the tier from AppUtils.getDensityTier: tier 1 doubles,
        // tier 3 takes two thirds, tier 4 halves, any other tier leaves the value as is. Division
        // truncates first, so on tier 3 both 150 and 151 become 100.
        int resolutionFlag = AppUtils.getDensityTier(getResources(), tileView.getConfig());

        switch (resolutionFlag) {
            case 1:
                value *= 2;
                break;
            case 3:
                value = value / 3;
                value *= 2;
                break;
            case 4:
                value = value / 2;
                break;
            default:
                break;
        }

        return value;
    }

    @SuppressWarnings("SameParameterValue")
    public int scaleForDensity(int value) {
        // Turns a map pixel into an on-screen tile pixel for the density tier: tier 1 halves, tier
        // 3 multiplies by 1.5, tier 4 doubles. Example: a station at map x 400 is drawn at 200,
        // 600 or 800 on tiers 1, 3 and 4.
        int resolutionFlag = AppUtils.getDensityTier(getResources(), tileView.getConfig());

        switch (resolutionFlag) {
            case 1:
                value = value / 2;
                break;
            case 3:
                value = (value * 3) / 2;
                break;
            case 4:
                value = value * 2;
                break;
            default:
                break;
        }
        return value;
    }

    /**
     * Returns the id of the station closest to (x, y) on map mapIndex, -1 when none is within 40
     * and allowErrors is false, or -2 when the closest one has station info but is not open.
     * allowErrors true drops the distance limit, which applyMapSwitch uses to find a station
     * however far away the centre is.
     */
    public final int findNearestStation(int x, int y, boolean allowErrors, int mapIndex) {
        DataManager activeMap = MapCache.getMap(mapIndex);

        int closeX = -1;

        float distance = Float.MAX_VALUE;

        int nearestStation = -1;

        for (StationInfo stationBasic : activeMap.stations.values()) {

            // Manhattan distance, the sum of the two axis differences. Example: a tap at (100,
            // 100) against a station at (120, 115) gives 20 + 15 = 35, inside the 40 limit.
            float currentDist = Math.abs((float) x - stationBasic.mapX) + Math.abs((float) y - stationBasic.mapY);

            // Strict less-than keeps the first station found on a tie, in the stations map's
            // iteration order.
            if (currentDist < distance) {
                distance = currentDist;
                nearestStation = stationBasic.stationId;
            }
        }

        // Accept anything up to 40 pixels away
        if (allowErrors || !(distance > 40)) {

            // A closed station with info gives -2; onTap turns that into the station-closed
            // snackbar and applyMapSwitch does no recentring for it.
            if (activeMap.getStationAt(nearestStation).hasStationInfo && !activeMap.getStationAt(nearestStation).isOpen) {
                closeX = -2;
            } else {
                closeX = nearestStation;
            }

        } else {
            closeX = -1;
        }

        return closeX;
    }

    /**
     * Build the tile names given the rectangle of the visible area and the dimensions returned from the reference.
     */
    public final ArrayList<String> buildTileNames(JSONObject mapConfigRef, Rectangle visibleRect, Point2 origin, Size mapDimensions, int zoomLevel) throws JSONException {

        // Reads tile naming and tile size from the density-specific config; a missing required key
        // throws JSONException, which getVisibleTileNames catches and turns into a null list.
        String mapConfigLocal = mapConfigRef.getString("tileNamePrefix");
        String mapConfigSegmentFormat = mapConfigRef.optString("tileNameSuffix");
        int mapConfigTileHeight = mapConfigRef.getInt("tileHeight");
        int mapConfigTileWidth = mapConfigRef.getInt("tileWidth");

        // Visible rectangle as x, y, width and height, in pixels of the current zoom level.
        int[] windowData = new int[]{visibleRect.position.x, visibleRect.position.y, visibleRect.size.width, visibleRect.size.height};

        ArrayList<String> tileList = new ArrayList<String>();

        // 2^(zoom-1): zoom 1 is the full-size map, zoom 2 half, zoom 3 a quarter; it divides the
        // map size in tiles and the 500 used in tile names.
        int xScale = (int) Math.pow(2, (zoomLevel - 1));

        int zoomFactor = 500;

        // Tile range that covers the view. Example with 256-pixel tiles and a view at (600, 300)
        // sized 1080x1920: xMin is floor(344/256) = 1, xMax ceil(1680/256) = 7, yMin floor(44/256)
        // = 0 and yMax ceil(2220/256) = 9.
        int xTileMin = (int) Math.floor((double) (windowData[0] - mapConfigTileWidth) / (double) mapConfigTileWidth);
        int xTileMax = (int) Math.ceil((double) (windowData[0] + windowData[2]) / (double) mapConfigTileWidth);
        int yTileMin = (int) Math.floor((double) (windowData[1] - mapConfigTileHeight) / (double) mapConfigTileHeight);
        int yTileMax = (int) Math.ceil((double) (windowData[1] + windowData[3]) / (double) mapConfigTileHeight);

        // Map size in tiles at this zoom; the division inside floor is already integer. In the
        // example a 2000x3000 map gives 2000/256 = 7, plus 1 is 8 columns, and 3000/256 = 11, plus
        // 1 is 12 rows.
        int actualWidth = (int) Math.floor(mapConfigRef.getInt("mapWidth") / (mapConfigTileWidth * xScale)) + 1;
        int actualHeight = (int) Math.floor(mapConfigRef.getInt("mapHeight") / (mapConfigTileHeight * xScale)) + 1;

        int mapWidth = actualWidth;

        // The far edge grows by one tile while still inside the map, then is capped at the map
        // size; in the example xMax goes from 7 to 8 and yMax from 9 to 10.
        if (xTileMax < actualWidth) {
            xTileMax++;
        }

        if (yTileMax < actualHeight) {
            yTileMax++;
        }

        if (xTileMax > actualWidth) {
            xTileMax = actualWidth;
        }

        if (yTileMax > actualHeight) {
            yTileMax = actualHeight;
        }

        // The near edge grows by one tile but never below zero; the example's xMin 1 becomes 0 and
        // yMin stays 0.
        if (xTileMin > 0) {
            xTileMin--;
        } else {
            xTileMin = 0;
        }

        if (yTileMin > 0) {
            yTileMin--;
        } else {
            yTileMin = 0;
        }

        // Grid size written back into the caller's Size; both ends are inclusive, hence the + 1,
        // which gives 9 columns by 11 rows in the example.
        mapDimensions.height = yTileMax - yTileMin + 1;
        mapDimensions.width = xTileMax - xTileMin + 1;

        // Offset of the view inside the tile grid, first in tiles, then in pixels; with the
        // example's xMin and yMin of 0 the origin comes out as (600, 300).
        double viewPortX = (double) windowData[0] / mapConfigTileWidth - (double) xTileMin;
        double viewPortY = (double) windowData[1] / mapConfigTileHeight - (double) yTileMin;

        origin.x = (int) (viewPortX * mapConfigTileWidth);
        origin.y = (int) (viewPortY * mapConfigTileHeight);

        // Zoom number in tile names: 500 at zoom 1, 250 at zoom 2, 125 at zoom 3.
        int mapRef = zoomFactor / xScale;

        String segmentNameFormat;

        // The config's suffix goes between the tile index and .png; %03d zero-pads the index to at
        // least three digits.
        if (mapConfigSegmentFormat != null) {
            segmentNameFormat = "%s_%d_%03d" + mapConfigSegmentFormat + ".png";
        } else {
            segmentNameFormat = "%s_%d_%03d.png";
        }

        // Row-major index over the map width in tiles. In the example row 1, column 5 is 1 * 8 + 5
        // = 13, named prefix_500_013.png with no suffix; the fixed Locale.UK keeps the digits the
        // same on every device locale.
        for (int row = yTileMin; row <= yTileMax; row++) {
            for (int cell = xTileMin; cell <= xTileMax; cell++) {
                int indexOffset = row * mapWidth + cell;

                String tileStr = String.format(Locale.UK, segmentNameFormat, mapConfigLocal, mapRef, indexOffset);
                tileList.add(tileStr);
            }
        }

        return tileList;

    }

    /**
     * Picks the density-specific block of map mapIndex from ConfigManager: highRes by default,
     * XhighRes for tier 3 and XXhighRes for tier 4. optJSONObject gives null for an absent key, so
     * a missing block reaches callers as null rather than as an exception.
     */
    public final JSONObject getMapConfig(int mapIndex) {
        JSONObject map = ConfigManager.getInstance().getMap(mapIndex);

        JSONObject mapConfig = map.optJSONObject("highRes");

        int resolution = AppUtils.getDensityTier(getResources(), map);

        // If for any reason we've got an odd screen size use high res
        if (resolution == 3) {
            mapConfig = map.optJSONObject("XhighRes");
        } else if (resolution == 4) {
            mapConfig = map.optJSONObject("XXhighRes");
        }

        return mapConfig;
    }

    /**
     * Asks whether to open the system location settings; the yes, no and cancel paths each clear
     * locationDialogShowing, and showing the dialog sets it, so a saved true means the dialog was
     * on screen.
     */
    public final void showLocationSettingsDialog() {

        // Without an activity there is no window for the dialog, so nothing is shown and the flag
        // keeps its value.
        if (getActivity() == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);
        builder.setTitle(getString(R.string.enable_location_title));
        builder.setMessage(getString(R.string.enable_location_message));

        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent enableIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(enableIntent);
                locationDialogShowing = false;
            }
        });

        builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                locationDialogShowing = false;
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locationDialogShowing = false;
            }
        });

        final AlertDialog alertDialog = builder.create();

        // Shown through runOnUiThread so it lands on the UI thread whatever thread calls this; the
        // flag is set only once the dialog is actually shown.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertDialog.show();
                locationDialogShowing = true;
            }
        });
    }

    /**
     * Builds a new location-services client and connects it, but only when the location permission
     * is held and an activity is attached. onConnected then calls requestCurrentLocation, and a
     * failed connection goes to onConnectionFailed.
     */
    public final void connectApiClient() {
        if (PlaceHelper.hasLocationPermission(getActivity())) {
            if (getActivity() != null) {
                googleApiClient = new GoogleApiClient.Builder(getActivity()).addApi(LocationServices.API).addConnectionCallbacks(this).addOnConnectionFailedListener(this).build();
                googleApiClient.connect();
            }
        }
    }

    /**
     * Vertical shift used when centring on a station: one third of the visible rectangle's height,
     * or 150 when the tile view has no visible rectangle. Example: a visible area from y 200 to a
     * bottom of 2000 gives 600.
     */
    public final int getStationYOffset() {
        Rectangle visibleRect = tileView.getVisibleRectangle();

        int centreOffset = 150;

        if (visibleRect != null) {
            Logger.error("MXMapFragment", "visible originY[" + visibleRect.position.y + "] bottom[" + visibleRect.getBottom() + "]");
            centreOffset = (visibleRect.getBottom() - visibleRect.position.y) / 3;
        }

        return centreOffset;
    }

    /**
     * After the padding changes, the tile view is given its own centre again so it re-applies that
     * centre with the new padding.
     */
    public final void setBottomPadding(int padPixels) {
        tabHolderView.setPadding(0, 0, 0, padPixels);
        tileView.setCentre(tileView.getCentre());
        tabHolderView.invalidate();
    }

    /**
     * Pinch zoom factor by density tier: 1.4 on tier 4, 1.8 on tier 3, 2.6 on all others.
     */
    public final void updatePinchZoom() {
        int resolutionFlag = AppUtils.getDensityTier(getResources(), null);

        if (resolutionFlag == 4) {
            tileView.setPinchZoom(1.4f);
        } else if (resolutionFlag == 3) {
            tileView.setPinchZoom(1.8f);
        } else {
            tileView.setPinchZoom(2.6f);
        }

        tileView.invalidate();
    }

    /**
     * With positive padPixels, the bottom is padded by padPixels / 1.2 only when the selected
     * overlay's max value is within 400 pixels of the zoom bounds' height, e.g. 600 becomes 500;
     * otherwise, and with 0, the padding is removed. Any exception, such as when there is no
     * selected station overlay, is caught and printed so it does not reach the caller.
     */
    public void recentreMap(final int padPixels) {
        try {
            Rectangle zr = tileView.getZoomBounds(tileView.getZoomLevel());

            if (padPixels > 0) {
                int bottomCornerY = 0;

                if (overlayView != null) {
                    bottomCornerY = overlayView.getSelectedStationOverlay().getSelected().max;
                }

                if (zr.size.height - bottomCornerY < 400) {
                    setBottomPadding((int) (padPixels / 1.2));
                } else {
                    setBottomPadding(0);
                }
            } else {
                setBottomPadding(0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overlays are paused before they are removed.
     */
    public void clearOverlays() {
        overlayView.pauseOverlays();
        overlayView.clearOverlays();
    }

    /**
     * Brings the map back from the station-info state: the selection is cleared first so the
     * overlay refresh below draws no marker, then the attached fragment is closed or replaced, the
     * toolbar is shown and the tabs restored.
     */
    public void restoreMapState() {
        selectedStationId = -1;


        applyTopInsets();

        clearOverlays();

        // Called here for its side effect, which redraws the overlay for the now-cleared
        // selection.
        getCurrentCentre();

        // Remove the station details fragment
        Fragment f = getHomeActivity().getAttachedFragment();
        // The station-info fragment closes with its own animation; any other fragment that is not
        // this map is replaced by the map.
        if (f instanceof StationInfoHoldFragment) {
            ((StationInfoHoldFragment) f).closeWithAnimation();
        } else if (!(f instanceof MXMapFragment)) {
            getHomeActivity().showFragment("MXMapFragment", null, null);
        }

        stationInfoShown = false;

        getHomeActivity().showToolbar();

        // With a single map the tab holder is padded down by the toolbar height, or by a fixed 150
        // on the non-standard device; with several maps the bottom padding is reset instead.
        if (!hasMultipleMaps) {
            if (isStandardDevice()) {
                tabHolderView.setPadding(0, toolbarHeight, 0, 0);
            } else {
                tabHolderView.setPadding(0, 150, 0, 0);
            }
        } else {
            recentreMap(0);
        }

        // Runs after stationInfoShown has been cleared, because animateTabs ignores restore
        // requests while it is true.
        animateTabs(true, true);
    }

    /**
     * Opens station info for stationId on the active map: the fragment gets station-id and
     * active-map arguments, tabs and content margin are hidden, the map centres on the station,
     * and a HideRouteTask for this fragment is posted 400 ms later.
     */
    public void showStationInfo(int stationId) {
        selectedStationId = stationId;

        Bundle args = new Bundle();
        args.putInt("station-id", stationId);
        args.putInt("active-map", activeMap);

        getHomeActivity().showFragment("StationInfoHoldFragment", args, null);

        // Set before the tab animation so animateTabs and the fling handler already see the panel
        // as open.
        stationInfoShown = true;

        Handler h = new Handler();
        h.postDelayed(new HideRouteTask(this), 400);

        Logger.debug("MXMapFragment", "hideTabs");
        animateTabs(false, true);
        animateContentMargin(false, 250, -1);

        Logger.debug("MapFragment", "Station clicked");
        IxteVoHelper.markStationInfoViewed(getHomeActivity());

        centreOnStation(stationId);

        Analytics.logFirebaseEvent("MapView_StationInfo");

        Logger.debug("MXMapFragment", "margin = " + ((RelativeLayout.LayoutParams) contentFrame.getLayoutParams()).topMargin);

    }

    /**
     * Clamps a new Point2 built from the end point to the tile view's limits and derives the
     * per-frame steps from it. Example: start (1000, 2000), clamped end (1310, 1705) and 30 steps
     * give stepX 310/30 = 10 and stepY -295/30 = -9, since integer division truncates toward zero.
     */
    public final void prepareCentreAnimation() {
        if (tileView != null && animationEndCentre != null && animationStartCentre != null) {
            Point2 target = new Point2(animationEndCentre);

            tileView.clampCentre(target);

            animationCurrentCentre = target;

            stepX = (target.x - animationStartCentre.x) / animationSteps;
            stepY = (target.y - animationStartCentre.y) / animationSteps;

        }
    }

    /**
     * postInvalidate rather than invalidate, so the redraw request is also valid from a thread
     * other than the UI thread.
     */
    public final void applyCentre(Point2 centre) {
        if (centre != null && tileView != null) {
            tileView.setCentre(centre);
            tileView.postInvalidate();
        }
    }

    /**
     * Centres the view on a station's density-scaled position pushed down by getStationYOffset,
     * which leaves the station a third of the visible height above the centre. When there is no
     * activity or the device is a tablet the move is animated frame by frame; otherwise the view
     * jumps straight there. Pinch zoom is reset first.
     */
    public final void centreOnStation(int stationId) {
        Point2 newCentre = null;
        if (tileView != null) {
            updatePinchZoom();

            DataManager activeMap = MapCache.getMap(this.activeMap);

            // These two lookups give the values this class uses as the station's map x and y; both
            // are then scaled to screen pixels for the density tier.
            int mapX = activeMap.getStationTimeZone(stationId);
            int mapY = activeMap.getStationRegion(stationId);

            int x = scaleForDensity(mapX) - 0;
            int y = scaleForDensity(mapY);

            int yShift = getStationYOffset();

            Logger.error("MXMapFragment", "Offset [" + yShift + "]");

            int centreY = y + (0 + yShift);

            Logger.error("MXMapFragment", "1: x[" + x + "] y[" + y + "] y+centre[" + centreY + "]");
            newCentre = new Point2(0 + x, centreY, tileView.getZoomLevel());
        }

        if (tileView != null && newCentre != null) {
            if (getActivity() == null || AppUtils.isTablet(getActivity())) {

                Point2 currentOrigin = tileView.getCentre();

                animationEndCentre = newCentre;

                double a = 0;
                double b = 0;

                if (currentOrigin.x > animationEndCentre.x) {
                    a = currentOrigin.x - animationEndCentre.x;
                } else {
                    a = animationEndCentre.x - currentOrigin.x;
                }

                if (currentOrigin.y > animationEndCentre.y) {
                    b = currentOrigin.y - animationEndCentre.y;
                } else {
                    b = animationEndCentre.y - currentOrigin.y;
                }

                // Straight-line distance divided by 80 gives the frame count, held between 5 and
                // 30. Example: dx 600 and dy 800 give 1000 / 80 = 12 frames; a 200-pixel move
                // gives 2, raised to 5; a 4000-pixel move gives 50, capped at 30.
                double c2 = (a * a) + (b * b);

                double distance = Math.sqrt(c2) / 80;

                int aSteps = (int) distance;

                if (aSteps < 1) {
                    aSteps = 1;
                }

                if (aSteps < 30 && aSteps > 5) {
                    animationSteps = aSteps;
                } else if (aSteps < 30) {
                    animationSteps = 5;
                } else {
                    animationSteps = 30;
                }

                // The start point is built from the current centre's fields, so later centre
                // changes made by the frames do not move it.
                animationStartCentre = new Point2(currentOrigin.x, currentOrigin.y, currentOrigin.z);

                prepareCentreAnimation();
                // Reset before posting, because the runnable counts frames from 0.
                animationStep = 0;
                handler.post(animationRunnable);
            } else if (tileView != null) {
                applyCentre(newCentre);
            }
        }
    }

    /** The station popup over the map is showing again. */
    public void onStationInfoResumed() {
        stationInfoShown = true;
    }

    /**
     * Switches the displayed map to mapIndex. When the reveal view is attached, a circular reveal
     * covers the map, setActiveMap runs as it starts, and applyMapSwitch runs as it ends with the
     * tile view hidden meanwhile; otherwise both run at once.
     */
    public final void switchMap(final int mapIndex) {

        final int previousMap = activeMap;

        // Centre before the switch, in the old map's coordinates; applyMapSwitch uses it to find
        // the matching place on the new map.
        final Point2 outgoingLoc = tileView.getCentre();

        // During onCreateView the root view is not attached yet, so the first switch takes the
        // immediate branch below, without animation.
        if (circularRevealView.isAttachedToWindow()) {
            circularRevealView.bringToFront();
            circularRevealView.setVisibility(View.GONE);

            if (getContext() != null) {

                // Map index 1 is covered with the night map base colour, every other index with
                // the normal background colour.
                if (mapIndex != 1) {
                    circularRevealView.setBackgroundColor(getContext().getColor(R.color.background_colour));
                } else {
                    circularRevealView.setBackgroundColor(getContext().getColor(R.color.night_map_base_colour));
                }
            }

            int maps = 1;

            // Number of configured maps, 1 when there is no list; it splits the width so each tab
            // index reveals from its own point.
            JSONArray gphmaps = ConfigManager.getInstance().maps;

            if (gphmaps != null) {
                maps = gphmaps.length();
            }
            int newCenterPosY = tabLayout.getHeight();

            // Reveal centre x at (mapIndex + 1) / (maps + 1) of the view's left + right span, with
            // y at the tab bar's height. Example: left 0, right 1080, three maps and index 1 give
            // 1080 * 2 / 4 = 540.
            int leftFingerX = ((circularRevealView.getRight() + circularRevealView.getLeft()) * (mapIndex + 1)) / (maps + 1);

            // Final radius is 1.2 times the larger side of the reveal view.
            final int finalRadius = (int) Math.max(circularRevealView.getWidth() * 1.2, circularRevealView.getHeight() * 1.2);

            final Animator circularReveal = ViewAnimationUtils.createCircularReveal(circularRevealView, leftFingerX, newCenterPosY, 0, finalRadius);

            circularReveal.addListener(new Animator.AnimatorListener() {

                public boolean uninitialised;

                @Override
                public void onAnimationStart(Animator animation) {
                    // The new map is set up as the reveal starts, under the covering view; its
                    // result, whether the map was being centred for the first time, is kept for
                    // onAnimationEnd.
                    uninitialised = setActiveMap(mapIndex);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The tile view is hidden while its centre is moved, then the cover goes away
                    // and the tiles are shown again.
                    tileView.setVisibility(View.GONE);
                    applyMapSwitch(uninitialised, outgoingLoc, previousMap, mapIndex);
                    circularRevealView.setVisibility(View.GONE);
                    tileView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            // The covering view shows only when the gesture detector took the last touch; after a
            // scroll passed to the tile view it stays gone.
            if (gestureHandled) {
                circularRevealView.setVisibility(View.VISIBLE);
            } else {
                circularRevealView.setVisibility(View.GONE);
            }

            circularReveal.start();
        } else {
            // setActiveMap has to run first, as its result tells applyMapSwitch whether to
            // recentre.
            applyMapSwitch(setActiveMap(mapIndex), outgoingLoc, previousMap, mapIndex);
            circularRevealView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Makes mapIndex the active map and loads its density config into the tile view. Returns true
     * only when the tile view had no centre yet, (0, 0), in which case it is placed at the
     * config's centerPoint defaults or at the map's middle at zoom 1. Example: a 4000x3000 map
     * without centerPoint starts at (2000, 1500, 1).
     */
    public final boolean setActiveMap(int mapIndex) {
        boolean isUnset = false;

        JSONObject map = getMapConfig(mapIndex);

        activeMap = mapIndex;

        tileView.setup(this, map);

        // On the first call from onCreateView gestureListener is still null; onCreateView attaches
        // the real listener afterwards.
        tileView.setOnTouchListener(gestureListener);

        Point2 origin = tileView.getCentre();

        if (origin.x == 0 && origin.y == 0) {
            if (map.has("centerPoint")) {
                JSONObject point = map.optJSONObject("centerPoint");

                origin = new Point2(point.optInt("defaultXPos"), point.optInt("defaultYPos"), 1);
                tileView.setCentre(origin);
            } else {
                origin = new Point2(map.optInt("mapWidth") / 2, map.optInt("mapHeight") / 2, 1);
                tileView.setCentre(origin);
            }
            isUnset = true;
        }


        // Starts a timed analytics event: index 0 as the standard map, every other index as
        // secondary.
        if (activeMap == 0) {
            Analytics.logFlurryTimedEvent("Map Standard", true);
        } else {
            Analytics.logFlurryTimedEvent("Map Secondary", true);
        }

        // count how often each map is opened
        if (getActivity() != null) {
            // Per-map open counter in the private map_prefs file under key map_<index>; apply
            // writes it in the background.
            SharedPreferences sp = getActivity().getSharedPreferences("map_prefs", Context.MODE_PRIVATE);
            int mapCount = sp.getInt("map_" + activeMap, 0);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("map_" + activeMap, mapCount + 1);
            editor.apply();
        }

        return isUnset;
    }


    /**
     * Finishes a map switch. Unless the new map was just initialised, the station nearest the old
     * centre is looked up by the same id on the new map; if found the view centres on its map
     * position, otherwise the old centre is scaled by the ratio of the two maps' sizes. The
     * selection is always cleared and the overlay and options menu refreshed.
     */
    public final void applyMapSwitch(boolean uninitialised, Point2 outgoingLoc, int oldMapIndex, int newMapIndex) {

        selectedStationId = -1;

        if (!uninitialised) {
            // allowErrors true accepts any distance, so only a closed station (-2) or no station
            // at all (-1) skips recentring.
            int station = findNearestStation(outgoingLoc.x, outgoingLoc.y, true, oldMapIndex);

            if (station != -1 && station != -2) {
                DataManager activeMap = MapCache.getMap(newMapIndex);

                StationInfo stationInfo = activeMap.getStationAt(station);

                if (walkingRouteEnabled) {
                    setOverlayTransparent();
                }

                if (stationInfo != null) {
                    Point2 point = new Point2(stationInfo.mapX, stationInfo.mapY, 1);

                    applyCentre(point);
                } else {
                    JSONObject outgoingConfig = getMapConfig(oldMapIndex);
                    JSONObject incomingConfig = getMapConfig(newMapIndex);

                    double outgoingMapWidth = outgoingConfig.optInt("mapWidth");
                    double outgoingMapHeight = outgoingConfig.optInt("mapHeight");

                    double incomingMapWidth = incomingConfig.optInt("mapWidth");
                    double incomingMapHeight = incomingConfig.optInt("mapHeight");

                    // Scaling happens only when both maps have positive sizes, which avoids
                    // dividing by zero. Example: old 4000x3000, new 2000x1500 and centre (1000,
                    // 900) give (500, 450); a result past the new map's edge leaves the old centre
                    // unchanged.
                    if (incomingMapWidth > 0 && outgoingMapWidth > 0) {
                        if (incomingMapHeight > 0 && outgoingMapHeight > 0) {

                            double xScale = (incomingMapWidth / outgoingMapWidth);
                            double yScale = (incomingMapHeight / outgoingMapHeight);

                            int x = (int) (outgoingLoc.x * xScale);
                            int y = (int) (outgoingLoc.y * yScale);

                            if (x <= incomingMapWidth && y <= incomingMapHeight) {
                                outgoingLoc = new Point2(x, y, 1);
                            }

                        }
                    }

                    applyCentre(outgoingLoc);
                }

            }
        }

        // With selectedStationId now -1, this only restarts the overlays with no station marked.
        if (overlayView != null) {
            if (tileView != null) {
                overlayView.pauseOverlays();
                showSelectedStationOverlay(selectedStationId);
            }
        }

        if (getHomeActivity() != null) {
            getHomeActivity().invalidateOptionsMenu();
        }
    }

    /**
     * Stops overlay drawing, replaces the selected-station overlay when stationId is not -1 and
     * its position differs from the current one, then starts drawing again; with -1 the existing
     * overlays are only stopped and restarted.
     */
    public final void showSelectedStationOverlay(int stationId) {

        Logger.debug("MXMapFragment", "addSelectedStationOverlay [" + stationId + "]");
        overlayView.stop();

        DataManager activeMap = MapCache.getMap(this.activeMap);

        if (stationId != -1) {
            StationOverlay selectedStationOverlay = new StationOverlay();

            selectedStationOverlay.attach(overlayView);

            int mapX = activeMap.getStationTimeZone(stationId);
            int mapY = activeMap.getStationRegion(stationId);

            int x = scaleForDensity(mapX);
            int y = scaleForDensity(mapY);

            if (tileView != null) {
                int centreOffset = getStationYOffset();

                tileView.getZoomLevel();

                // Position in density-scaled pixels; the offset terms cancel out, so the marker
                // sits on the station itself and not on the shifted view centre.
                selectedStationOverlay.select(0, x + 0 - 0, y + centreOffset - centreOffset);

                // Equal min and max values to the current selection mean the same spot, so the
                // overlays are kept instead of being cleared and rebuilt.
                boolean overlayChanged = true;

                StationOverlay currentOverlay = overlayView.getSelectedStationOverlay();

                if (currentOverlay != null) {

                    Insets existing = currentOverlay.getSelected();

                    Insets requested = selectedStationOverlay.getSelected();

                    if (existing != null) {
                        if (existing.min == requested.min && existing.max == requested.max) {
                            overlayChanged = false;
                        }
                    }
                }

                if (overlayChanged) {
                    overlayView.clearOverlays();
                    overlayView.addOverlay(selectedStationOverlay);
                    Logger.debug("MXMapFragment", "addSelectedStationOverlay [" + stationId + "] show");
                }

            }
        }

        // A station selected while station info is open turns the walking route off and refreshes
        // the menu so its icon follows.
        if (walkingRouteEnabled && stationInfoShown) {
            walkingRouteEnabled = false;
            if (getActivity() != null) {
                getActivity().invalidateOptionsMenu();
            }
        }

        // Restarted in every case, matching the stop at the top.
        overlayView.start();
    }

    /**
     * Apply the toolbar height to the content margin and the tab padding
     */
    public final void applyTopInsets() {

        // The content's top margin is the toolbar height, or tab height plus toolbar height when
        // the tabs are shorter than the toolbar: toolbar 168 and tabs 144 give 312, and tabs of
        // height 0 give 168 + 0. The margin is set only while no station info is shown, on
        // standard devices.
        int resetValue = 0;

        if (contentFrame != null) {
            int margin = toolbarHeight;

            if (tabLayout != null && tabLayout.getHeight() < toolbarHeight) {
                margin = tabLayout.getHeight() + toolbarHeight;
            }

            if (!stationInfoShown && isStandardDevice()) {
                RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) contentFrame.getLayoutParams();
                contentParams.setMargins(0, margin, 0, 0);
                contentFrame.setLayoutParams(contentParams);
            }

            // Content padding is reset to 0 on every call.
            contentFrame.setPadding(0, resetValue, 0, 0);
        }

        if (tabLayout != null) {
            setElevationDp(0);

            // The tabs sit below the toolbar through top padding; their 4 dp elevation is
            // reapplied while the fragment's own elevation goes to 0.
            tabLayout.setPadding(0, toolbarHeight, 0, 0);

            tabLayout.setElevation(AppUtils.dpToPx(4.0F));
        }

    }

    /**
     * Animates the content frame's top margin from its current value to newHeight over duration
     * ms; RouteMarginAnimatorListener receives each value. newHeight -1 means it is worked out
     * here: the tab height when restoring, otherwise 0 if the tabs are gone or the toolbar height
     * if not.
     */
    public final void animateContentMargin(boolean restore, int duration, int newHeight) {
        if (!isStandardDevice()) {
            return;
        }

        if (newHeight == -1) {
            if (tabLayout != null) {

                newHeight = tabLayout.getHeight();

                if (!restore) {
                    if (tabLayout.getVisibility() == View.GONE) {
                        newHeight = 0;
                    } else {
                        newHeight = toolbarHeight;
                    }
                }
            }
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentFrame.getLayoutParams();

        // Cancelling first keeps two animators from fighting over the same margin when hide and
        // restore follow each other quickly.
        if (centreAnimator != null && (centreAnimator.isStarted() || centreAnimator.isRunning())) {
            centreAnimator.cancel();
        }

        centreAnimator = ValueAnimator.ofInt(params.topMargin, newHeight);

        RouteMarginAnimatorListener animatorListener = new RouteMarginAnimatorListener(this);

        centreAnimator.addUpdateListener(animatorListener);

        // Restoring decelerates into place with factor 2; hiding accelerates away.
        if (restore) {
            centreAnimator.setInterpolator(new DecelerateInterpolator(2));
        } else {
            centreAnimator.setInterpolator(new AccelerateInterpolator());
        }

        centreAnimator.setDuration(duration);

        centreAnimator.start();

        Logger.debug("MXMapFragment", "animate content margin [" + params.topMargin + "] to [" + newHeight + "]");
    }

    /**
     * Shows (restore) or hides the map tabs. It does nothing with a single map or no tab layout,
     * hides the tabs in landscape, and ignores a restore while station info is shown. doReset
     * decides whether the tab layout is left visible or gone before any slide.
     */
    public void animateTabs(boolean restore, boolean doReset) {

        Logger.debug("MXMapFragment", "animateTabs " + restore);

        if (!hasMultipleMaps || tabLayout == null) {
            return;
        }

        HomeActivity homeActivity = getHomeActivity();

        if (homeActivity != null && !homeActivity.isPortrait()) {
            tabLayout.setVisibility(View.GONE);
            animateContentMargin(false, 250, -1);
            return;
        }

        if (stationInfoShown && restore) {
            return;
        }

        if (doReset) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        Logger.debug("MXMapFragment", "tabBarLayoutHeight = " + tabLayout.getHeight());

        if (getActivity() == null) {
            return;
        }

        if (AppUtils.isTablet(getActivity())) {

            // Built once; its transformation passes each interpolated fraction to applyTabSlide.
            if (tabSlideAnimation == null) {
                tabSlideAnimation = new Animation() {
                    @Override
                    public void applyTransformation(float interpolatedTime, Transformation t) {
                        applyTabSlide(interpolatedTime);
                    }
                };
            }

            // A hide asked for while a slide is still running finishes at once (duration 0)
            // instead of restarting over 250 ms.
            if (tabSlideAnimation.hasStarted() && !tabSlideAnimation.hasEnded() && !restore) {
                tabSlideAnimation.setDuration(0);
            } else {
                // Restore is slower: 750 ms with the power-ease interpolator, and the margin
                // animation below takes 1500 ms.
                tabSlideAnimation.setDuration(restore ? 750 : 250);
            }

            if (restore) {
                tabSlideAnimation.setInterpolator(new PowerEaseInterpolator(2));
            } else {
                tabSlideAnimation.setInterpolator(new AccelerateInterpolator());
            }

            tabLayout.startAnimation(tabSlideAnimation);

            animateContentMargin(restore, restore ? 1500 : 250, -1);
        } else {
            // Phones skip the animation and apply the end position straight away, a top margin of
            // minus the tab height.
            applyTabSlide(1);
        }
    }

    /**
     * Moves the tabs up by interpolatedTime of their height through a negative top margin: 0 shows
     * them fully, 1 puts them fully above. Example: 144-pixel tabs at 0.5 get a margin of -72.
     */
    public final void applyTabSlide(float interpolatedTime) {

        if (tabLayout != null && tabLayout.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();

            params.topMargin = - (int) (tabLayout.getHeight() * interpolatedTime);
            tabLayout.setLayoutParams(params);
        }
    }


    /**
     * For input t from 0 to 1, |t - 1| is 1 - t, so the result is 1 - t^2 for power 1 and 1 - t^(2
     * * power) otherwise: it runs from 1 down to 0, slowly at first and fast at the end. Example
     * with power 2: t 0.5 gives 1 - 0.0625 = 0.9375. Fed into applyTabSlide, this makes the same
     * transformation slide the tabs from hidden back to shown.
     */
    public class PowerEaseInterpolator implements Interpolator {

        public float power = 1;

        public PowerEaseInterpolator(float powerIn) {
            power = powerIn;
        }

        @Override
        public float getInterpolation(float paramFloat) {
            float result = Math.abs(paramFloat - 1.0F);

            if (power == 1f) {
                result = 1.0F - (1.0F - result) * (1.0F - result);
            } else {
                result = (float) (1.0D - Math.pow(1.0F - result, power * 2.0F));
            }

            return result;
        }
    }

    /**
     * The gesture detector sees each touch first; touches it does not consume go to the tile view
     * for panning and zooming, and horizontal flings switch to the neighbouring map.
     */
    public class MapGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

        public final GestureDetector detector;

        public MapGestureListener(Context ctx) {
            detector = new GestureDetector(ctx, this);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            return super.onSingleTapConfirmed(event);
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            try {
                // Only clearly horizontal, long and fast flings count: more horizontal than
                // vertical speed, over 300 pixels of travel and over 12500 pixels per second, and
                // none while station info is shown. A leftward fling moves to the next index (0 to
                // 1, 1 to 2), a rightward one to the previous; the tab is selected before the
                // switch.
                if (Math.abs(velocityX) > Math.abs(velocityY)) {
                    if (!stationInfoShown) {
                        if (e1.getX() - e2.getX() > 300 && Math.abs(velocityX) > 12500) {
                            if (activeMap == 0) {
                                tabLayout.getTabAt(1).select();
                                switchMap(1);
                            } else if (activeMap == 1) {
                                tabLayout.getTabAt(2).select();
                                switchMap(2);
                            }
                        } else if (e2.getX() - e1.getX() > 300 && Math.abs(velocityX) > 12500) {
                            if (activeMap == 2) {
                                tabLayout.getTabAt(1).select();
                                switchMap(1);
                            } else if (activeMap == 1) {
                                tabLayout.getTabAt(0).select();
                                switchMap(0);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A tab missing at that index, or a null start event, throws in the block above;
                // it is caught and printed and the default fling handling still runs.
                e.printStackTrace();
            }
            return super.onFling(e1, e2, velocityX, velocityY);
        }

        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // gestureHandled records which path took this event, for switchMap's reveal view.
            if (!detector.onTouchEvent(event)) {
                // manage scrolling
                gestureHandled = false;
                return tileView.onTouch(view, event);
            } else {
                gestureHandled = true;
                return true;
            }
        }
    }

    /**
     * Style the map tab
     */
    public final void styleTab(TabLayout.Tab tab, boolean selected) {
        // Sets icon and label from the tab's Integer tag: 0, 1 and 2 get their own strings and
        // tinted selected or deselected icons, any other tag keeps the first label and no icon.
        // The custom view is inflated on the first call and reused afterwards, so restyling a tab
        // does not add another view.
        int textId = R.string.map_tab_1;

        Drawable icon = null;
        if ((Integer) tab.getTag() == 0) {
            if (selected) {
                icon = AppUtils.loadTintedDrawable(R.drawable.day_selected, R.color.route_result_selected);
            } else {
                icon = AppUtils.loadTintedDrawable(R.drawable.day_deselected, R.color.route_result_unselected);
            }
        } else if ((Integer) tab.getTag() == 1) {
            textId = R.string.map_tab_2;
            if (selected) {
                icon = AppUtils.loadTintedDrawable(R.drawable.night_selected, R.color.route_result_selected);
            } else {
                icon = AppUtils.loadTintedDrawable(R.drawable.night_deselected, R.color.route_result_unselected);
            }
        } else if ((Integer) tab.getTag() == 2) {
            textId = R.string.map_tab_3;
            if (selected) {
                icon = AppUtils.loadTintedDrawable(R.drawable.rail_selected, R.color.route_result_selected);
            } else {
                icon = AppUtils.loadTintedDrawable(R.drawable.rail_deselected, R.color.route_result_unselected);
            }
        }

        LinearLayout tabView;

        if (tab.getCustomView() == null) {
            tabView = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.map_tab_layout, null);
        } else {
            tabView = (LinearLayout) tab.getCustomView();
        }


        ImageView imageView = (ImageView) tabView.findViewById(R.id.tab_image);
        TextView textView = (TextView) tabView.findViewById(R.id.tab_text);

        // At a system font scale of 1.3 or more the label is set to 10 sp; a missing font-scale
        // setting is only logged.
        try {
            if (getActivity() != null && android.provider.Settings.System.getFloat(getActivity().getContentResolver(), Settings.System.FONT_SCALE) >= 1.3f) {
                textView.setTextSize(10);
            }
        } catch (Settings.SettingNotFoundException e) {
            Logger.error(MXMapFragment.class.getSimpleName(), "Error: " + e);
            Logger.debug("MXMapFragment", "Error with font scale ");
        }

        imageView.setImageDrawable(icon);
        textView.setText(textId);

        if (tab.getCustomView() == null) {
            tab.setCustomView(tabView);
        }
    }

    @Override
    public Size getTileSize(TileView tileView) {
        // Tile size from the active map's density config; on any failure, such as a missing key, a
        // default Size is returned.
        try {

            JSONObject config = getMapConfig(activeMap);

            int w = config.getInt("tileWidth");
            int h = config.getInt("tileHeight");

            return new Size(w, h);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return new Size();
    }

    @Override
    public Rectangle getBoundsForZoom(TileView tileView, int zoomLevel) {
        // Map bounds at zoom z are the full size divided by 2^(z-1): a 4000x3000 map is 4000x3000
        // at zoom 1 and 1000x750 at zoom 3. For z of 0 or below the power is under 1 and casts to
        // 0, so the divisor is forced to 1; a failure gives an empty rectangle.
        try {
            JSONObject config = getMapConfig(activeMap);

            int zoomFactor = (int) Math.pow(2, zoomLevel - 1);

            if (zoomFactor <= 0) {
                zoomFactor = 1;
            }

            int mapWidth = config.getInt("mapWidth") / zoomFactor;
            int mapHeight = config.getInt("mapHeight") / zoomFactor;

            Rectangle b = new Rectangle(0, 0, mapWidth, mapHeight);

            return b;

        } catch (Exception e) {
            e.printStackTrace();
        }

        Rectangle b = new Rectangle(0, 0, 0, 0);
        return b;
    }

    @Override
    public boolean canZoomOut(TileView tileView, int zoomLevel) {
        // Higher zoom numbers show a smaller map, so zooming out raises z; it is allowed only
        // while z is below 1.
        return zoomLevel < 1;
    }

    @Override
    public Point2 zoomOut(TileView tileView, Point2 centre) {
        Point2 newPoint = new Point2();

        newPoint.copyFrom(centre);

        // Zooming out halves the centre to match the half-size map one level up, e.g. (1600, 1200)
        // at z 0 becomes (800, 600) at z 1.
        if (canZoomOut(tileView, newPoint.z)) {
            newPoint.z++;

            newPoint.x = centre.x / 2;
            newPoint.y = centre.y / 2;
        }

        return newPoint;
    }

    @Override
    public boolean canZoomIn(TileView tileView, int zoomLevel) {
        // Zooming in lowers z and is allowed only above level 1, the full-size map.
        return zoomLevel > 1;
    }

    @Override
    public Point2 zoomIn(TileView tileView, Point2 centre) {
        Point2 newPoint = new Point2();

        newPoint.copyFrom(centre);

        // Coordinates double for the next larger level: (800, 600) at z 2 becomes (1600, 1200) at
        // z 1.
        if (canZoomIn(tileView, newPoint.z)) {
            newPoint.z--;

            newPoint.x = centre.x * 2;
            newPoint.y = centre.y * 2;
        }

        return newPoint;
    }

    @Override
    public ArrayList<String> getVisibleTileNames(TileView tileView, Rectangle visibleRect, int zoomLevel, Point2 origin, Size gridSize) {

        try {

            // Null on any failure, e.g. a config without tileWidth; the tile view then gets no
            // list.
            ArrayList<String> tiles = buildTileNames(getMapConfig(activeMap), visibleRect, origin, gridSize, zoomLevel);

            return tiles;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void onTap(TileView tileView, int x, int y, int zoomLevel) {

        // x and y are the screen coordinate, so we need to translate to map coordinates
        int zoomFactor = (int) Math.pow(2, zoomLevel - 1);

        // Density scaling is undone, then the value is multiplied by 2^(z-1) to reach full-size
        // map coordinates. Example: on tier 3, a tap at x 300 at zoom 2 gives 300 / 3 * 2 = 200,
        // times 2 = 400.
        int unscaledX = unscaleForDensity(x) * zoomFactor;
        int unscaledY = unscaleForDensity(y) * zoomFactor;

        // allowErrors false: taps more than 40 map pixels from every station give -1.
        int station = findNearestStation(unscaledX, unscaledY, false, activeMap);

        DataManager activeMap = MapCache.getMap(this.activeMap);

        // Only portrait taps select a station; in landscape every tap is handled like a miss.
        if (station > -1 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

            try {
                StationInfo stationInfo = activeMap.stations.get(station);

                // Stations with info open the info panel; stations with isMyTrainsStation set
                // instead close any open panel and offer a snackbar whose action goes to
                // StationLaunchClickListener.
                if (stationInfo.hasStationInfo) {

                    showStationInfo(station);
                } else if (stationInfo.isMyTrainsStation) {
                    if (stationInfoShown) {
                        restoreMapState();
                    }

                    selectedStationId = station;

                    Snackbar opener = Snackbar.make(snackBarLayout, R.string.open_in_mytrains, Snackbar.LENGTH_LONG);

                    StationLaunchClickListener l = new StationLaunchClickListener(MXMapFragment.this, stationInfo, station);
                    opener.setAction(android.R.string.yes, l);

                    opener.show();

                }

                // Runs for every station found, including one with neither flag, so the tapped
                // station is always marked.
                showSelectedStationOverlay(station);

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A miss clears the selection and closes open station info; -2 means the nearest
            // station is closed and gets its own message.
            selectedStationId = -1;

            if (stationInfoShown) {
                restoreMapState();
            }

            if (station == -2) {
                Snackbar.make(snackBarLayout, R.string.station_closed, Snackbar.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Refreshes the selected-station overlay for selectedStationId when both views exist, then
     * returns null; every caller in this class uses it only for that refresh.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    @Override
    public Point2 getCurrentCentre() {

        if (overlayView != null) {
            if (tileView != null) {
                overlayView.pauseOverlays();
                showSelectedStationOverlay(selectedStationId);
            }
        }

        Point2 centre = null;

        return centre;
    }

    @Override
    public void onDragStart() {
        // Dragging the map hides the tabs unless station info is open.
        if (!stationInfoShown) {
            animateTabs(false, true);
        }
    }

    @Override
    public void onLongPress() {
        // A long press brings back toolbar and tabs, again only when no station info is open.
        if (!stationInfoShown) {
            getHomeActivity().showToolbar();
            animateTabs(true, true);
        }
    }

    /**
     * Gives the overlay view a see-through white background; used under the walking route.
     */
    public final void setOverlayTransparent() {
        if (overlayView != null) {
            if (getActivity() != null) {
                overlayView.setBackgroundColor(getActivity().getColor(R.color.transparent_white));
            }
        }
    }

    @Override
    public void showMapFragment() {
        // empty method to interface only
    }

    /** Redraws the map with its selected-station overlay when the map is shown again. */
    public void refreshMap() {
        getCurrentCentre();
        if (tileView != null) {
            tileView.invalidate();
        }
    }

    /**
     * Handles the search started from the menu under request code 3463. A station result forces
     * portrait, selects and centres on the station, and opens station info when the map marks that
     * station; a USER_LOGIN result opens login. Other codes, and any result other than RESULT_OK,
     * are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK) {
            SearchableLocation result = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");

            if (requestCode == 3463) {
                SearchableLocation.Type resultType = (SearchableLocation.Type) data.getParcelableExtra("SEARCH_RESULT_TYPE");

                if (resultType == SearchableLocation.Type.STATION) {

                    // Station ids come back as a short and widen to int from here on.
                    short id = ((StationSearchResult) result).getId();

                    Logger.debug("MXMapFragment", "Location Selected");

                    // Station selection and info only work in portrait (see onTap), so the
                    // orientation is forced first.
                    if (!getHomeActivity().isPortrait()) {
                        getHomeActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }

                    selectedStationId = id;

                    centreOnStation(id);

                    DataManager activeMap = MapCache.getMap(this.activeMap);

                    if (activeMap.isStationMarked(id)) {
                        Bundle args = new Bundle();
                        args.putInt("station-id", id);
                        args.putInt("active-map", this.activeMap);

                        getHomeActivity().showFragment("StationInfoHoldFragment", args, null);
                        stationInfoShown = true;
                        // doReset false leaves the tab layout gone while station info is open.
                        animateTabs(false, false);
                    }


                    // A home or work tag logs which favourite place was picked from search; any
                    // other tag, or none, logs nothing.
                    String location = data.getStringExtra("SEARCH_LOCATION_TAG");

                    Bundle params = new Bundle();
                    params.putString("source", "search");

                    if (location != null) {

                        if (location.equals("home")) {
                            params.putString("place", "home");
                            Analytics.logFirebaseEventIfEnabled("Favourite_place_selected", params);
                        } else if (location.equals("work")) {
                            params.putString("place", "work");
                            Analytics.logFirebaseEventIfEnabled("Favourite_place_selected", params);
                        }
                    }

                }

                if (resultType == SearchableLocation.Type.USER_LOGIN) {
                    if (getHomeActivity() != null) {
                        getHomeActivity().openLogin();

                        getHomeActivity().showToolbar();

                        Bundle bun = new Bundle();

                        bun.putString("source", "search");

                        Analytics.logFirebaseEventIfEnabled("Favourite_place_upsell_selected", bun);

                    }
                }
            }
        }
    }

    /**
     * On a configuration change the menu is rebuilt, since search shows only in portrait; with
     * several maps the tabs are hidden in landscape and shown in portrait with the content margin
     * animated to match, and bottom padding is cleared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        HomeActivity homeActivity = getHomeActivity();

        if (hasMultipleMaps) {
            if (homeActivity != null && !homeActivity.isPortrait()) {
                tabLayout.setVisibility(View.GONE);
                animateContentMargin(false, 250, -1);
            } else {
                tabLayout.setVisibility(View.VISIBLE);
                animateContentMargin(true, 250, -1);
            }
        }

        recentreMap(0);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        isStandardDevice();

        if (savedInstanceState != null) {
            // Restores whether the location dialog was up, so onResume can show it again.
            locationDialogShowing = savedInstanceState.getBoolean("enable_location_displayed");
        }

        if (getHomeActivity() != null) {
            // Every toolbar inset or height change re-runs applyTopInsets; a new height is stored
            // first because applyTopInsets reads toolbarHeight.
            getHomeActivity().toolbarHeightListeners.add(new HomeActivity.ToolbarHeightListener() {
                @Override
                public void onInsetChanged(int offset) {
                    applyTopInsets();
                }

                @Override
                public void onToolbarHeightChanged(int height) {
                    toolbarHeight = height;
                    applyTopInsets();
                }
            });
            // Called after registering, so the listener just added is already in the list the
            // activity dispatches to.
            getHomeActivity().dispatchToolbarHeight();
        }


        OnboardingManager.getInstance();
        if (OnboardingManager.shouldShowOnboarding(getActivity())) {
            getActivity();

        }
    }

    /**
     * Fine location only, and false when detached; requestCurrentLocation's inner check also
     * accepts coarse location.
     */
    public final boolean hasLocationPermission() {
        return getActivity() != null && ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED;

    }

    /**
     * Skipped while onboarding runs. Each call that finds the permission missing uses one of three
     * attempts: if the system wants a rationale a snackbar explains and offers to ask, otherwise
     * the system dialog is requested with code 8, whose answer reaches onRequestPermissionsResult.
     */
    public final void requestLocationPermission() {

        if (OnboardingManager.onboardingInProgress) {
            return;
        }

        if (!hasLocationPermission()) {
            // ask at most three times
            if (++permissionRetries <= 3) {

                if (getActivity() != null) {

                    if (getActivity().shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                        // Duration 0 is Snackbar.LENGTH_LONG.
                        showLocationPermissionSnackbar(0);

                    } else {
                        // We have no permission so we request it
                        ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 8);
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        isStandardDevice();

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.map_title));
        }

        // The tile, overlay and reveal views must be found before switchMap, which uses all three.
        rootView = inflater.inflate(R.layout.mxmap_activity_layout, container, false);

        contentFrame = (RelativeLayout) rootView.findViewById(R.id.content_frame);

        tileView = (TileView) rootView.findViewById(R.id.mapview);
        overlayView = (MapOverlayView) rootView.findViewById(R.id.overlay_view);
        tileView.setOverlay(overlayView);

        circularRevealView = rootView.findViewById(R.id.circular_reveal_view);

        // The root view is not attached yet, so this takes switchMap's immediate branch, which
        // sets up the tile view and its first centre.
        switchMap(activeMap);
        getHomeActivity().drawerMenu.setSelectedMenuItem(R.id.drawer_map);

        // hide the bottom map layout

        View routeLayout = rootView.findViewById(R.id.map_route_bottom_layout);
        routeLayout.setVisibility(View.GONE);

        snackBarLayout = rootView.findViewById(R.id.snack_bar_layout);

        tabHolderView = rootView.findViewById(R.id.mapViewHolder);

        // A snackbar warns whenever the URL environment is not value 3; ordinals 0, 1 and 2 are
        // shown as Dev, Stg and Prd, anything else as Unknown.
        if (!app.support.UnboxedEnum.same(MpsUrlBuilder.environment, 3)) {
            int environmentIndex = app.support.UnboxedEnum.ordinal(MpsUrlBuilder.environment);
            String environmentName = environmentIndex != 0 ? environmentIndex != 1 ? environmentIndex != 2 ? "Unknown" : "Prd" : "Stg" : "Dev";
            Snackbar.make(snackBarLayout, "Non production URL! (" + environmentName + ")", Snackbar.LENGTH_LONG).show();
        }

        tabLayout = (TabLayout) rootView.findViewById(R.id.tab_layout);

        if (getActivity() != null) {
            if (getContext() != null) {
                tabLayout.setBackgroundColor(getContext().getColor(R.color.primary_colour));
                tabLayout.setTabTextColors(getContext().getColor(R.color.route_result_unselected), getContext().getColor(R.color.route_result_selected));
            }
        }

        ConfigManager config = ConfigManager.getInstance();
        JSONArray maps = config.maps;

        // More than one configured map turns on tabs, fling switching and the tab animations.
        if (maps.length() > 1) {
            hasMultipleMaps = true;
        }

        if (hasMultipleMaps) {
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        // One tab per configured map, tagged with its index for styleTab and styled as selected
        // for the active map.
        for (int index = 0; index < maps.length(); index++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setTag(index);

            styleTab(tab, index == activeMap);

            tabLayout.addTab(tab);
        }

        // The listener is added after the tabs, so TabLayout's automatic selection of the first
        // added tab does not reach it; the explicit select below does.
        tabLayout.addOnTabSelectedListener(new MapTabSelectedListener(this));


        TabLayout.Tab tab = tabLayout.getTabAt(activeMap);

        if (tab != null) {
            tab.select();
        }

        // Lets the tabs start hidden, with the content margin animated to match.
        if (tabsHiddenOnCreate) {
            tabLayout.setVisibility(View.GONE);
            animateContentMargin(false, 250, -1);
        }

        applyTopInsets();

        // Created last; on first creation the switchMap call above ran setActiveMap while this was
        // still null, so the tile view gets its real touch listener here.
        gestureListener = new MapGestureListener(getContext());
        tileView.setOnTouchListener(gestureListener);

        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Search is offered only in portrait, in line with the portrait-only station selection.
        MenuItem mapSearchBtn = menu.findItem(R.id.menu_search);
        if (mapSearchBtn != null) {
            mapSearchBtn.setIcon(AppUtils.loadDrawable(R.drawable.ic_action_search));

            HomeActivity homeActivity = getHomeActivity();

            if (homeActivity != null && homeActivity.isPortrait()) {
                mapSearchBtn.setVisible(true);
            } else {
                mapSearchBtn.setVisible(false);
            }
        }

        MenuItem switchMap = menu.findItem(R.id.menu_switch_map);

        JSONArray maps = ConfigManager.getInstance().maps;

        if (maps == null || (maps.length() == 1 && switchMap != null)) {
            switchMap.setVisible(false);
        } else if (switchMap != null) {
            switchMap.setVisible(false);
        }

        if (switchMap != null) {

            // Switch-map icon by active map: the plain icon on map 0, the tube variant on map 1.
            if (activeMap == 0) {
                switchMap.setIcon(R.drawable.ic_switch_map);
            } else if (activeMap == 1) {
                switchMap.setIcon(R.drawable.ic_switch_map_tube);
            }
        }

        MenuItem nearestBtn = menu.findItem(R.id.menu_nearest);

        if (nearestBtn != null) {
            nearestBtn.setIcon(AppUtils.loadDrawable(R.drawable.ic_geolocate));

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared before inflating so repeated calls do not duplicate items; the walking-route
        // icon then follows the static flag.
        menu.clear();

        inflater.inflate(R.menu.main, menu);

        super.onCreateOptionsMenu(menu, inflater);
        Logger.debug("MapFragment", "onCreateOptionsMenu()");

        MenuItem walkingRouteTB = menu.findItem(R.id.menu_walking);

        if (walkingRouteEnabled) {
            walkingRouteTB.setIcon(AppUtils.loadDrawable(R.drawable.ic_walking_route_on));
        } else {
            walkingRouteTB.setIcon(AppUtils.loadDrawable(R.drawable.ic_walking_route_off));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The base handler always runs first; this returns true for the four items handled here
        // and the base result for any other item.
        boolean baseHandled = super.onOptionsItemSelected(item);

        // handle actions taken by the menu bar buttons here
        if (item.getItemId() == R.id.menu_search) {
            Analytics.logFlurryEvent("Map Search");

            getHomeActivity().closeDrawer();

            Intent intent = new Intent(getActivity(), SearchActivity.class);

            Analytics.logScreenView(this, "Search");

            intent.putExtra("SEARCH_RESULT_TYPE", SearchActivity.SearchType.TYPE_FIND);

            intent.putExtra("INCLUDE_NON_TUBE", true);

            intent.putExtra("SEARCH_ACTIVE_MAP", activeMap);

            // The result arrives in onActivityResult under request code 3463.
            startActivityForResult(intent, 3463);

            updatePinchZoom();

        } else if (item.getItemId() == R.id.menu_switch_map) {
            Analytics.logFlurryEvent("Map Switch");
            clearOverlays();

            if (activeMap == 0) {
                Analytics.endTimedEvent("Map Standard");
            } else if (activeMap == 1) {
                Analytics.endTimedEvent("Map Secondary");
            }

            // 1 - activeMap toggles between maps 0 and 1.
            switchMap(1 - activeMap);
        } else if (item.getItemId() == R.id.menu_nearest) {
            Analytics.logFlurryEvent("Map Close Station");
            if (PlaceHelper.hasLocationPermission(getActivity())) {
                // A connected client gets a fix request now; otherwise connecting leads to
                // onConnected, which requests it.
                if (googleApiClient != null && googleApiClient.isConnected()) {
                    requestCurrentLocation();
                } else {
                    connectApiClient();
                }
            }
        } else if (item.getItemId() == R.id.menu_walking) {

            // Turning the route on replaces the overlays with a walking-route overlay for the
            // active map and fades it in; turning it off fades the overlay out and invalidates
            // once the fade is done.
            walkingRouteEnabled = !walkingRouteEnabled;

            if (walkingRouteEnabled) {
                overlayView.clearOverlays();
                WalkingRouteOverlay overlay = new WalkingRouteOverlay();

                overlay.routeIndex = activeMap;
                overlay.overlayView = overlayView;

                // collect the walking links whose stations are both on this map
                if (overlay.links == null) {
                    overlay.links = new ArrayList<>();
                    DataManager routeMap = MapCache.getMap(overlay.routeIndex);
                    ArrayList<WalkingConnection> connections = routeMap.walkingLinks;
                    Set<Integer> stationIds = routeMap.getStationIds();
                    for (WalkingConnection connection : connections) {
                        // Connections that are null or lack a start or end point are skipped as
                        // well.
                        if (connection != null && connection.start != null && connection.end != null
                                && stationIds.contains(connection.fromStationId) && stationIds.contains(connection.toStationId)) {
                            overlay.links.add(new WalkingLink(SubwayApplication.getAppContext(), connection));
                        }
                    }
                }

                // Transparent background so the map shows through the route overlay.
                setOverlayTransparent();

                overlayView.addOverlay(overlay);

                tileView.invalidate();

                Animation fadeIn = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);

                fadeIn.setDuration(500);
                overlayView.startAnimation(fadeIn);

                item.setIcon(R.drawable.ic_walking_route_on);

                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            } else {

                item.setIcon(R.drawable.ic_walking_route_off);

                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }

                Animation fadeOut = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);

                fadeOut.setDuration(500);

                overlayView.startAnimation(fadeOut);

                Handler h = new Handler();
                // DeferredInvalidateTask for this fragment is posted after 500 ms, the length of
                // the fade-out.
                h.postDelayed(new DeferredInvalidateTask(this), 500);

            }
        } else {
            return baseHandled;
        }

        return true;
    }

    @Override
    public void onStart() {
        Logger.debug("MapFragment", "onStart()");

        super.onStart();

        TileCache.getInstance();

        // Connects the location client on every start; onStop disconnects it.
        connectApiClient();

        if (getActivity() != null) {
            appIndexAction = startIndexing(Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager.getInstance().getPrimaryScheme() + "/map"));

            String title = getString(R.string.app_index_map_title);

            String description = getString(R.string.app_index_map_description);

            ((BaseFragment.IndexSession) appIndexAction).start(title, description);
        }

        Logger.warn("MAP", "Started.");
    }

    @Override
    public void onResume() {

        resumeWithParent(false);
        isStandardDevice();

        Logger.debug("MapFragment", "onResume()");

        Analytics.logScreenView(this, "Map");

        // Timed events are only logged when analytics are enabled: index 0 as standard, 1 as
        // night, any other as secondary.
        if (HomeActivity.analyticsEnabled) {
            Analytics.logFlurryTimedEvent("Map Screen", true);

            if (activeMap == 0) {
                Analytics.logFlurryTimedEvent("Map Standard", true);
            } else if (activeMap == 1) {
                Analytics.logFlurryTimedEvent("Map Night", true);
            } else {
                Analytics.logFlurryTimedEvent("Map Secondary", true);
            }
        }

        if (getHomeActivity() != null) {
            // skipNextResume suppresses one permission request; otherwise permission is asked for
            // 100 ms after resume.
            if (skipNextResume) {
                skipNextResume = false;
            } else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        requestLocationPermission();
                    }
                }, 100);
            }
        }

        getCurrentCentre();

        // Shows the location settings dialog again when it was up before recreation.
        if (locationDialogShowing) {
            showLocationSettingsDialog();
        }

        setElevationDp(0);

        if (tabLayout != null) {
            tabLayout.setElevation(AppUtils.dpToPx(4.0F));
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Hiding ends the timed events and clears SetupFlags.enabled; showing starts them again,
        // with every index other than 0 logged as secondary.
        if (hidden) {

            Analytics.endTimedEvent("Map Screen");

            if (activeMap == 0) {
                Analytics.endTimedEvent("Map Standard");
            } else if (activeMap == 1) {
                Analytics.endTimedEvent("Map Night");
            } else {
                Analytics.endTimedEvent("Map Secondary");
            }

            SetupFlags.enabled = false;
        } else {

            Analytics.logFlurryTimedEvent("Map Screen", true);

            if (activeMap == 0) {
                Analytics.logFlurryTimedEvent("Map Standard", true);
            } else {
                Analytics.logFlurryTimedEvent("Map Secondary", true);
            }
        }

        // On standard devices with a single map, hiding hides tabs and margin, and showing pads
        // the holder below the toolbar, or to 0 when HomeActivity.resetMapPadding is set; the
        // non-standard device gets 150 pixels of top padding either way.
        if (isStandardDevice()) {
            if (!hasMultipleMaps) {
                if (hidden) {
                    Logger.debug("MXMapFragment", "hideTabs");
                    animateTabs(false, true);
                    animateContentMargin(false, 250, -1);
                } else {
                    tabHolderView.setPadding(0, toolbarHeight, 0, 0);

                    if (HomeActivity.resetMapPadding) {
                        tabHolderView.setPadding(0, 0, 0, 0);
                        HomeActivity.resetMapPadding = true;
                    }
                }
            }
        } else {
            tabHolderView.setPadding(0, 150, 0, 0);
        }

        super.onHiddenChanged(hidden);
    }

    @Override
    public void onConnected(Bundle arg0) {
        // Reached after connectApiClient's connect succeeds; asks for a single location fix.
        requestCurrentLocation();
    }

    /**
     * Asks for one high-accuracy location update, delivered to onLocationChanged. With both GPS
     * and network providers off, the settings dialog is shown instead; without fine-location
     * permission it is requested with code 6, and a grant calls this method again.
     */
    public final void requestCurrentLocation() {
        Logger.debug("MXMapFragment", "requesting location");

        LocationManager locManager = (LocationManager) SubwayApplication.instance.getSystemService(Context.LOCATION_SERVICE);

        if (locManager != null) {
            if (!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !locManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                showLocationSettingsDialog();
            } else {
                if (googleApiClient != null && googleApiClient.isConnected()) {

                    if (getActivity() != null) {
                        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                            LocationRequest lr = new LocationRequest();
                            lr.setNumUpdates(1);
                            lr.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                            if (getActivity() == null || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, lr, this);
                            }

                        } else {
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 6);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onConnectionSuspended(int i) {
        // needed for google api connection callback
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A resolvable failure starts its resolution flow under request code 1001; otherwise the
        // platform's error dialog is shown when an activity is attached.
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(getActivity(), 1001);
            } catch (IntentSender.SendIntentException e) {
                // Log the error
                e.printStackTrace();
            }
        } else if (getActivity() != null) {
            GoogleApiAvailability.getInstance().getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Logger.debug("MXMapFragment", "permission results received");
        Logger.debug("MXMapFragment", "permission request results received");
        // Code 6 comes from requestCurrentLocation: a grant retries it, while a denial or an empty
        // result, as on a cancelled dialog, explains in a snackbar. Code 8 comes from
        // requestLocationPermission and the snackbar action: a denial shows the rationale snackbar
        // for 10 seconds.
        if (requestCode == 6) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestCurrentLocation();
            } else {

                try {
                    Snackbar.make(snackBarLayout, R.string.permission_location_explanation, Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 8) {
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showLocationPermissionSnackbar(10000);
            }
        }
    }

    /**
     * delay is used as the snackbar duration: 0 is LENGTH_LONG and 10000 keeps it up for 10
     * seconds. Nothing shows when the permission is held or the system wants no rationale; the
     * action asks again with code 8.
     */
    public final void showLocationPermissionSnackbar(int delay) {

        try {
            if (getActivity() != null && !hasLocationPermission()) {
                if (getActivity().shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                    Snackbar s = Snackbar.make(snackBarLayout, R.string.permission_location_explanation_generic, delay);

                    if (getContext() != null) {
                        s.setActionTextColor(getContext().getColor(R.color.accent_colour));
                    }

                    View.OnClickListener clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (!hasLocationPermission()) {
                                if (getActivity() != null) {
                                    ActivityCompat.requestPermissions(getActivity(), new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 8);
                                }
                            }
                        }
                    };

                    s.setAction(R.string.allow, clickListener);
                    s.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        // Ends the timed events started in onResume, behind the same analytics switch and with the
        // same index mapping.
        if (HomeActivity.analyticsEnabled) {

            Analytics.endTimedEvent("Map Screen");

            if (activeMap == 0) {
                Analytics.endTimedEvent("Map Standard");
            } else if (activeMap == 1) {
                Analytics.endTimedEvent("Map Night");
            } else {
                Analytics.endTimedEvent("Map Secondary");
            }
        }

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.warn("MapFragment", "onStop()");

        // Ends app indexing, disconnects the location client and stops overlay drawing.
        if (appIndexAction != null) {
            ((BaseFragment.IndexSession) appIndexAction).end();
        }

        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }

        if (overlayView != null) {
            overlayView.stop();
        }
        Logger.warn("MAP", "Stopped.");


        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.warn("MapFragment", "onDestroy()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (getActivity() != null) {
            outState.putInt("orientation", getActivity().getChangingConfigurations());
        }

        // Only this flag is read back, in onCreate.
        outState.putBoolean("enable_location_displayed", locationDialogShowing);
        super.onSaveInstanceState(outState);
    }

    /**
     * Handles the single location fix: turns the walking route off, stores the fix in
     * LocationHolder.lastLocation, picks the nearest station on the active map by distance in
     * metres, selects and centres on it, and warns when that station is over 10 km away.
     */
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {

            if (walkingRouteEnabled) {
                walkingRouteEnabled = false;
                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            LocationHolder.lastLocation = location;

            int nearestId = -1;

            try {

                DataManager activeMap = MapCache.getMap(this.activeMap);

                Set<Integer> ids = activeMap.getStationIds();

                int candidateId = -1;
                int distance = -1;

                // Linear scan keeping the smallest distance; the -1 start lets the first station
                // win. Coordinates are stored as strings, so a bad value throws, is caught, and
                // leaves nearestId at -1.
                for (Integer id : ids) {
                    StationInfo stn = activeMap.getStationAt(id);

                    int dist = PlaceHelper.distanceMetres(location.getLatitude(), location.getLongitude(), Double.parseDouble(stn.latitude), Double.parseDouble(stn.longitude));

                    if (distance == -1 || dist < distance) {
                        distance = dist;
                        candidateId = id;

                    }
                }

                nearestId = candidateId;

            } catch (Exception e) {
                e.printStackTrace();
            }

            DataManager activeMap = MapCache.getMap(this.activeMap);
            selectedStationId = nearestId;
            showSelectedStationOverlay(nearestId);

            centreOnStation(nearestId);

            // With no station entry for nearestId there is nothing to measure against, so the
            // distance warning is skipped.
            StationInfo closeStn = activeMap.getStationAt(nearestId);
            if (closeStn == null) {
                return;
            }

            Location stationLocation = new Location("station location");
            stationLocation.setLatitude(Double.parseDouble(closeStn.latitude));
            stationLocation.setLongitude(Double.parseDouble(closeStn.longitude));

            // 10 * 1000 metres: a fix 12 km from its nearest station shows the outside-area
            // message, one 3 km away does not.
            if (location.distanceTo(stationLocation) > (10 * 1000)) {
                Snackbar.make(snackBarLayout, R.string.outside_area_message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

}
