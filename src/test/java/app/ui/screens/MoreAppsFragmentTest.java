/*
 * Opens the more-apps entry from the home drawer and checks the list the fragment builds. The list
 * must have two rows, with the expected title on the first and the expected subtitle on the
 * second. Tapping the first row must start a view intent whose data names the first app's package.
 */
package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/** More apps: the promoted apps of the remote apps_promotion_menu, a tap opens the store. */
@RunWith(RobolectricTestRunner.class)
public class MoreAppsFragmentTest {

    @Test
    public void listsThePromotedAppsAndOpensTheStore() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Drains the work that setup posted, so the drawer navigation starts from a settled
        // activity.
        ShadowLooper.idleMainLooper();
        home.navigateTo(R.id.drawer_melvovio_apps, new Bundle());
        // Advances the looper clock by 100 ms as well as draining it, so work the fragment posts
        // with a short delay has run before the list is read.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        MoreAppsFragment fragment = (MoreAppsFragment) home.getSupportFragmentManager().findFragmentByTag("PromoAppsFragment");

        assertEquals(2, fragment.appsList.getChildCount());
        assertEquals("Bus Times", ((TextView) fragment.appsList.getChildAt(0).findViewById(R.id.melvovio_title)).getText().toString());
        assertEquals("National rail departures", ((TextView) fragment.appsList.getChildAt(1).findViewById(R.id.melvovio_subtitle)).getText().toString());

        // Drops intents started earlier, such as during setup, so getNextStartedActivity below
        // returns the one the row click starts.
        shadowOf(home).clearNextStartedActivities();
        fragment.appsList.getChildAt(0).performClick();
        Intent store = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The data string is the failure message, so a mismatch prints the actual store URI.
        assertTrue(store.getDataString(), store.getDataString().contains("com.teldera.buslondon"));
    }
}
