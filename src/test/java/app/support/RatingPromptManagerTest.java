/*
 * Checks when the rating prompt starts RateAppActivity by writing the prompt's counters straight
 * into its preferences file, then calling the manager or launching the home screen. ratingPrefs
 * sets the two fields every case needs and returns the same preferences, so a test can read back
 * what the manager wrote. The next started activity is read from the application's shadow, where
 * null means nothing was started.
 */
package app.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.RateAppActivity;

/** The rating prompt's rules: after a planned route, once the initial prompt was seen and two more sessions passed. */
@RunWith(RobolectricTestRunner.class)
public class RatingPromptManagerTest {

    /**
     * commit, not apply, so the values are stored before the manager reads them; keys the caller
     * does not pass are left as they are.
     */
    static SharedPreferences ratingPrefs(Application app, boolean seenInitial, int intermediateSessions) {
        SharedPreferences prefs = app.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("hasSeenInitialRating", seenInitial).putInt("numberIntermediateSessions", intermediateSessions).commit();
        return prefs;
    }

    @Test
    public void promptShowsAfterAPlannedRouteWhenItsRulesAreMet() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = ratingPrefs(app, true, 2);

        // With the initial prompt seen and two intermediate sessions, the route planner location
        // qualifies. The asserts show that the manager marks step two as seen, resets the
        // intermediate count to 0 and raises the overall show count from 0 to 1.
        RatingPromptManager.maybeShowRatingPrompt(app, "RoutePlannerSelectFragment");

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(RateAppActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("RoutePlannerSelectFragment", shown.getStringExtra("eventLocation"));
        assertTrue(prefs.getBoolean("stepTwoHasBeenSeen", false));
        assertEquals(0, prefs.getInt("numberIntermediateSessions", -1));
        assertEquals(1, prefs.getInt("numberOverallRatingShows", 0));
    }

    @Test
    public void fifthStartOfTheAppShowsTheInitialPrompt() {
        Application app = RuntimeEnvironment.getApplication();
        // Four sessions already counted and a session date two hours back, which is past the one
        // hour that the later test says the initial prompt needs, so launching HomeActivity should
        // make the fifth start.
        ratingPrefs(app, false, 0).edit().putInt("ratingPromptSessionCount", 4)
                .putLong("ratingPromptSessionDate", System.currentTimeMillis() - 2 * 60 * 60 * 1000).commit();

        Robolectric.buildActivity(HomeActivity.class).setup();

        Intent shown = shadowOf(app).getNextStartedActivity();
        // The loop has no bound: if RateAppActivity is never started, getNextStartedActivity
        // returns null and shown.getComponent throws, which fails the test.
        while (!RateAppActivity.class.getName().equals(shown.getComponent().getClassName())) {
            shown = shadowOf(app).getNextStartedActivity(); // the onboarding of a fresh install comes first
        }
        assertEquals("HomeActivity", shown.getStringExtra("eventLocation"));
    }

    @Test
    public void promptDoesNotShowBeforeItsTimeOrAfterThreeShows() {
        Application app = RuntimeEnvironment.getApplication();
        // One intermediate session is one short of the two that the first test used, so nothing is
        // started.
        SharedPreferences prefs = ratingPrefs(app, true, 1);
        RatingPromptManager.maybeShowRatingPrompt(app, "RoutePlannerSelectFragment");
        assertNull(shadowOf(app).getNextStartedActivity());

        // the initial prompt needs five sessions and an hour since the prompt session date
        ratingPrefs(app, false, 0).edit().putInt("ratingPromptSessionCount", 5)
                .putLong("ratingPromptSessionDate", System.currentTimeMillis() - 10 * 60 * 1000).commit();
        // Five sessions are enough, but only ten minutes have passed since the session date, so
        // the hour rule alone holds back the initial prompt.
        RatingPromptManager.maybeShowRatingPrompt(app, "HomeActivity");
        assertNull(shadowOf(app).getNextStartedActivity());

        // Every other value matches the first test, so only the three earlier shows stop the
        // prompt. prefs is the same preferences file, so stepTwoHasBeenSeen staying false shows
        // the manager wrote nothing.
        ratingPrefs(app, true, 2).edit().putInt("numberOverallRatingShows", 3).commit();
        RatingPromptManager.maybeShowRatingPrompt(app, "RoutePlannerSelectFragment");
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(prefs.getBoolean("stepTwoHasBeenSeen", false));
    }
}
