package app.map.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.data.loader.MapCache;
import app.data.loader.RouteFinder;
import app.map.overlay.layer.TileCache;
import common.location.state.LocationHolder;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/** The map screen (J1) on the shipped data (src/main/assets/data/day): its station ids and map positions. */
@RunWith(RobolectricTestRunner.class)
public class MXMapFragmentTest {

    static MXMapFragment startMap() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return (MXMapFragment) activity.getSupportFragmentManager().findFragmentByTag("MXMapFragment");
    }

    /** Taps the tile view at a station's map position, as a finger on the screen would. */
    static void tapAt(MXMapFragment fragment, int mapX, int mapY) {
        TileViewPosition p = new TileViewPosition(fragment, mapX, mapY);
        long t = SystemClock.uptimeMillis();
        fragment.tileView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        fragment.tileView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Screen position in the tile view of a map position (inverse of TileView.onTouch and onTap's scaling). */
    static final class TileViewPosition {
        final float x, y;

        TileViewPosition(MXMapFragment fragment, int mapX, int mapY) {
            Rectangle visible = fragment.tileView.getVisibleRectangle();
            float scale = fragment.tileView.scale;
            x = (fragment.scaleForDensity(mapX) - visible.position.x - fragment.tileView.origin.x) * scale;
            y = (fragment.scaleForDensity(mapY) - visible.position.y - fragment.tileView.origin.y) * scale;
        }
    }

    @Test
    public void appStartShowsTheMapWithTheShippedStations() {
        MXMapFragment fragment = startMap();

        assertTrue(fragment.isVisible());
        assertEquals(0, fragment.activeMap);
        assertEquals(2, fragment.tabLayout.getTabCount());
        assertEquals("Night", ((TextView) fragment.tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tab_text)).getText().toString());
        RouteFinder map = MapCache.getMap(fragment.activeMap);
        assertEquals(13, map.stations.size());
        assertEquals("Ginza (G09, M16, H08)", map.getStationDisplayName(3));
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
        assertEquals(3, activity.getCurrentFragment().getArguments().getInt("station-id"));
        assertTrue(fragment.isVisible());   // the popup is laid over the map
    }

    @Test
    public void locationPermissionAnswerReachesTheMap() {
        MXMapFragment fragment = startMap();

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

        fragment.onLocationChanged(here);

        assertEquals(6, fragment.selectedStationId);
        assertSame(here, LocationHolder.lastLocation);
    }

    @Test
    public void nearestStationRules() {
        MXMapFragment fragment = startMap();

        assertEquals(3, fragment.findNearestStation(520, 570, false, 0));   // within 40 of Ginza
        assertEquals(-1, fragment.findNearestStation(400, 300, false, 0));  // nothing near
        assertEquals(-2, fragment.findNearestStation(560, 480, false, 0));  // Kyobashi is closed
    }

    @Test
    public void switchingTheMapTabSwitchesTheDataSet() {
        MXMapFragment fragment = startMap();

        fragment.tabLayout.getTabAt(1).select();
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, fragment.activeMap);

        tapAt(fragment, 541, 469);   // Tokyo on the night map (the day map has Kyobashi nearby)

        assertEquals(9, fragment.selectedStationId);
    }
}
