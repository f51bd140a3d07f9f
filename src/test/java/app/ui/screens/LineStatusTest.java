/*
 * Tests the line status list, its alert bells and notification settings, and two web pages reached
 * from the navigation drawer, against a stub server fed from a temporary JSON file. start writes
 * the file and starts the server on it, points mps_base at it, clears the LineStatusManager
 * singleton and builds HomeActivity. writeStates can rewrite the file later, so a refresh reads
 * new states. openLineStatus navigates to the screen and waits for the progress bar to go; rows
 * then forces a layout and turns the visible rows into strings for the asserts. Settings are
 * checked through the lines, days and times that LineNotificationManager returns.
 */
package app.ui.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.status.sync.LineNotificationManager;
import app.status.sync.LineStatusManager;
import uk.co.teldera.backend.MpsServer;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.view.CircleButton;
import uk.co.teldera.tokyometro.R;

/** Line status with its notification settings, and the planned changes / Oyster pages. */
@RunWith(RobolectricTestRunner.class)
public class LineStatusTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MpsServer server;
    File data;
    HomeActivity activity;

    @Before
    public void start() throws Exception {
        data = tmp.newFile("lines.json");
        writeStates("Good Service", "Minor Delays");
        server = MpsServer.start(data, 0);
        System.setProperty("mps_base", server.baseUrl());
        // Cleared so the activity built next does not reuse a manager, or its request, from an
        // earlier test.
        LineStatusManager.instance = null;
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
    }

    @After
    public void stop() {
        System.clearProperty("mps_base");
        server.stop();
    }

    /**
     * Ginza's reason is always empty and Marunouchi's is a fixed signal fault; only the two states
     * vary. They are placed into the JSON unescaped, so callers pass plain words without quote
     * marks.
     */
    void writeStates(String ginza, String marunouchi) throws Exception {
        Files.write(data.toPath(), ("{\"lines\":[{\"mxd_id\":\"ginza\",\"name\":\"Ginza\",\"status\":\"" + ginza + "\",\"reason\":\"\"},"
                + "{\"mxd_id\":\"marunouchi\",\"name\":\"Marunouchi\",\"status\":\"" + marunouchi
                + "\",\"reason\":\"Signal fault at Tokyo.\"}]}").getBytes());
    }

    /**
     * At most 500 rounds of 10 ms with main-looper work in each round; on timeout it returns
     * quietly and leaves the failure to the asserts.
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    LineStatusFragment openLineStatus() throws Exception {
        activity.navigateTo(R.id.drawer_line_status, null);
        LineStatusFragment fragment = (LineStatusFragment) activity.getSupportFragmentManager().findFragmentByTag("LineStatusFragment");
        waitFor(() -> fragment.progressBar.getVisibility() == View.GONE);
        return fragment;
    }

    /** The rows the list shows: headers, and "line: state" for lines with an issue. */
    static List<String> rows(LineStatusFragment fragment) {
        // Running 200 ms of main-looper time first lets pending list updates run before the forced
        // layout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        RecyclerView list = fragment.recyclerView;
        // An exact 480 px width and up to 3000 px of height give the list room to lay out every
        // row the tests expect, so getChildCount covers them all.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, 3000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView header = row.findViewById(R.id.line_status_header_text);
            TextView name = row.findViewById(R.id.line_status_name);
            TextView issue = row.findViewById(R.id.line_status_issues_header);
            TextView time = row.findViewById(R.id.notification_time_text);
            // Rows are told apart by the views they hold: a section header, the alerts row with
            // its time text, or a line row. A line row with a hidden name adds nothing, and one
            // without a visible issue gives only its name, as with Ginza in the first test.
            if (header != null) {
                rows.add(header.getText().toString());
            } else if (time != null) {
                rows.add("alerts: " + time.getText());
            } else if (name.getVisibility() == View.VISIBLE) {
                rows.add(name.getText() + (issue.getVisibility() == View.VISIBLE ? ": " + issue.getText() : ""));
            }
        }
        return rows;
    }

    @Test
    public void showsTheServedStatesAndRefreshReloadsThem() throws Exception {
        LineStatusFragment fragment = openLineStatus();

        assertEquals(View.VISIBLE, fragment.recyclerView.getVisibility());
        // Lines with a problem come under Issues and the rest under Good service. Ginza has no
        // issue text, so only its name appears.
        assertEquals("[Issues, Marunouchi: Minor Delays, Good service, Ginza]", rows(fragment).toString());

        writeStates("Part Suspended", "Good Service");
        // onRefresh is called directly rather than by a swipe. The rewritten file moves Ginza
        // under Issues and Marunouchi under Good service.
        fragment.onRefresh();
        waitFor(() -> fragment.progressBar.getVisibility() == View.GONE);

        assertEquals("[Issues, Ginza: Part Suspended, Good service, Marunouchi]", rows(fragment).toString());
    }

    @Test
    public void refreshAfterTheFirstVisitTooltipKeepsTheList() throws Exception {
        LineStatusFragment fragment = openLineStatus();
        // Counted before any tooltip is added, so that after the refresh the same count shows none
        // was left behind.
        int withoutTooltips = fragment.adapter.rootViewGroup.getChildCount();
        // rows lays out the list so that child 3 exists. With Issues, Marunouchi and Good service
        // above it, index 3 is the Ginza row.
        rows(fragment);
        fragment.recyclerView.getChildAt(3).findViewById(R.id.line_status_alert_image).performClick(); // Ginza's bell
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));   // "Tap to choose when you get alerts"

        fragment.onRefresh();
        waitFor(() -> fragment.progressBar.getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // The alerts row now sits on top with the default days and time bands set by the bell tap.
        // The count matching its first value shows the tooltip was removed.
        assertEquals("[alerts: Weekdays, Morning rush hour, Midday, Evening rush hour, Issues, Marunouchi: Minor Delays, Good service, Ginza]", rows(fragment).toString());
        assertEquals(withoutTooltips, fragment.adapter.rootViewGroup.getChildCount());
    }

    @Test
    public void aFailedRequestShowsTheEmptyView() throws Exception {
        server.stop();
        LineStatusFragment fragment = openLineStatus();

        assertEquals(View.VISIBLE, fragment.emptyView.getVisibility());
        assertEquals(View.GONE, fragment.recyclerView.getVisibility());
    }

    @Test
    public void notificationSettingsAreSavedAndShownAgain() throws Exception {
        LineStatusFragment lineStatus = openLineStatus();
        rows(lineStatus);
        lineStatus.recyclerView.getChildAt(3).findViewById(R.id.line_status_alert_image).performClick(); // Ginza's bell
        assertArrayEquals(new String[]{"ginza"}, LineNotificationManager.getInstance().getLines());
        // The first bell tap adds the alerts row at the top, so the rows below shift down by one.
        assertEquals("alerts: Weekdays, Morning rush hour, Midday, Evening rush hour", rows(lineStatus).get(0));
        // With the alerts row added, index 2 is Marunouchi (alerts, Issues, Marunouchi). After the
        // next layout Ginza is at index 4.
        lineStatus.recyclerView.getChildAt(2).findViewById(R.id.line_status_alert_image).performClick(); // Marunouchi's bell
        assertArrayEquals(new String[]{"ginza", "marunouchi"}, LineNotificationManager.getInstance().getLines());
        // Lays the list out again after the second tap, so the indices read below match the
        // current rows.
        rows(lineStatus);
        lineStatus.recyclerView.getChildAt(4).findViewById(R.id.line_status_alert_image).performClick(); // Ginza's bell again
        assertArrayEquals(new String[]{"marunouchi"}, LineNotificationManager.getInstance().getLines());

        lineStatus.recyclerView.getChildAt(0).performClick();   // the alerts row opens the settings
        View settings = activity.getSupportFragmentManager().findFragmentByTag("NotificationSettings").getView();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_button_custom)).isChecked());
        settings.findViewById(R.id.radio_button_weekends).performClick();
        settings.findViewById(R.id.done_button).performClick();
        // Choosing weekends and then done stores the two weekend days and the single All+Day time
        // band.
        assertArrayEquals(new String[]{"saturday", "sunday"}, LineNotificationManager.getInstance().getDays());
        assertArrayEquals(new String[]{"All+Day"}, LineNotificationManager.getInstance().getTimes());

        // After a refresh the alerts row shows the saved choice, and reopening the settings checks
        // the matching radio button.
        lineStatus.onRefresh();
        waitFor(() -> lineStatus.progressBar.getVisibility() == View.GONE);
        assertEquals("alerts: Weekends", rows(lineStatus).get(0));
        lineStatus.recyclerView.getChildAt(0).performClick();
        settings = activity.getSupportFragmentManager().findFragmentByTag("NotificationSettings").getView();
        assertTrue(((RadioButton) settings.findViewById(R.id.radio_button_weekends)).isChecked());

        // custom days and time bands
        settings.findViewById(R.id.radio_button_custom).performClick();
        // The custom screen starts from the saved weekend choice, with Saturday selected and all
        // day on. Pressing Monday, turning all day off and ticking midday saves Monday after the
        // weekend days, with Midday as the only band.
        View custom = activity.getSupportFragmentManager().findFragmentByTag("NotificationCustomSettingsFragment").getView();
        assertTrue(((CircleButton) custom.findViewById(R.id.circle_saturday)).selected);
        assertTrue(((Switch) custom.findViewById(R.id.all_day_checkbox)).isChecked());
        ((CircleButton) custom.findViewById(R.id.circle_monday)).setPressed(true);
        ((Switch) custom.findViewById(R.id.all_day_checkbox)).setChecked(false);
        ((CheckBox) custom.findViewById(R.id.midday_checkbox)).setChecked(true);
        custom.findViewById(R.id.done_button).performClick();
        assertArrayEquals(new String[]{"saturday", "sunday", "monday"}, LineNotificationManager.getInstance().getDays());
        assertArrayEquals(new String[]{"Midday"}, LineNotificationManager.getInstance().getTimes());
    }

    @Test
    public void plannedChangesLoadsItsPageAndTheOfflinePage() {
        activity.navigateTo(R.id.drawer_planned_service_changes, null);
        PlannedChangesFragment fragment = (PlannedChangesFragment) activity.getSupportFragmentManager().findFragmentByTag("PlannedChangesFragment");
        WebView web = fragment.webView;
        assertEquals(activity.getString(R.string.planned_changes_url), shadowOf(web).getLastLoadedUrl());

        // an image of the page that fails to load leaves the page
        shadowOf(web).getWebViewClient().onReceivedError(web, request(false), null);
        assertEquals(activity.getString(R.string.planned_changes_url), shadowOf(web).getLastLoadedUrl());
        // offline: the WebView reports the page's own load error to its client
        shadowOf(web).getWebViewClient().onReceivedError(web, request(true), null);
        // Only a main-frame error makes the client load the bundled offline page.
        assertEquals("file:///android_asset/NoInternetConnection.html", shadowOf(web).getLastLoadedUrl());
    }

    /** A WebView's request, for the page itself (main frame) or for a part of it. */
    static WebResourceRequest request(boolean forMainFrame) {
        // A dynamic proxy stands in for the interface. isForMainFrame returns the given flag and
        // every other method returns false, so a call to a method that does not return a boolean
        // would throw.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("isForMainFrame") && forMainFrame);
    }

    @Test
    public void oysterLoadsItsPage() {
        activity.navigateTo(R.id.drawer_balance, null);
        OysterFragment fragment = (OysterFragment) activity.getSupportFragmentManager().findFragmentByTag("OysterFragment");
        // The page URL is loaded as soon as the screen opens, without any wait, and the activity
        // title is taken from the screen's title string.
        assertEquals(activity.getString(R.string.oyster_url), shadowOf(fragment.webView).getLastLoadedUrl());
        assertEquals(activity.getString(R.string.title_oyster), activity.getTitle().toString());
    }
}
