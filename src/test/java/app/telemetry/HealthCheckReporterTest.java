/*
 * Checks that coming back to the foreground after a long enough spell in the background sends a
 * health check to a local stub server and logs a success event. A Robolectric shadow replaces
 * FirebaseAnalytics.logEvent so that event names go into a static list. up starts the stub server
 * from sample data and points the mps_base property at it; down undoes that and turns off the
 * analytics switches the test set. The test backgrounds HomeActivity, moves the stored session end
 * back, enables analytics and brings the activity back, then polls for the success event.
 */
package app.telemetry;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import n.a.a.analytics.Analytics;

import uk.co.teldera.backend.MpsServer;
import uk.co.teldera.isubway.ui.HomeActivity;

/** Health check: the app going to the background and back sends one to the server and logs its result. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HealthCheckReporterTest.RecordingFirebaseAnalytics.class)
public class HealthCheckReporterTest {
    MpsServer server;

    /** Firebase Analytics that records the events logged instead of sending them. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingFirebaseAnalytics {
        /**
         * Static because Robolectric creates shadow instances itself, so the test reaches the
         * events through the class. A copy-on-write list lets the test thread read it while
         * another thread adds to it.
         */
        static final List<String> events = new CopyOnWriteArrayList<>();

        @Implementation
        protected void logEvent(String name, Bundle params) {
            events.add(name);
        }
    }

    @Before
    public void up() throws Exception {
        server = MpsServer.start(new File("stubs/uk/co/teldera/backend/sample-data.json"), 0);
        System.setProperty("mps_base", server.baseUrl());
    }

    @After
    public void down() {
        // Both fields are set by hand in the test, so they are reset here so that later tests
        // start with analytics off and no instance.
        Analytics.isBuildEnabled = false;
        Analytics.firebaseAnalytics = null;
        System.clearProperty("mps_base");
        server.stop();
    }

    boolean healthCheckReceived() {
        // The list is locked while it is iterated, since the server may add queries from its own
        // thread during the loop.
        synchronized (server.received) {
            for (String query : server.received) {
                // Both parameters must appear in the same query for it to count as the health
                // check.
                if (query.contains("rid=healthcheck") && query.contains("app=isubway")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void healthCheckIsSentWhenTheAppComesBackToTheForeground() throws Exception {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        ShadowLooper.idleMainLooper();

        home.pause().stop();
        // After the activity is paused and stopped, onTrimMemory with TRIM_MEMORY_UI_HIDDEN tells
        // the app that its UI went to the background.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        // back after 11 s in the background (a session that ended less than 10 s ago goes on, no new check)
        SharedPreferences healthcheck = RuntimeEnvironment.getApplication().getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
        // Moving the stored end 11000 ms earlier makes the gap on return 11 s, past the 10 s
        // limit. A missing value reads as 0 and becomes -11000.
        healthcheck.edit().putLong("lastsessionend", healthcheck.getLong("lastsessionend", 0) - 11000).commit();
        Analytics.isBuildEnabled = true;
        // Analytics is switched on only after backgrounding, so the recorded events come from the
        // return and not from the first start.
        Analytics.firebaseAnalytics = Shadow.newInstanceOf(FirebaseAnalytics.class);
        home.restart().start().resume();

        // Up to 500 rounds of 10 ms, about five seconds plus idle time. Each round runs posted
        // main-thread work so that the response handling can log its event.
        for (int i = 0; i < 500 && !RecordingFirebaseAnalytics.events.contains("healthcheck_success"); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The failure messages print the received queries and the recorded events, to show what
        // did arrive.
        assertTrue(server.received.toString(), healthCheckReceived());
        assertTrue(RecordingFirebaseAnalytics.events.toString(), RecordingFirebaseAnalytics.events.contains("healthcheck_success"));
    }
}
