/*
 * Drives route planning through the real home activity and checks each stage of the flow: the
 * planner with preset stations, the list of candidate routes, the results screen with its map
 * steps, back navigation and the station search round trip. The helpers build on one another.
 * start creates the activity, openPlanner shows the planner with preset station ids, plan presses
 * calculate and returns the route list, and openFirstResult taps that list's first row to reach
 * the results screen. Each helper idles the main looper after acting, so fragment transactions
 * have committed before the fragment manager is searched by tag.
 */
package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import app.map.overlay.RouteMapFragment2;
import app.onboarding.OnboardingManager;
import app.route.results.RouteLeg;
import app.route.results.RouteRowHolder;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.RateAppActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.tokyometro.R;

/**
 * Route planner on the shipped day map: Shibuya (0, Ginza Line) to Shinjuku (7, Marunouchi Line) changes
 * at Akasaka-mitsuke (2); the direction names of link.dat / direction.dat are Asakusa (+1) and Shinjuku (-2).
 */
@RunWith(RobolectricTestRunner.class)
public class RoutePlannerTest {

    /**
     * Station ids in the shipped map data; every title, line name and cost asserted below depends
     * on that data.
     */
    static final int SHIBUYA = 0;
    static final int SHINJUKU = 7;
    static final int AKASAKA_MITSUKE = 2;
    static final int KASUMIGASEKI = 10;

    /**
     * setup() takes the activity through create, start, resume and visible. The looper is then
     * idled so that work posted during startup has run.
     */
    static HomeActivity start() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Opens the planner as the station popup's plan-route button does, with the stations preset. */
    static RoutePlannerFragment openPlanner(HomeActivity activity, Bundle args) {
        // Shows the dialog host tag but looks up the planner by its own tag, so the host is
        // expected to add the planner itself.
        activity.showFragment(DialogHost.TAG, args, null);
        // Commits the pending transaction; without it findFragmentByTag would return null.
        ShadowLooper.idleMainLooper();
        return (RoutePlannerFragment) activity.getSupportFragmentManager().findFragmentByTag(RoutePlannerFragment.TAG);
    }

    /**
     * Returns the route list fragment, or null when calculating did not open one. The bundle keys
     * are the ones the planner reads for its preset stations.
     */
    static RoutePlannerSelectFragment plan(HomeActivity activity, int from, int to) {
        Bundle args = new Bundle();
        args.putInt("from_station_id", from);
        args.putInt("to_station_id", to);
        RoutePlannerFragment planner = openPlanner(activity, args);
        // The calculate button opens the route list; the idle that follows lets that fragment
        // commit.
        planner.getView().findViewById(R.id.calculate_fab).performClick();
        ShadowLooper.idleMainLooper();
        return (RoutePlannerSelectFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment");
    }

    /**
     * Depth-first walk that appends the text of every shown TextView in tree order, buttons
     * included, since Button extends TextView. isShown is also false when an ancestor is hidden,
     * so texts inside collapsed sections are left out.
     */
    static void collectTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * The tests pass this list's toString as the failure message, so a failed contains check
     * prints every text that was visible.
     */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collectTexts(view, texts);
        return texts;
    }

    @Test
    public void planningGivesTheInterchangeRoute() {
        HomeActivity activity = start();
        RoutePlannerSelectFragment results = plan(activity, SHIBUYA, SHINJUKU);

        assertNotNull(results);
        // Exactly one candidate route is expected for this pair of stations.
        assertEquals(1, results.timetableResults.size());
        RouteRowHolder route = results.timetableResults.get(0);
        assertEquals(2, route.legs.size());
        RouteLeg first = route.legs.get(0);
        RouteLeg second = route.legs.get(1);
        assertEquals("Ginza Line", first.line.name);
        assertEquals("Shibuya (G01)", first.fromLocation.getTitle());
        assertEquals("Akasaka-mitsuke (G05, M13)", first.toLocation.getTitle());
        assertEquals("Asakusa", first.towards);
        assertEquals("Marunouchi Line", second.line.name);
        // The change station is compared by identity rather than by title, so the second leg must
        // start at the same station the first ends at.
        assertEquals(first.toLocation.getIdentity(), second.fromLocation.getIdentity());
        assertEquals("Shinjuku (M08)", second.toLocation.getTitle());
        assertEquals("Shinjuku", second.towards);
        // stations passed: Shibuya, Omote-sando, Akasaka-mitsuke, Yotsuya, Shinjuku; link costs 2+4+3+2+5
        assertEquals(5, route.lines.size());
        // lines holds one entry per station passed, five here. visibleCount must equal the summed
        // link cost, the 16 the results screen later shows.
        assertEquals(16, route.visibleCount);

        RecyclerView list = results.getView().findViewById(R.id.route_select_list);
        // Reads only the visible texts of the route list, so the popular-route label must be shown
        // on a row and not merely set on a hidden view.
        assertTrue(texts(list).toString(), texts(list).contains(activity.getString(R.string.popular_route)));
    }

