/*
 * Starts HomeActivity under Robolectric and checks the first screen and the navigation drawer.
 * start sets the activity up and idles the main looper so posted work has run. drawerTitles reads,
 * in order, the title text of each child of the drawer's item list. The tests use it both to check
 * the entries and to find the About item by position.
 */
package uk.co.teldera.isubway.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    static HomeActivity start() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /**
     * Each child must contain a TextView with id title, or the cast or the getText call throws.
     */
    static List<String> drawerTitles(HomeActivity activity) {
        LinearLayout items = activity.findViewById(R.id.menu_drawer_main);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getChildCount(); i++) {
            titles.add(((TextView) items.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void appStartsOnTheMapWithItsDrawer() {
        HomeActivity activity = start();

        assertTrue(RuntimeEnvironment.getApplication() instanceof SubwayApplication);
        assertEquals("MXMapFragment", activity.getCurrentFragment().getTag());
        List<String> titles = drawerTitles(activity);
        assertTrue(titles.toString(), titles.contains("Map"));
        assertTrue(titles.toString(), titles.contains("Line status"));
        assertTrue(titles.toString(), titles.contains("About"));
    }

    @Test
    public void drawerItemClickOpensItsScreen() {
        HomeActivity activity = start();
        LinearLayout items = activity.findViewById(R.id.menu_drawer_main);
        // indexOf gives -1 when About is missing, and getChildAt(-1) then yields null, so the
        // click fails with NullPointerException.
        int about = drawerTitles(activity).indexOf("About");

        items.getChildAt(about).performClick();
        ShadowLooper.idleMainLooper();

        assertEquals("AboutFragment", activity.getCurrentFragment().getTag());
        assertTrue(activity.getCurrentFragment().isVisible());
        assertEquals(R.id.drawer_about, activity.currentDrawerItemId);
    }
}
