/*
 * Displays a tiled route map, animates its viewport toward stations and ties the view to the
 * device's location. TileView pulls everything it draws through the TileDelegate callbacks here,
 * which read the active map's JSON config chosen by screen density in getMapConfig, so loadMap
 * must set up the tile view and activeMap first. When location permission is held, onStart builds
 * a GoogleApiClient; onConnected then asks requestLocationUpdates for one high-accuracy fix.
 * onLocationChanged picks the nearest station by metres and passes it to centreOnStation, which
 * converts it to a scaled, offset map point that animateTo reaches frame by frame through a
 * Handler-posted runnable. The animation fields, activeMap and selectedStationId are shared state
 * that these paths read and overwrite.
 */
package app.map.overlay;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.material.snackbar.Snackbar;

import app.support.PlaceHelper;

import java.util.ArrayList;
import java.util.Locale;

import n.a.a.analytics.Analytics;
import app.ui.screens.BaseFragment;
import app.support.AppUtils;
import app.support.Logger;
import app.support.SetupFlags;
import app.data.loader.DataManager;
import app.data.loader.MapCache;
import app.data.loader.StationInfo;
import app.favourites.ConfigManager;
import app.map.overlay.layer.TileCache;
import ads.mopub.AdConfig;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.model.StationSearchResult;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.map.MapOverlayView;
import uk.co.teldera.isubway.ui.map.TileView;
import uk.co.teldera.tokyometro.R;