    @Test
    public void planningWithoutDestinationShowsTheMissingStationMessage() {
        HomeActivity activity = start();
        Bundle args = new Bundle();
        args.putInt("from_station_id", SHIBUYA);
        RoutePlannerFragment planner = openPlanner(activity, args);

        planner.getView().findViewById(R.id.calculate_fab).performClick();
        ShadowLooper.idleMainLooper();

        // With no destination the planner leaves toLocation null and opens no route list. The
        // message is searched for in the whole window, so it is found wherever the planner shows
        // it.
        assertNull(planner.toLocation);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerSelectFragment"));
        List<String> shown = texts(activity.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains(activity.getString(R.string.route_planner_missing_station)));
    }

    /**
     * Tapping adapter position 0 needs a bound row. findViewHolderForAdapterPosition returns null
     * when there is none, and this line then throws.
     */
    static RoutePlannerResultsFragment openFirstResult(HomeActivity activity, int from, int to) {
        RoutePlannerSelectFragment results = plan(activity, from, to);
        RecyclerView list = results.getView().findViewById(R.id.route_select_list);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The results screen is registered under the base fragment's tag, not under its own class
        // name.
        return (RoutePlannerResultsFragment) activity.getSupportFragmentManager().findFragmentByTag("RoutePlannerResultBaseFragment");
    }

    @Test
    public void resultsScreenOpensForThePlannedRoute() {
        HomeActivity activity = start();
        RoutePlannerResultsFragment resultsScreen = openFirstResult(activity, SHIBUYA, SHINJUKU);

        assertNotNull(resultsScreen);
        // The screen must show both tab labels, all three station titles and the route total 16.
        assertTrue(resultsScreen.isVisible());
        List<String> shown = texts(resultsScreen.getView());
        assertTrue(shown.toString(), shown.contains("Summary"));
        assertTrue(shown.toString(), shown.contains("Map"));
        assertTrue(shown.toString(), shown.contains("Shibuya (G01)"));
        assertTrue(shown.toString(), shown.contains("Akasaka-mitsuke (G05, M13)"));
        assertTrue(shown.toString(), shown.contains("Shinjuku (M08)"));
        assertTrue(shown.toString(), shown.contains("16"));
        assertSegmentImagesLoaded(resultsScreen);
    }

    /** Lays the results list out: every segment row below the header shows its image from the assets. */
    static void assertSegmentImagesLoaded(RoutePlannerResultsFragment resultsScreen) {
        // Lays the list out by hand so that the ListView creates its row views; without a layout
        // pass getChildCount stays 0 and the loop checks nothing. The raw sizes passed to measure
        // decode as UNSPECIFIED mode specs.
        ListView list = resultsScreen.getView().findViewById(R.id.routeList);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // Starts at 1 to skip the header row, which has no segment image.
        for (int i = 1; i < list.getChildCount(); i++) {
            assertNotNull(((ImageView) list.getChildAt(i).findViewById(R.id.segmentImage)).getDrawable());
        }
    }

    @Test
    public void theWalkBetweenKasumigasekiAndAkasakaMitsukeIsShownAsAWalk() {
        HomeActivity activity = start();
        RoutePlannerResultsFragment resultsScreen = openFirstResult(activity, KASUMIGASEKI, AKASAKA_MITSUKE);

        // routeResult is the route the screen was opened with. Between these two stations it is a
        // single leg of type 2 on a line named Walk.
        RouteRowHolder route = resultsScreen.routeResult;
        assertEquals(1, route.legs.size());
        assertEquals(2, route.legs.get(0).type);
        assertEquals("Walk", route.legs.get(0).line.name);
        List<String> shown = texts(resultsScreen.getView());
        assertTrue(shown.toString(), shown.contains("Step 1 of 2: Start at Kasumigaseki (H07). Walk to Akasaka-mitsuke (G05, M13)."));
        assertSegmentImagesLoaded(resultsScreen);
    }

    @Test
    public void theRouteMapAsksForNoLocationWhileOnboardingIsInProgress() {
        HomeActivity activity = start();
        // The flag is static, so the finally block resets it even when an assertion fails, keeping
        // it from leaking into later tests in the same process.
        OnboardingManager.onboardingInProgress = true;
        try {
            openFirstResult(activity, SHIBUYA, SHINJUKU);
            // Opening the results shows the route map; with onboarding in progress the activity
            // must have recorded no permission request.
            assertNull(shadowOf(activity).getLastRequestedPermission());
        } finally {
            OnboardingManager.onboardingInProgress = false;
        }
    }

