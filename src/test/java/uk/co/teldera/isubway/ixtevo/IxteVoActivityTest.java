/*
 * Shows IxteVoActivity for each eventLocation extra and taps its buttons. show sets the activity
 * up with that extra, and tap clicks a button, requires the activity to be finishing and returns
 * the next started intent, or null. Positive buttons are checked by the data URI or component of
 * that intent. The subscription intent is also replayed into HomeActivity to see which fragment it
 * shows.
 */
package uk.co.teldera.isubway.ixtevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/** The nudges: each eventLocation's positive button opens its screen, the negative one just closes. */
@RunWith(RobolectricTestRunner.class)
public class IxteVoActivityTest {

    static IxteVoActivity show(String eventLocation) {
        Intent intent = new Intent().putExtra("eventLocation", eventLocation);
        return Robolectric.buildActivity(IxteVoActivity.class, intent).setup().get();
    }

    /** Taps the button and returns the intent it started (null if none); the nudge is closed. */
    static Intent tap(IxteVoActivity activity, int button) {
        activity.findViewById(button).performClick();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void positiveActionsOpenTheirScreens() {
        assertEquals("isubway://route", tap(show("IxteVoRoutePlanNotSeen"), R.id.consumer_flow_button_positive).getDataString());
        assertEquals("isubway://line-status", tap(show("IxteVoLineStatusNudgeSeen"), R.id.consumer_flow_button_positive).getDataString());
        assertEquals("isubway://line-status", tap(show("IxteVoLineStatusLocationBasedNudgeSeen"), R.id.consumer_flow_button_positive).getDataString());

        // This nudge leads to HomeActivity with action sub rather than a URI, and building
        // HomeActivity from that intent must show SubscriptionFragment.
        Intent subscription = tap(show("IxteVoRemoveAdsSeen"), R.id.consumer_flow_button_positive);
        assertEquals(HomeActivity.class.getName(), subscription.getComponent().getClassName());
        assertEquals("sub", subscription.getAction());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, subscription).setup().get();
        assertTrue(home.getSupportFragmentManager().findFragmentByTag("SubscriptionFragment").isVisible());

        IxteVoActivity mapTap = show("IxteVoMapClickSeen");
        // The map-click nudge hides its negative button, so only the positive one is tapped.
        assertEquals(View.GONE, mapTap.findViewById(R.id.consumer_flow_button_negative).getVisibility());
        assertEquals(HomeActivity.class.getName(), tap(mapTap, R.id.consumer_flow_button_positive).getComponent().getClassName());
    }

    @Test
    public void negativeActionJustClosesAndCountsTheNudge() {
        IxteVoActivity nudge = show("IxteVoLineStatusNudgeSeen");
        // The counter is already 1 right after show, before any tap, so the display is counted
        // when the nudge appears; each Robolectric test starts with empty preferences.
        assertEquals(1, nudge.getSharedPreferences("IxteVoPreferences", 0).getInt("LineStatusUserNudgeDisplays", 0));

        assertNull(tap(nudge, R.id.consumer_flow_button_negative));
        assertNull(tap(show("IxteVoUpdateAppSeen"), R.id.consumer_flow_button_negative));
    }
}
