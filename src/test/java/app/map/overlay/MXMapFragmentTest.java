/*
 * Robolectric tests of the map screen on the shipped day and night data. They check station data,
 * taps on stations, the nearest-station rules, location updates, the location-permission answer,
 * switching map tabs, locate-me without Play services, a station picked in search and a station
 * deep link. Each test builds the home activity and finds the map fragment by its tag. tapAt turns
 * a map position into a position in the tile view through TileViewPosition and sends a touch down
 * and up there, so taps go through the same touch handling as a finger would.
 */
package app.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.map.overlay.layer.TileCache;
import app.map.overlay.layer.StationOverlay;
import common.location.state.LocationHolder;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.tokyometro.R;

/** The map screen on the shipped data (src/main/assets/data/day): its station ids and map positions. */
@RunWith(RobolectricTestRunner.class)
public class MXMapFragmentTest {

    static MXMapFragment startMap() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Returns null if no fragment with this tag has been added.
        return (MXMapFragment) activity.getSupportFragmentManager().findFragmentByTag("MXMapFragment");
    }

    /** Taps the tile view at a station's map position, as a finger on the screen would. */
    static void tapAt(MXMapFragment fragment, int mapX, int mapY) {
        TileViewPosition p = new TileViewPosition(fragment, mapX, mapY);
        long t = SystemClock.uptimeMillis();
        // Down and up land at the same point 50 ms apart, making a short tap with no movement.
        fragment.tileView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        fragment.tileView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        // Drains the looper so any work the tap handlers post runs before the caller checks the
        // selection.
        ShadowLooper.idleMainLooper();
    }

    /** Screen position in the tile view of a map position (inverse of TileView.onTouch and onTap's scaling). */
    static final class TileViewPosition {
        final float x, y;

        TileViewPosition(MXMapFragment fragment, int mapX, int mapY) {
            Rectangle visible = fragment.tileView.getVisibleRectangle();
            float scale = fragment.tileView.scale;
            // The map coordinate is scaled for screen density, shifted by the visible rectangle's
            // position and the tile view's origin, then multiplied by the zoom scale; for example,
            // with density factor 1, scale 1 and both offsets at 0, map x 500 lands at screen x
            // 500.
            x = (fragment.scaleForDensity(mapX) - visible.position.x - fragment.tileView.origin.x) * scale;
            y = (fragment.scaleForDensity(mapY) - visible.position.y - fragment.tileView.origin.y) * scale;
        }
    }

    @Test
    public void appStartShowsTheMapWithTheShippedStations() {
        MXMapFragment fragment = startMap();

        assertTrue(fragment.isVisible());
        // Index 0 is the day map, which is active at start.
        assertEquals(0, fragment.activeMap);
        assertEquals(2, fragment.tabLayout.getTabCount());
        assertEquals("Night", ((TextView) fragment.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        // the tabs stand below the toolbar laid over the map
        int toolbarHeight = ((HomeActivity) fragment.getActivity()).toolbar.getHeight();
        // The toolbar must already be laid out; with a height of 0 the padding check below would
        // pass even if no padding had been set.
        assertTrue(toolbarHeight > 0);
        assertEquals(toolbarHeight, fragment.tabLayout.getPaddingTop());
        RouteFinder map = MapCache.getMap(fragment.activeMap);
        assertEquals(13, map.stations.size());
        assertEquals("Ginza (G09, M16, H08)", map.getStationDisplayName(3));
        // Reads the name of the third line that serves station 3.
        assertEquals("Hibiya Line", map.getLine(map.getStationLines(3, false)[2]).name);

        // drawing the map loads its tiles from the assets
        fragment.tileView.draw(new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888)));
        assertNotNull(TileCache.getInstance().bitmaps.get("tiles/day_500_000.png"));
    }

    @Test
    public void tapAtAStationSelectsIt() {
        MXMapFragment fragment = startMap();

        tapAt(fragment, 500, 560);   // Ginza on the day map

        assertEquals(3, fragment.selectedStationId);
        assertTrue(fragment.stationInfoShown);
        HomeActivity activity = (HomeActivity) fragment.getActivity();
        assertEquals("StationInfoHoldFragment", activity.getCurrentFragment().getTag());
        // The station popup receives the selected station's id in its station-id argument.
        assertEquals(3, activity.getCurrentFragment().getArguments().getInt("station-id"));
        assertTrue(fragment.isVisible());   // the popup is laid over the map

        StationOverlay highlight = fragment.overlayView.getSelectedStationOverlay();
        tapAt(fragment, 400, 300);   // off the stations: the selection ends, and so does its highlight's refresh
        // The old highlight's handler must have no pending refresh task once the selection is
        // cleared.
        assertFalse(highlight.handler.hasCallbacks(highlight.refreshTask));
    }

    @Test
    public void locationPermissionAnswerReachesTheMap() {
        MXMapFragment fragment = startMap();

        // The permission answer is sent to the activity; a denial must reach the map, which
        // explains it in a snackbar.
        fragment.getActivity().onRequestPermissionsResult(6, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();

        TextView message = fragment.getActivity().findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(fragment.getString(R.string.permission_location_explanation), message.getText().toString());
    }

    @Test
    public void aLocationSelectsTheNearestStation() {
        MXMapFragment fragment = startMap();
        Location here = new Location("fused");
        here.setLatitude(35.7110);
        here.setLongitude(139.7960);   // a street away from Asakusa

        // A location update selects the nearest station and also stores the location itself in
        // LocationHolder, which assertSame checks by identity.
        fragment.onLocationChanged(here);

        assertEquals(6, fragment.selectedStationId);
        assertSame(here, LocationHolder.lastLocation);
    }

    @Test
    public void nearestStationRules() {
        // findNearestStation returns a station id when one is near, or a negative code otherwise;
        // the last two arguments are false and 0 in every call here.
        MXMapFragment fragment = startMap();

        assertEquals(3, fragment.findNearestStation(520, 570, false, 0));   // within 40 of Ginza
        assertEquals(-1, fragment.findNearestStation(400, 300, false, 0));  // nothing near
        assertEquals(-2, fragment.findNearestStation(560, 480, false, 0));  // Kyobashi is closed
    }

    @Test
    public void switchingTheMapTabSwitchesTheDataSet() {
        MXMapFragment fragment = startMap();

        fragment.tabLayout.getTabAt(1).select();
        // Advances the looper by two seconds so that delayed work from the tab switch also runs
        // before activeMap is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, fragment.activeMap);

        tapAt(fragment, 541, 469);   // Tokyo on the night map (the day map has Kyobashi nearby)

        assertEquals(9, fragment.selectedStationId);
    }

    @Test
    public void locateMeWithoutPlayServicesEndsInTheFailurePath() throws InterruptedException {
        // Granting fine location up front takes locate-me past the permission request and on to
        // the Play services client.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MXMapFragment fragment = startMap();
        // Clears earlier dialogs, so the loop below waits only for a dialog raised by this test.
        ShadowDialog.reset();

        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_nearest));
        // the client reports the failed connection from its own thread
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == null; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }

        assertFalse(fragment.googleApiClient.isConnected());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = shadowOf(dialog).getMessage().toString();
        assertTrue(message, message.contains("Google Play services"));
    }

    @Test
    public void aSearchPickDrawsTheStationsMarker() {
        // The controller is kept so the test can drive the home activity's lifecycle around the
        // search screen.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();
        HomeActivity activity = controller.get();
        MXMapFragment fragment = (MXMapFragment) activity.getSupportFragmentManager().findFragmentByTag("MXMapFragment");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Pausing and stopping the home activity puts it in the background, as if the search
        // screen were in front of it.
        controller.pause().stop();

        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_text)).setText("Ginza");
        ((ListView) search.findViewById(R.id.search_results)).performItemClick(null, 0, 0);
        // The result is delivered after restart and start but before resume, matching the order in
        // which Android calls onActivityResult.
        controller.restart().start();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        controller.resume();
        // Advances the looper by one second so delayed work from the selection runs before the
        // checks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(3, fragment.selectedStationId);
        assertEquals(3, activity.getCurrentFragment().getArguments().getInt("station-id"));
        StationOverlay marker = fragment.overlayView.getSelectedStationOverlay();
        // The marker holds the density-scaled map position 500 in min and 560 in max, the same
        // position the tap test uses for this station.
        assertEquals(fragment.scaleForDensity(500), marker.getSelected().min);
        assertEquals(fragment.scaleForDensity(560), marker.getSelected().max);
    }

    @Test
    public void aStationLinkSelectsAndMarksTheStation() {
        // The last path segment of the link is the station id, 3 here.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("android-app://uk.co.teldera.tokyometro/isubway/station/3"));
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, link).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);

        assertEquals(3, activity.mapFragment.selectedStationId);
        assertEquals("StationInfoHoldFragment", activity.getCurrentFragment().getTag());
        assertEquals(activity.mapFragment.scaleForDensity(560), activity.mapFragment.overlayView.getSelectedStationOverlay().getSelected().max);
    }
}