    @Test
    public void backGoesFromTheResultsToTheirListThenThePlannerAndLeavesFromTheMap() {
        HomeActivity activity = start();
        // Seeds the rating preferences with these values, after which leaving the results is
        // expected to start RateAppActivity. commit() writes them synchronously, before the
        // activity reads them.
        activity.getSharedPreferences("AppRatingPreferences", 0).edit()
                .putBoolean("hasSeenInitialRating", true).putInt("numberIntermediateSessions", 2).commit();
        openFirstResult(activity, SHIBUYA, SHINJUKU);

        // The first back press returns from the results to their list, and the second returns to
        // the planner.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getAttachedFragment() instanceof RoutePlannerSelectFragment);
        assertTrue(activity.getAttachedFragment().isVisible());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.getAttachedFragment() instanceof RoutePlannerFragment);
        assertTrue(activity.getAttachedFragment().isVisible());
        Intent started = shadowOf(activity).getNextStartedActivity();
        // Skips started intents until RateAppActivity is found. If it was never started, started
        // becomes null and the test fails with an exception.
        while (!RateAppActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity(); // the onboarding of a fresh install comes first
        }
        // After both back presses the activity must still be running.
        assertFalse(activity.isFinishing());

        // From the map screen, a back press finishes the activity.
        activity.navigateTo(R.id.drawer_map, null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nextAndPreviousStepThroughTheLegs() {
        HomeActivity activity = start();
        RoutePlannerResultsFragment resultsScreen = openFirstResult(activity, SHIBUYA, SHINJUKU);
        RouteMapFragment2 map = null;
        // Searches the results screen's child fragments for the route map; if there are several,
        // the last match wins.
        for (androidx.fragment.app.Fragment child : resultsScreen.getChildFragmentManager().getFragments()) {
            if (child instanceof RouteMapFragment2) {
                map = (RouteMapFragment2) child;
            }
        }
        assertNotNull(map);
        // The same TextView is reused for every step, so its text is read again after each button
        // press.
        TextView step = map.getView().findViewById(R.id.route_layout_text);
        String first = step.getText().toString();
        // Two legs give three steps: start, change and arrive.
        assertTrue(first, first.startsWith("Step 1 of 3: Start at Shibuya (G01)."));
        assertTrue(first, first.contains("Take the Ginza Line towards Asakusa."));

        // The text is read again with no idle in between, so the right button must update the step
        // synchronously.
        map.getView().findViewById(R.id.route_layout_button_right).performClick();
        String second = step.getText().toString();
        assertTrue(second, second.startsWith("Step 2 of 3: Change at Akasaka-mitsuke (G05, M13)."));
        assertTrue(second, second.contains("Take the Marunouchi Line towards Shinjuku."));

        map.getView().findViewById(R.id.route_layout_button_right).performClick();
        assertTrue(step.getText().toString(), step.getText().toString().startsWith("Step 3 of 3: Arrive at Shinjuku (M08)."));

        // Stepping back must give exactly the text that step 2 showed before.
        map.getView().findViewById(R.id.route_layout_button_left).performClick();
        assertEquals(second, step.getText().toString());
    }

    @Test
    public void searchScreenReturnsThePickedStation() {
        HomeActivity activity = start();
        // Opened from the drawer, the planner starts with no preset stations.
        activity.navigateTo(R.id.drawer_plan_route, null);
        ShadowLooper.idleMainLooper();
        RoutePlannerFragment planner = (RoutePlannerFragment) activity.getSupportFragmentManager().findFragmentByTag(RoutePlannerFragment.TAG);

        // Tapping the from field starts SearchActivity for a result. The recorded request is kept
        // so that its intent can be answered below.
        planner.getView().findViewById(R.id.fromStation).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchActivity.class.getName(), request.intent.getComponent().getClassName());

        // The search activity is built from the recorded intent, so it receives the extras the
        // planner sent.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        ((EditText) search.findViewById(R.id.search_text)).setText("shib");
        ListView list = search.findViewById(R.id.search_results);
        // The partial name "shib" must leave Shibuya as the only match.
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Shibuya (G01)", list.getAdapter().getItem(0));
        // A click on position 0 with a null view picks the first result; the search screen then
        // sets its result.
        list.performItemClick(null, 0, 0);

        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());
        Intent picked = shadowOf(search).getResultIntent();
        // The result carries the station as a parcelable and, under a second key, its type.
        SearchableLocation station = picked.getParcelableExtra("SEARCH_RESULT_PARCELABLE");
        assertEquals(SHIBUYA, station.getIdentity());
        assertEquals(SearchableLocation.Type.STATION, picked.getParcelableExtra("SEARCH_RESULT_TYPE"));

        // Hands the result back to the home activity with the original request intent. The planner
        // must then fill its from field and fromLocation.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, picked);
        ShadowLooper.idleMainLooper();
        assertEquals("Shibuya (G01)", ((TextView) planner.getView().findViewById(R.id.fromStation)).getText().toString());
        assertEquals(SHIBUYA, planner.fromLocation.getIdentity());
    }
}