public class RouteMapFragment extends BaseFragment implements TileView.TileDelegate, LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    // layout elements
    public View contentView;
    /**
     * Stays null until the view is created; applyCentre, updateScrollStep and the runnable check
     * it, but scaleForDensity, getCentreOffsetY and the animated branch of animateTo use it
     * directly.
     */
    public TileView tileView;
    public RelativeLayout mapContainer;
    public MapOverlayView overlayView;
    public View placeholderView;


    // gps functionality
    public GoogleApiClient apiClient;
    /**
     * Static, so every instance shares it. onLocationChanged clears it on the first fix and
     * refreshes the options menu; onMapSwitched reads it to tint the overlay.
     */
    public static boolean firstLocationFix;
    /**
     * True only while the location-settings dialog is on screen: set after show() and reset by
     * each button and by cancel. It is saved in onSaveInstanceState and restored in onCreate.
     */
    public boolean locationDialogShown = false;


    /**
     * Static and rewritten by every animateTo call, always to a value from 5 to 30.
     * updateScrollStep divides by it, so it must never be set to zero.
     */
    public static int animationSteps = 30;

    // cached animation states
    public Point2 animStart;
    public int cachedOffsetX = 0;
    public int toolbarHeight = 0;
    /**
     * Holds the target after clamping to the tile view's bounds. updateScrollStep recomputes it,
     * and intermediate frames take their zoom (z) from it.
     */
    public Point2 lastCentre;
    public Point2 targetCentre;
    /**
     * Set once the station info fragment is opened from a search result; onLongPress reads it to
     * decide whether to show the toolbar.
     */
    public boolean stationInfoShown = false;

    // general defaults
    public int activeMap = 0;
    /**
     * When true, loadMap removes the tile view's touch listener after setup.
     */
    public boolean disableTouch = true;
    public boolean enableZoomAnimation = true;
    /**
     * -1 means no station is selected; onMapSwitched resets it, while search results and location
     * fixes set it.
     */
    public int selectedStationId = -1;

    // animation utils
    public int stepDx = 0;
    public int stepDy = 0;
    public int animationStep = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs the fragment, and
     * every animation frame runs there.
     */
    public Handler animationHandler = new Handler();
    /**
     * One frame per run, with frames numbered 0 to animationSteps. Example: start (0,0), target
     * (300,0), 5 steps gives stepDx 60, so the frames place x at 0, 60, 120, 180 and 240, and
     * frame 5 applies 300 exactly.
     */
    public Runnable animationRunnable = new Runnable() {
        @Override
        public void run() {
            // The clamped target and the deltas are recomputed on every frame, so a change in the
            // tile view's bounds during the animation is picked up.
            updateScrollStep();

            Point2 scrollCentre = new Point2();
            // Only the final frame applies the unclamped targetCentre together with its own zoom.
            // Intermediate frames use the start plus whole steps, at the clamped target's zoom.
            if (animationStep == animationSteps) {
                scrollCentre.x = targetCentre.x;
                scrollCentre.y = targetCentre.y;
                scrollCentre.z = targetCentre.z;
            } else {
                scrollCentre.x = animStart.x + (stepDx * animationStep);
                scrollCentre.y = animStart.y + (stepDy * animationStep);
                scrollCentre.z = lastCentre.z;
            }

            if (tileView != null) {
                applyCentre(scrollCentre);
            }

            animationStep++;

            // The runnable reposts itself until the frame counter passes animationSteps. It also
            // stops as soon as the tile view is gone.
            if (animationStep <= animationSteps) {
                if (tileView != null) {
                    if (animationHandler != null && animationRunnable != null) {
                        // A zero delay still queues the frame behind work already on the looper,
                        // so the invalidate posted by applyCentre can run between frames.
                        animationHandler.postDelayed(animationRunnable, 0);

                    }
                }
            }
        }
    };

    public void animateTo(Point2 newCentre) {
        // Animates when the device allows animations and also when the fragment is detached.
        // Otherwise it jumps straight to the new centre.
        if (getActivity() == null || AppUtils.animationsEnabled(getActivity())) {

            Point2 startPoint = tileView.getCentre();
            targetCentre = newCentre;

            // pythagorus
            double x = startPoint.x > targetCentre.x ? startPoint.x - targetCentre.x : targetCentre.x - startPoint.x;
            double y = startPoint.y > targetCentre.y ? startPoint.y - targetCentre.y : targetCentre.y - startPoint.y;
            int distance = (int) Math.sqrt((x * x) + (y * y));
            // One frame per 80 pixels, limited to between 5 and 30 below. Example: a distance of
            // 1000 gives 12 steps, 100 gives 1 which becomes 5, and 5000 gives 62 which becomes
            // 30.
            int distanceSteps = distance / 80;

            if (distanceSteps < 1) distanceSteps = 1;

            // TODO would be nice if distances of 2 steps or less did not clamp to 5, perhaps use distance / speed instead?
            if (distanceSteps < 30 && distanceSteps > 5) {
                animationSteps = distanceSteps;
            } else if (distanceSteps < 30) {
                animationSteps = 5;
            } else {
                animationSteps = 30;
            }

            // set current tile position as starting point
            animStart = new Point2(startPoint.x, startPoint.y, startPoint.z);

            // animate between the two points instead of jumping to destination
            updateScrollStep();

            // Frame counting restarts at 0, so the first frame applies the start position itself.
            animationStep = 0;
            animationHandler.post(animationRunnable);

        } else {
            if (tileView != null) {
                applyCentre(newCentre);
            }
        }
    }


    /**
     * Zoom and centre a train station in the viewport
     *
     * @param stationId station to show at centre
     */
    public final void centreOnStation(int stationId) {

        // Stays null when there is no tile view, and then nothing is animated.
        Point2 pos = null;

        if (tileView != null) {

            // The zoom is chosen by density bucket: 4 gives 1.4, 3 gives 1.8 and any other bucket
            // 2.6. The target then keeps whatever zoom level the tile view reports after this
            // change.
            int density = AppUtils.getDensityBucket(getResources(), null);

            // pick the default zoom according to the map density
            if (density == 4) {
                tileView.setPinchZoom(1.4f);
            } else if (density == 3) {
                tileView.setPinchZoom(1.8f);
            } else {
                tileView.setPinchZoom(2.6f);
            }

            tileView.invalidate();
            // get the station's map coordinates
            int stationX = 0;
            int stationY = 0;

            DataManager map = MapCache.getMap(activeMap);
            // The x coordinate comes from getStationTimeZone and the y from getStationRegion. Both
            // are then scaled by scaleForDensity. Example: (400,300) at bucket 3 becomes
            // (600,450).
            stationX = map.getStationTimeZone(stationId);
            stationY = map.getStationRegion(stationId);
            int x = scaleForDensity(stationX);
            int y = scaleForDensity(stationY);

            // Adds a third of the visible height to y, to move the station in the viewport.
            // Example: with a visible height of 900 the offset is 300, so y 450 becomes 750.
            int yOffset = getCentreOffsetY();

            Logger.error("RouteMapBaseFragment", "Offset [" + yOffset + "]");
            Logger.error("RouteMapBaseFragment", "1: x[" + x + "] y[" + y + "] y+centre[" + (y + yOffset) + "]");

            y += yOffset;
            pos = new Point2(x, y, tileView.getZoomLevel());
        }

        if (tileView != null && pos != null) {
            animateTo(pos);
        }
    }

    /**
     * Null targets and a missing tile view are ignored. postInvalidate is used so the redraw can
     * be requested from any thread.
     */
    public final void applyCentre(Point2 centreTo) {
        if (centreTo != null) {
            if (tileView != null) {
                tileView.setCentre(centreTo);
                tileView.postInvalidate();
            }
        }
    }

    public final void updateScrollStep() {

        if (tileView != null && targetCentre != null && animStart != null) {
            // Clamps a copy, so targetCentre stays unclamped for the final frame while the steps
            // head for a reachable point.
            Point2 unclampedTarget = new Point2(targetCentre);
            tileView.clampCentre(unclampedTarget);
            lastCentre = unclampedTarget;

            // Integer division truncates toward zero. Example: a 301-pixel move over 5 steps gives
            // 60 per step, and the last pixel is covered by the final frame.
            stepDx = (lastCentre.x - animStart.x) / animationSteps;
            stepDy = (lastCentre.y - animStart.y) / animationSteps;
        }
    }


    /**
     * Finds the station closest to a point on the given map
     *
     * @return station id, -1 when no station is in range
     */
    public final int findNearestStation(int x, int y, boolean anyDistance, int activeMap) {

        DataManager map = MapCache.getMap(activeMap);

        float bestDetectedDistance = Float.MAX_VALUE;
        // This local shadows the field, so a search never changes the fragment's selection.
        int selectedStationId = -1;

        for (StationInfo station : map.stations.values()) {

            float distance;

            distance = Math.abs((float) x - (float) station.mapX) + Math.abs((float) y - (float) station.mapY);

            if (distance < bestDetectedDistance) {
                bestDetectedDistance = distance;
                selectedStationId = station.stationId;
            }
        }

        // The 40-pixel limit applies only when anyDistance is false. When it applies and there are
        // no stations, the result stays -1.
        if (!anyDistance && bestDetectedDistance > 40.0f) {
            selectedStationId = -1;
        } else {
            if (map.getStationAt(selectedStationId).hasStationInfo &&
                    !map.getStationAt(selectedStationId).isOpen) {
                selectedStationId = -2; // exception flag
            }
        }

        return selectedStationId;
    }


    /**
     * Fills gridSize and pixelOffset as output parameters and returns tile file names for every
     * grid cell covering the viewport. Cells run row-major from (rowMin,colMin) to (rowMax,colMax)
     * inclusive, so the list holds width times height names.
     */
    public final ArrayList<String> buildTileUrls(JSONObject tiles, Rectangle viewPort, Point2 pixelOffset, Size gridSize, int zoomLevel) throws JSONException {

        ArrayList<String> newArray = null;

        String tilePrefix = tiles.getString("tileNamePrefix");
        String tileSuffix = tiles.optString("tileNameSuffix");
        int tileWidth = tiles.getInt("tileWidth");
        int tileHeight = tiles.getInt("tileHeight");
        int numLevels = 1;
        // The scale factor is 2^(zoomLevel-1), so zoom 1 gives 1 and zoom 2 gives 2. The width of
        // a grid cell in map pixels is this factor times the tile width.
        int zoomTemp = (int) Math.pow(2.0, (double) zoomLevel - numLevels);

        // work out how many of our standard sized tiles our mini tiles actually fill
        int colMin = (int) Math.floor((double) (viewPort.position.x - tileWidth) / tileWidth);
        int colMax = (int) Math.ceil((double) (viewPort.position.x + viewPort.size.width) / tileWidth);
        int rowMin = (int) Math.floor((double) (viewPort.position.y - tileHeight) / tileHeight);
        int rowMax = (int) Math.ceil((double) (viewPort.position.y + viewPort.size.height) / tileHeight);

        // work out the maximum number grid-aligned tiles our map will have at this zoom level
        int colCount = (int) Math.floor((double) tiles.getInt("mapWidth") / (double) (zoomTemp * tileWidth)) + 1;
        int rowCount = (int) Math.floor((double) tiles.getInt("mapHeight") / (double) (zoomTemp * tileHeight)) + 1;
        colMax = colMax >= colCount ? colCount : colMax + 1;
        rowMax = rowMax >= rowCount ? rowCount : rowMax + 1;

        // ensure our grid bounds can't exceed our grid aligned bounds
        colMax = colMax > colCount ? colCount : colMax;
        rowMax = rowMax > rowCount ? rowCount : rowMax;

        // extend our number of non-standard tiles, to ensure we don't end up with edge cases where
        // the offsets mean a non-standard tile doesn't get rendered when it should do.
        colMin = colMin > 0 ? colMin - 1 : 0;
        rowMin = rowMin > 0 ? rowMin - 1 : 0;

        gridSize.height = (rowMax - rowMin) + 1;
        gridSize.width = (colMax - colMin) + 1;

        // Offset of the viewport from the first grid cell, in pixels. Example: 1000/256 - 1 =
        // 2.906, which times 256 gives 744, the same as 1000 - 256.
        double tmpOffX = (viewPort.position.x / (double) tileWidth) - (double) colMin;
        double tmpOffY = (viewPort.position.y / (double) tileHeight) - (double) rowMin;
        pixelOffset.x = (int) (tmpOffX * tileWidth);
        pixelOffset.y = (int) (tmpOffY * tileHeight);

        // get the names for all tiles within these bounds
        int tileNum = 0;
        // The zoom number in file names is 500 at zoom 1 and 250 at zoom 2.
        int zoomMod = 500 / zoomTemp;

        newArray = new ArrayList<String>();

        for (int row = rowMin; row <= rowMax; row++) {
            for (int col = colMin; col <= colMax; col++) {
                // Tiles are numbered row-major using the full column count of the map at this
                // zoom, not the width of the visible grid.
                tileNum = col + (row * colCount);

                if (tileSuffix != null) {
                    // Names follow prefix_zoom_number with the number zero-padded to three digits,
                    // then the suffix, then ".png". The UK locale keeps digit formatting
                    // independent of the device's locale.
                    newArray.add(String.format(Locale.UK, "%s_%d_%03d" + tileSuffix + ".png", tilePrefix, zoomMod, tileNum));
                } else {
                    newArray.add(String.format(Locale.UK, "%s_%d_%03d.png", tilePrefix, zoomMod, tileNum));
                }
            }
        }

        return newArray;
    }

    /**
     * Starts from the "highRes" block and replaces it with "XhighRes" for density bucket 3 or
     * "XXhighRes" for bucket 4. optJSONObject returns null when the chosen key is absent.
     */
    public final JSONObject getMapConfig(int activeMap) {

        JSONObject config = ConfigManager.getInstance().getMap(activeMap);
        JSONObject highRes = config.optJSONObject("highRes");

        int density = AppUtils.getDensityBucket(getResources(), config);

        if (density == 3) {
            highRes = config.optJSONObject("XhighRes");
        } else if (density == 4) {
            highRes = config.optJSONObject("XXhighRes");
        }

        return highRes;
    }

    /**
     * Return a vertical offset (a third of the visible height) to centre station information towards the
     * centre of the viewport
     *
     * @return vertical offset for station info
     */

    public final int getCentreOffsetY() {

        // Falls back to 150 pixels when the tile view has no visible rectangle.
        int offsetY = 150;

        Rectangle viewport = tileView.getVisibleRectangle();
        if (viewport != null) {

            Logger.error("RouteMapBaseFragment", "visible originY[" + viewport.position.y + "] bottom[" + viewport.getBottom() + "]");

            // Example: visible top 200 and bottom 1100 give (1100 - 200) / 3 = 300.
            offsetY = (viewport.getBottom() - viewport.position.y) / 3;
        }


        return offsetY;
    }


    /**
     * Checks fine location only, and returns false while the fragment is detached.
     */
    public final boolean hasLocationPermission() {
        if (getActivity() != null &&
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    public final void onMapSwitched(boolean uninitialised, Point2 outgoingCentrePoint, int outgoingMap, int incomingMap) {

        // Any selection is dropped on every switch, whether or not a matching station is found.
        selectedStationId = -1;

        if (!uninitialised) {
            // anyDistance is true, so any station counts regardless of range; closed stations come
            // back as -2 and skip all re-centring below.
            int nearestId = findNearestStation(outgoingCentrePoint.x, outgoingCentrePoint.y, true, outgoingMap);

            if (nearestId != -1 && nearestId != -2) {

                // get the pixel coordinates of the nearest station for the new map
                DataManager map = MapCache.getMap(incomingMap);
                // The station is looked up by the same id on the incoming map, so one station
                // keeps its identity across maps.
                StationInfo station = map.getStationAt(nearestId);

                if (station != null) {
                    boolean extendedOpenStation = station.isRail;
                }

                if (firstLocationFix && overlayView != null && getActivity() != null) {
                    overlayView.setBackgroundColor(getActivity().getColor(R.color.transparent_white));
                }

                // navigate to the same station if we can, otherwise scale the old centre coordinates
                if (station != null) {
                    // The station's own map coordinates are used at zoom 1.
                    applyCentre(new Point2(station.mapX, station.mapY, 1));
                } else {
                    JSONObject lastMap = getMapConfig(outgoingMap);
                    JSONObject newMap = getMapConfig(incomingMap);

                    // When the station is missing, the old centre is scaled by the ratio of the
                    // two map sizes. Example: 2000x1500 to 4000x3000 turns (500,600) into
                    // (1000,1200).
                    double lw = lastMap.optInt("mapWidth");
                    double lh = lastMap.optInt("mapHeight");
                    double nw = newMap.optInt("mapWidth");
                    double nh = newMap.optInt("mapHeight");

                    // optInt gives 0 for a missing key, and any zero size skips the scaling.
                    if (nw > 0 && lw > 0 && nh > 0 && lh > 0) {

                        double wFactor = (nw / lw);
                        double hFactor = (nh / lh);

                        int totalTileWidth = (int) nw;
                        int totalTileHeight = (int) nh;
                        int newPixelWidth = (int) (outgoingCentrePoint.x * wFactor);
                        int newPixelHeight = (int) (outgoingCentrePoint.y * hFactor);


                        // A scaled point beyond the new map's size is dropped, and the old centre
                        // is applied unscaled.
                        if (newPixelWidth <= totalTileWidth && newPixelHeight <= totalTileHeight) {
                            outgoingCentrePoint = new Point2(newPixelWidth, newPixelHeight, 1);
                        }
                    }

                    applyCentre(outgoingCentrePoint);


                }
            }
        }

        getDefaultCentre();

        if (getHomeActivity() != null) {
            getHomeActivity().invalidateOptionsMenu();
        }

    }

    public final void requestLocationUpdates() {

        Logger.debug("RouteMapBaseFragment", "requesting location");

        LocationManager locationManager = (LocationManager)
                SubwayApplication.instance.getSystemService(Context.LOCATION_SERVICE);


        // When neither the GPS nor the network provider is on, the user is offered the location
        // settings instead.
        if (locationManager != null) {

            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

            if (isGPSEnabled || isNetworkEnabled) {
                // Nothing is requested until the client has connected; onConnected calls this
                // method again once it has.
                if (apiClient != null && apiClient.isConnected()) {
                    if (getActivity() != null) {
                        // Without fine location the permission is requested with code 6.
                        // onRequestPermissionsResult calls this method again when code 6 is
                        // granted.
                        if (ContextCompat.checkSelfPermission(getActivity(),
                                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

                            LocationRequest request = new LocationRequest();
                            // The request is limited to a single update, so onLocationChanged runs
                            // once per request.
                            request.setNumUpdates(1);

                            // a single high accuracy fix
                            request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                            if (getActivity() == null ||
                                    ContextCompat.checkSelfPermission(getActivity(),
                                            Manifest.permission.ACCESS_FINE_LOCATION) ==
                                            PackageManager.PERMISSION_GRANTED ||
                                    ContextCompat.checkSelfPermission(getActivity(),
                                            Manifest.permission.ACCESS_COARSE_LOCATION) ==
                                            PackageManager.PERMISSION_GRANTED) {

                                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, request, this);
                            }
                        } else {
                            // ask for the location permission
                            ActivityCompat.requestPermissions(getActivity(), new String[]{
                                    Manifest.permission.ACCESS_FINE_LOCATION}, 6);
                        }
                    }

                }
            } else {
                showLocationSettingsDialog();
            }
        }
    }

    /**
     * Converts coordinates to the density-specific map: bucket 1 halves them, 3 multiplies by 1.5,
     * 4 doubles them and any other bucket leaves them unchanged. Integer maths truncates, so 301
     * at bucket 3 becomes 451.
     */
    public int scaleForDensity(int currentValue) {

        int density = AppUtils.getDensityBucket(getResources(), tileView.getConfig());

        if (density == 1) {
            currentValue = currentValue / 2;
        } else if (density == 3) {
            currentValue = (currentValue * 3) / 2;
        } else if (density == 4) {
            currentValue = currentValue * 2;
        }

        return currentValue;
    }

    public void adjustForHeight(final int height) {

        int numConnectionsCard = 0;
        try {
            Rectangle curZoomBounds = tileView.getZoomBounds(tileView.getZoomLevel());

            if (height <= 0) {
                throw null;
            }

            if (overlayView != null) {
                numConnectionsCard = overlayView.getSelectedStationOverlay().getSelected().max;
            }

            if (curZoomBounds.size.height - numConnectionsCard < 400) {
                throw null;
            }
            throw null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSupportedDevice() {

        // not supported on the htc_a16ul device
        if (Build.DEVICE.equals("htc_a16ul") && this instanceof RouteMapFragment2) {
            return false;
        }

        return true;
    }

    public final void showLocationSettingsDialog() {

        if (getActivity() != null) {
            // The dialog is built on the calling thread but shown through runOnUiThread. Nothing
            // happens while the fragment is detached.
            final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.DialogTheme);

            alertDialogBuilder.setTitle(getString(R.string.enable_location_title));
            alertDialogBuilder
                    .setMessage(getString(R.string.enable_location_message))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                            // "Yes" opens the system location source settings. The fix is not
                            // requested again here.
                            Intent callGPSSettingIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            startActivity(callGPSSettingIntent);
                            locationDialogShown = false;
                        }
                    });
            alertDialogBuilder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    locationDialogShown = false;
                }
            });

            alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    locationDialogShown = false;
                }
            });

            final AlertDialog alertDialog = alertDialogBuilder.create();

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    alertDialog.show();
                    // The flag is raised only after show(), inside the same UI-thread runnable.
                    locationDialogShown = true;
                }
            });
        }
    }

    /**
     * Shows the explanation only when fine location is missing and the system says a rationale
     * should be shown. Any exception, such as Snackbar.make rejecting a null view, is caught and
     * printed.
     */
    public final void showPermissionSnackbar(int snackbarLength) {

        try {
            if (getActivity() != null) {
                boolean hasLocationPermission = hasLocationPermission();
                if (!hasLocationPermission) {

                    if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                        Snackbar snackbar = Snackbar.make(getView(), R.string.permission_location_explanation_generic, snackbarLength);

                        if (getContext() != null) {
                            snackbar.setActionTextColor(getContext().getColor(R.color.accent_colour));
                        }

                        snackbar.setAction(R.string.allow, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Permission is checked again at tap time, because it may have
                                    // been granted while the snackbar was visible. The request
                                    // uses code 8, and a denial there calls this method again with
                                    // a 10000 ms duration.
                                    boolean hasLocationPermission = hasLocationPermission();
                                    if (!hasLocationPermission) {
                                        ActivityCompat.requestPermissions(getActivity(),
                                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                8);
                                    }
                                }
                            }).show();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final boolean loadMap(int mapIndexToShow) {
        boolean defaultViewSet = false;

        JSONObject map = getMapConfig(mapIndexToShow);

        // activeMap is set before setup, so any delegate callback made during setup reads the
        // incoming map's config.
        activeMap = mapIndexToShow;

        tileView.setup(this, map);

        if (disableTouch) {
            tileView.setOnTouchListener(null);
        }

        // A centre of (0,0) is taken to mean the view has not been positioned yet. Only then is
        // the default applied, and the method returns true.
        if (tileView.getCentre().x == 0 && tileView.getCentre().y == 0) {
            defaultViewSet = true;
            if (map.has("centerPoint")) {
                // Uses the config's "centerPoint" default position when present, and otherwise the
                // middle of the map, both at zoom 1.
                JSONObject center = map.optJSONObject("centerPoint");
                tileView.setCentre(new Point2(center.optInt("defaultXPos"), center.optInt("defaultYPos"), 1));
            } else {
                tileView.setCentre(new Point2(map.optInt("mapWidth") / 2, map.optInt("mapHeight") / 2, 1));
            }
        }

        if (activeMap == 0) {
            Analytics.logFlurryTimedEvent("Map Standard", true);
        } else {
            Analytics.logFlurryTimedEvent("Map Secondary", true);
        }

        return defaultViewSet;

    }


    // * TileDelegate ******* //
    @Override
    public boolean canZoomIn(TileView view, int zoomLevel) {
        // Lower zoom numbers are closer in: zoomIn lowers z and doubles the coordinates, and is
        // allowed only above level 1.
        return (zoomLevel > 1);
    }

    @Override
    public boolean canZoomOut(TileView view, int zoomLevel) {
        // zoomOut raises z and halves the coordinates, and is allowed only below level 1.
        return (zoomLevel < 1);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

        // A resolvable failure starts the Play services resolution with request code 1001.
        // Otherwise, while attached, the error dialog is shown.
        if (connectionResult.hasResolution()) {
            try {

                connectionResult.startResolutionForResult(getActivity(), 1001);

            } catch (IntentSender.SendIntentException e) {
                e.printStackTrace();
            }
        } else if (getActivity() != null) {
            GoogleApiAvailability.getInstance().getErrorDialog(
                    getActivity(), connectionResult.getErrorCode(), 0).show();
        }
    }

    public Point2 getDefaultCentre() {
        throw null;
    }

    @Override
    public Point2 zoomIn(TileView tileView, Point2 currentCentre) {
        // Works on a copy, so the caller's point is unchanged. Example: (300,200,z=2) becomes
        // (600,400,z=1).
        Point2 point = new Point2();
        point.copyFrom(currentCentre);

        if (canZoomIn(tileView, point.z)) {
            point.z--;
            point.x = currentCentre.x * 2;
            point.y = currentCentre.y * 2;
        }

        return point;
    }

    @Override
    public Point2 zoomOut(TileView view, Point2 currentCentre) {
        Point2 point = new Point2();
        point.copyFrom(currentCentre);

        // Example: (600,400,z=0) becomes (300,200,z=1). Integer division drops odd remainders.
        if (canZoomOut(view, point.z)) {
            point.z++;
            point.x = currentCentre.x / 2;
            point.y = currentCentre.y / 2;
        }

        return point;
    }

    @Override
    public Point2 getCurrentCentre() {
        return getDefaultCentre();
    }

    @Override
    public Rectangle getBoundsForZoom(TileView view, int zoom) {
        try {
            JSONObject config = getMapConfig(activeMap);
            // Example: zoom 3 gives a divisor of 4, so a 4000x3000 map reports 1000x750. Zoom 0
            // casts 0.5 to 0, which is then raised to 1.
            int divisor = (int) Math.pow(2.0, (double) zoom - 1);
            if (divisor <= 0) divisor = 1;
            // A config error gives an empty rectangle instead of an exception.
            return new Rectangle(0, 0, config.getInt("mapWidth") / divisor, config.getInt("mapHeight") / divisor);
        } catch (Exception e) {
            e.printStackTrace();
            return new Rectangle(0, 0, 0, 0);
        }
    }

    @Override
    public Size getTileSize(TileView view) {
        try {
            JSONObject config = getMapConfig(activeMap);
            // A missing key gives a default Size instead of an exception.
            return new Size(config.getInt("tileWidth"), config.getInt("tileHeight"));
        } catch (Exception e) {
            e.printStackTrace();
            return new Size();
        }
    }

    @Override
    public ArrayList<String> getVisibleTileNames(TileView view, Rectangle viewport, int zoomLevel, Point2 pixelOffset, Size gridSize) {
        ArrayList<String> tiles = null;
        try {
            // convert our map pixel offsets to tile pixel offsets
            tiles = buildTileUrls(getMapConfig(activeMap), viewport, pixelOffset, gridSize, zoomLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return tiles;
    }

    @Override
    public void onDragStart() {
    }

    @Override
    public void onTap(TileView view, int x, int y, int zoomLevel) {
    }

    @Override
    public void onLongPress() {
        // The toolbar is left alone while station info is showing.
        if (!stationInfoShown) {
            getHomeActivity().showToolbar();
        }
    }

    // *** Screen Events *** //

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            SearchableLocation searchResult = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");
            // Only request code 3463 is handled. STATION results re-centre the map and may open
            // station info; USER_LOGIN results open the login flow.
            if (requestCode == 3463) {
                SearchableLocation.Type resultType = data.getParcelableExtra("SEARCH_RESULT_TYPE");
                if (resultType == SearchableLocation.Type.STATION) {
                    StationSearchResult result = (StationSearchResult) searchResult;
                    Logger.debug("RouteMapBaseFragment", "Location Selected");
                    // In landscape the activity is forced into portrait before the map is centred.
                    if (!getHomeActivity().isPortrait()) {
                        // portrait
                        getHomeActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    // The short id widens to int for the selection, the bundles and the map
                    // lookups.
                    short stationId = result.getId();
                    selectedStationId = stationId;
                    centreOnStation(stationId);
                    // Station info opens only for a station the map reports as marked, and
                    // stationInfoShown is then set.
                    if (MapCache.getMap(activeMap).isStationMarked(stationId)) {
                        Bundle stationBundle = new Bundle();
                        stationBundle.putInt("station-id", stationId);
                        stationBundle.putInt("active-map", activeMap);
                        getHomeActivity().showFragment("StationInfoHoldFragment", stationBundle, null);
                        stationInfoShown = true;
                    }
                    String locationTag = data.getStringExtra("SEARCH_LOCATION_TAG");
                    Bundle eventBundle = new Bundle();
                    eventBundle.putString("source", "search");
                    // An event is logged only for the "home" and "work" tags; any other tag, or
                    // none, logs nothing.
                    if (locationTag != null) {
                        if (locationTag.equals("home")) {
                            eventBundle.putString("place", "home");
                            Analytics.logFirebaseEventIfEnabled("Favourite_place_selected", eventBundle);
                        } else if (locationTag.equals("work")) {
                            eventBundle.putString("place", "work");
                            Analytics.logFirebaseEventIfEnabled("Favourite_place_selected", eventBundle);
                        }
                    }
                }
                if (resultType == SearchableLocation.Type.USER_LOGIN && getHomeActivity() != null) {
                    getHomeActivity().showLogin();
                    getHomeActivity().showToolbar();
                    Bundle upsellBundle = new Bundle();
                    upsellBundle.putString("source", "search");
                    Analytics.logFirebaseEventIfEnabled("Favourite_place_upsell_selected", upsellBundle);
                }
            }
        }
    }

    /**
     * Called when the Fragment's state is saved
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        // keep track of the current activity state, to test if onCreate has been called due
        // to the user changing the orientiation of the device.
        if (getActivity() != null) {
            // Stores the activity's changing-configuration mask under "orientation" together with
            // the dialog flag.
            outState.putInt("orientation", getActivity().getChangingConfigurations());

        }

        outState.putBoolean("enable_location_displayed", locationDialogShown);

        super.onSaveInstanceState(outState);

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    /**
     * Restore the previous state and listen for toolbar height changes
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        isSupportedDevice();

        if (savedInstanceState != null) {
            locationDialogShown = savedInstanceState.getBoolean("enable_location_displayed");
        }

        if (getHomeActivity() != null) {
            HomeActivity activity = getHomeActivity();
            // Keeps toolbarHeight in step with the activity. dispatchToolbarHeight right after
            // registering pushes the current value, so the field is set without waiting for a
            // change.
            HomeActivity.ToolbarHeightListener listener = new HomeActivity.ToolbarHeightListener() {
                @Override
                public void onToolbarHeightChanged(int toolbarHeight) {
                    RouteMapFragment.this.toolbarHeight = toolbarHeight;
                }

                @Override
                public void onInsetChanged(int inset) {
                }
            };
            activity.toolbarHeightListeners.add(listener);
            activity.dispatchToolbarHeight();
        }
    }

    /**
     * Cleanup any Fragment elements
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger.warn("RouteMapBaseFragment", "onDestroy()");

    }

    /**
     * Start or end the analytics timed events when the Fragment is shown/hidden
     */
    @Override
    public void onHiddenChanged(boolean hidden) {

        // Hiding ends the screen and per-map timed events and clears SetupFlags.enabled; showing
        // starts them again.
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

        if (!isSupportedDevice()) {
            return;
        }

        if (!hidden) {
            return;
        }

        super.onHiddenChanged(hidden);
    }

    /*
     * Called when the Activity is falling to the background
     */
    @Override
    public void onPause() {

        // Events are ended only if HomeActivity reports that timed events were started.
        if (HomeActivity.timedEventsStarted) {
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

    /**
     * Handles the response to our permission request
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        Logger.debug("RouteMapBaseFragment", "permission results received");

        Logger.debug("RouteMapBaseFragment", "permission request results received");

        // Code 6 comes from requestLocationUpdates: a grant retries the request, while a denial or
        // an empty result shows an explanation; a failure, such as having no view, is caught and
        // printed.
        if (requestCode == 6) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocationUpdates();
            } else {
                try {
                    Snackbar.make(getView(), R.string.permission_location_explanation,
                            Snackbar.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == 8) {

            // Code 8 comes from the snackbar action. A denial shows the snackbar again for 10000
            // ms, and an empty result does nothing.
            if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showPermissionSnackbar(10000);
            }
        }
    }

    /**
     * Initialise active tile provider and attach GMS location services
     */
    @Override
    public void onStart() {

        Logger.debug("RouteMapBaseFragment", "onStart()");

        super.onStart();

        TileCache.getInstance();

        // A new client is built on each start, and only when permission is already held. Without
        // permission apiClient stays as before and no fix is requested.
        if (PlaceHelper.hasLocationPermission(getActivity()) && getActivity() != null) {
            apiClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();

            // Connecting runs asynchronously, and onConnected or onConnectionFailed reports the
            // result.
            apiClient.connect();
        }

        Logger.warn("MAP", "Started.");
    }

    /**
     * Stop the map overlay
     */
    @Override
    public void onStop() {

        super.onStop();

        Logger.warn("RouteMapBaseFragment", "onStop()");

        if (overlayView != null) {
            overlayView.stop();

        }

        // Disconnecting here pairs with the new client that onStart builds.
        if (apiClient != null) {
            apiClient.disconnect();
        }

        Logger.warn("MAP", "Stopped.");

        super.onStop();
    }

    // * LocationListener  ******* //
    @Override
    public void onLocationChanged(Location location) {

        if (location != null) {

            if (firstLocationFix) {
                firstLocationFix = false;

                if (getActivity() != null) {
                    getActivity().invalidateOptionsMenu();
                }
            }

            // The latest fix is published to AdConfig whether or not a station is found.
            AdConfig.location = location;

            int stationLocation = -1;

            try {
                // find the nearest station
                DataManager map = MapCache.getMap(activeMap);

                int nearest = -1;
                int nearestDistance = -1;

                // Linear scan by metres. -1 in nearestDistance means no candidate yet, and on
                // equal distances the first station wins.
                for (int stationRef : map.getStationIds()) {

                    StationInfo station = map.getStationAt(stationRef);
                    int distance = PlaceHelper.distanceMetres(location.getLatitude(), location.getLongitude(),
                            Double.parseDouble(station.latitude), Double.parseDouble(station.longitude));

                    if (nearestDistance == -1 || (distance < nearestDistance)) {

                        nearest = stationRef;
                        nearestDistance = distance;
                    }
                }
                // Assigned only after the whole loop, so any exception, such as an unparseable
                // latitude, leaves the result at -1.
                stationLocation = nearest;
            } catch (Exception e) {
                e.printStackTrace();
            }

            DataManager map = MapCache.getMap(activeMap);
            int nearestStationId = -1;

            nearestStationId = stationLocation;

            selectedStationId = nearestStationId;
            // The overlay is stopped and started again around the new selection.
            overlayView.stop();


            MapCache.getMap(activeMap);
            overlayView.start();
            centreOnStation(stationLocation);
            StationInfo st = map.getStationAt(stationLocation);
            if (st == null) {
                return;
            }
            Location stLocation = new Location("station location");
            stLocation.setLatitude(Double.parseDouble(st.latitude));
            stLocation.setLongitude(Double.parseDouble(st.longitude));

            // distanceTo returns metres, so the outside-area message appears when the nearest
            // station is more than 10 km away.
            if (location.distanceTo(stLocation) > 10000.0f && getView() != null) {
                Snackbar.make(getView(), R.string.outside_area_message, Snackbar.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }

        getHomeActivity();

        adjustForHeight(0);
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        // Each successful connection starts a new single-fix request.
        requestLocationUpdates();
    }

}
