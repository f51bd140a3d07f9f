/*
 * Drives the tweets screen against a local server that answers from a JSON file in a temporary
 * folder. up writes two tweets, starts the server and publishes its address as the mps_base system
 * property, and down clears the property and stops the server. Each test opens the screen through
 * openTweets, which waits for the refresh to end. The tests then check the adapter's items and
 * which of the list and the empty view is shown.
 */
package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import uk.co.teldera.backend.MpsServer;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/** Tweets: the travel alerts served for the tweets rid, the failed request, and the card swiped away. */
@RunWith(RobolectricTestRunner.class)
public class TwitterStatusFragmentTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MpsServer server;
    File data;

    @Before
    public void up() throws Exception {
        data = folder.newFile("tweets.json");
        // The first text holds the HTML entity &amp;, and listsTheServedTweets expects it shown as
        // a plain &; the minutes_ago values 5 and 90 are the ones its time labels are checked
        // against.
        Files.write(data.toPath(), ("{\"tweets\":[{\"id\":\"1\",\"user\":\"isubway\",\"icon-url\":\"\",\"text\":\"Ginza line: minor delays &amp; crowding\",\"minutes_ago\":5},"
                + "{\"id\":\"2\",\"user\":\"isubway\",\"icon-url\":\"\",\"text\":\"Good service on all lines\",\"minutes_ago\":90}]}").getBytes(StandardCharsets.UTF_8));
        // The port argument is 0 and the address is read back through baseUrl, so no fixed port is
        // written into the test.
        server = MpsServer.start(data, 0);
        System.setProperty("mps_base", server.baseUrl());
    }

    @After
    public void down() {
        System.clearProperty("mps_base");
        server.stop();
    }

    static TwitterStatusFragment openTweets() throws InterruptedException {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        home.navigateTo(R.id.drawer_twitter, new Bundle());
        ShadowLooper.idleMainLooper();
        TwitterStatusFragment fragment = (TwitterStatusFragment) home.getSupportFragmentManager().findFragmentByTag("TwitterStatusFragment");
        // The loop runs at most 500 rounds of 10 ms, about five seconds: the sleep gives the
        // request time off the main thread, and idle runs what it posted back. If the bound is
        // hit, the fragment is returned still refreshing and the caller's assertFalse fails.
        for (int i = 0; i < 500 && fragment.swipeRefresh.isRefreshing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return fragment;
    }

    @Test
    public void listsTheServedTweets() throws Exception {
        TwitterStatusFragment fragment = openTweets();

        assertFalse(fragment.swipeRefresh.isRefreshing());
        assertEquals(2, fragment.tweetAdapter.getItemCount());
        assertEquals("Ginza line: minor delays & crowding", fragment.tweetAdapter.tweets.get(0).text);
        // Five minutes shows as 5m, while 90 minutes is expected as 1h, so the hour label drops
        // the remaining 30 minutes.
        assertEquals("5m", fragment.tweetAdapter.tweets.get(0).timeAgo);
        assertEquals("1h", fragment.tweetAdapter.tweets.get(1).timeAgo);
        assertEquals(View.VISIBLE, fragment.tweetList.getVisibility());
        assertEquals(View.GONE, fragment.emptyView.getVisibility());
    }

    @Test
    public void failedRequestShowsTheEmptyState() throws Exception {
        // the server answers no tweets rid: HTTP 404
        Files.write(data.toPath(), "{\"tweets_rid\":\"none\"}".getBytes(StandardCharsets.UTF_8));

        TwitterStatusFragment fragment = openTweets();

        assertFalse(fragment.swipeRefresh.isRefreshing());
        assertEquals(0, fragment.tweetAdapter.getItemCount());
        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.tweetList.getVisibility());
    }

    @Test
    public void aSwipedAwayCardStaysAwayOnTheNextVisit() throws Exception {
        // The card is dragged half its own width to the right, with events 10 ms apart, and
        // idleFor then lets a second of main-looper time pass so the dismissal can finish.
        View card = openTweets().twitterCard;
        assertEquals(View.VISIBLE, card.getVisibility());
        float across = card.getWidth() / 2f;
        card.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10 + across, 10, 0));
        card.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10 + across, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // A second openTweets builds a fresh HomeActivity, so the card being gone there means the
        // swipe was kept beyond the first activity.
        assertEquals(View.GONE, openTweets().twitterCard.getVisibility());
    }
}
