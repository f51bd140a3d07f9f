/*
 * Exercises the arrival board, departures and first/last train screens of HomeActivity against a
 * local stub server loaded with sample data. start points the mps_base property at the server,
 * builds the activity and sets StationInfoFragment.activeMap to 0; stop clears the property and
 * stops the server, which some tests stop early to get a refused connection. Each test opens a
 * fragment with showFragment and a station bundle, drives it with clicks, and polls with waitFor
 * while the main looper runs. It then reads the shown text through texts. Load progress is read
 * from the screens' fields, such as departuresState and displayMode.
 */
package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.teldera.backend.MpsServer;
import uk.co.teldera.isubway.model.Arrival;
import uk.co.teldera.isubway.ui.HomeActivity;

/** Arrival boards, departures and first/last trains, served by the local backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ArrivalsDeparturesTest {
    /**
     * Station ids passed to the screens. The tests show GINZA with three lines and trains, and
     * SHIBUYA with no arrivals.
     */
    static final int GINZA = 3, SHIBUYA = 0;
    MpsServer server;
    HomeActivity home;

    @Before
    public void start() throws Exception {
        server = MpsServer.start(new File("stubs/uk/co/teldera/backend/sample-data.json"), 0);
        System.setProperty("mps_base", server.baseUrl());
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        StationInfoFragment.activeMap = 0;
    }

    @After
    public void stop() {
        System.clearProperty("mps_base");
        server.stop();
    }

    /**
     * Polls up to 500 times, 10 ms apart, running main-looper work each time. It returns without
     * failing on timeout, so the asserts that follow catch a screen that never finished. The last
     * idle runs work posted by the step that made done true.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Both keys are read by the screens; active map 0 matches the value set in start.
     */
    Bundle station(int stationId) {
        Bundle args = new Bundle();
        args.putInt("station-id", stationId);
        args.putInt("active-map", 0);
        return args;
    }

    /**
     * Collects the text of every visible TextView under view, depth first in child order. A view
     * that is not VISIBLE hides its whole subtree, and an empty TextView still adds an empty
     * string.
     */
    static ArrayList<String> texts(View view) {
        ArrayList<String> out = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out;
    }

    String lineStatusAnswer() throws Exception {
        // The line status answer is fetched straight from the stub server and given to the arrival
        // screen in its arguments.
        try (InputStream in = new URL(server.baseUrl() + "?cid=test&rid=linestatus").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void arrivalBoardsListTheStationsLinesAndOpenALinesTrains() throws Exception {
        Bundle args = station(GINZA);
        args.putString("station-status-response", lineStatusAnswer());
        home.showFragment("ArrivalBoardSelectionFragment", args, null);
        ArrivalBoardSelectionFragment selection = (ArrivalBoardSelectionFragment) home.activeFragment;
        // Waits until the adapter has routes. Layout is then forced by hand, because without
        // measure and layout the RecyclerView has no child views to read.
        waitFor(() -> selection.arrivalAdapter.routes.size() > 0);
        RecyclerView list = selection.getView().findViewById(uk.co.teldera.tokyometro.R.id.arrival_list);
        list.measure(1000, 2000);
        list.layout(0, 0, 1000, 2000);
        // Three rows for the station's three lines. The second route's key, TM-M, belongs to the
        // row clicked below.
        assertEquals(3, list.getChildCount());
        assertEquals("TM-M", selection.arrivalAdapter.routes.get(1).key);
        assertEquals("[Good Service]", texts(list.getChildAt(0)).toString());
        assertEquals("[Delays]", texts(list.getChildAt(1)).toString());

        // Clicking the second row swaps in ArrivalBoardFragment as the active fragment once the
        // main looper has run.
        list.getChildAt(1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ArrivalBoardFragment board = (ArrivalBoardFragment) home.activeFragment;
        RecyclerView trains = board.getView().findViewById(uk.co.teldera.tokyometro.R.id.arrival_board_list);
        trains.measure(1000, 2000);
        trains.layout(0, 0, 1000, 2000);
        // the Marunouchi train only, under its platform, and the line's delay above the board
        assertEquals("[3]", texts(trains.getChildAt(0)).toString());
        assertTrue(texts(trains.getChildAt(1)).toString(), texts(trains.getChildAt(1)).containsAll(java.util.Arrays.asList("Shinjuku", "Leaving Tokyo", "6 mins")));
        assertEquals(2, trains.getChildCount());
        assertEquals("Delays", board.issueHeader.getText().toString());
        assertEquals(View.VISIBLE, board.issueLayout.getVisibility());

        // Worked case for the wrap past midnight: 23:58 to 24:00 is 120 s and 00:00 to 00:03 is
        // 180 s. The expected ETA is therefore 300 s, not the plain difference of minus 86100 s.
        Arrival afterMidnight = new Arrival();
        afterMidnight.setEta("00:03:00", "23:58:00");   // due just after midnight, asked for just before
        assertEquals(300, afterMidnight.getEta());
    }

    @Test
    public void arrivalBoardsOfAStationWithoutTrainsSayNoResults() throws Exception {
        Bundle args = station(SHIBUYA);
        args.putString("station-status-response", lineStatusAnswer());
        home.showFragment("ArrivalBoardSelectionFragment", args, null);
        ArrivalBoardSelectionFragment selection = (ArrivalBoardSelectionFragment) home.activeFragment;
        waitFor(() -> server.received.size() > 0 && selection.infoText.getText().toString().equals("No results"));
        assertEquals("No results", selection.infoText.getText().toString());
        // No routes come back for this station, and the info label shows No results in place of a
        // list.
        assertEquals(0, selection.arrivalAdapter.routes.size());
    }

    @Test
    public void departuresOfTheChosenLineAreListedByPlatform() throws Exception {
        home.showFragment("StatusDeparturesFragment", station(GINZA), null);
        DepartureSelectorFragment selector = (DepartureSelectorFragment) home.activeFragment;
        ListView lines = selector.getView().findViewById(uk.co.teldera.tokyometro.R.id.line_status_list_view);
        // The selector lists the station's three lines without any wait, and each row shows a line
        // icon.
        assertEquals(3, lines.getAdapter().getCount());
        assertEquals(View.VISIBLE, lines.getAdapter().getView(0, null, lines).findViewById(uk.co.teldera.tokyometro.R.id.line_icon).getVisibility());
        lines.performItemClick(null, 0, 0);   // Ginza Line
        shadowOf(Looper.getMainLooper()).idle();
        DepartureResultsFragment results = (DepartureResultsFragment) home.activeFragment;
        // The tests wait for departuresState 3 after a successful load and 4 after a failed one.
        waitFor(() -> results.departuresState == 3);
        ListView table = results.listView;
        ArrayList<String> shown = new ArrayList<>();
        // Each row is built through the adapter's getView with no recycled view, so every row is
        // read without laying out the ListView.
        for (int i = 0; i < table.getAdapter().getCount(); i++) shown.addAll(texts(table.getAdapter().getView(i, null, table)));
        // Direction header, platform, then each destination with its next time and a follow-on.
        // The empty string is a visible TextView with no text between the two directions.
        assertEquals("[WESTBOUND, PLATFORM 1, Shibuya, 2 mins, and in 7, Omote-sando, 11 mins, , EASTBOUND, PLATFORM 2, Asakusa, Due, and in 5]", shown.toString());
        // The last query the server got must carry the station code and line id of the chosen
        // line.
        assertTrue(server.received.get(server.received.size() - 1).contains("p=stationcode:GNZ;lineid:ginza"));
    }

    @Test
    public void departuresThatCannotBeLoadedSayUnavailable() throws Exception {
        server.stop();   // connection refused
        home.showFragment("StatusDeparturesFragment", station(GINZA), null);
        DepartureSelectorFragment selector = (DepartureSelectorFragment) home.activeFragment;
        ListView lines = selector.getView().findViewById(uk.co.teldera.tokyometro.R.id.line_status_list_view);
        lines.performItemClick(null, 1, 0);   // Marunouchi Line
        shadowOf(Looper.getMainLooper()).idle();
        DepartureResultsFragment results = (DepartureResultsFragment) home.activeFragment;
        waitFor(() -> results.departuresState == 4);
        // A failed load leaves a single row that carries the unavailable message.
        assertEquals(1, results.listView.getAdapter().getCount());
        assertEquals("Departures are unavailable", texts(results.listView.getAdapter().getView(0, null, results.listView)).get(0));
    }

    @Test
    public void firstAndLastTrainsOfTheChosenLineArePerDay() throws Exception {
        home.showFragment("FirstLastLineFragment", station(GINZA), null);
        LineSelectFragment select = (LineSelectFragment) home.activeFragment;
        ListView lines = select.getView().findViewById(uk.co.teldera.tokyometro.R.id.line_selection_list);
        assertEquals(3, lines.getAdapter().getCount());
        lines.performItemClick(null, 0, 0);   // Ginza Line
        shadowOf(Looper.getMainLooper()).idle();
        FirstLastTrainsFragment times = (FirstLastTrainsFragment) home.activeFragment;
        // The wait ends on any displayMode other than 2. The assertion then expects 3 for loaded
        // times, and the last test expects 4 for a failed load.
        waitFor(() -> times.adapter.displayMode != 2);
        assertEquals(3, times.adapter.displayMode);
        ListView days = times.listView;
        // Seven rows, one per day, with Monday first. A day without data shows No information
        // available.
        assertEquals(7, days.getAdapter().getCount());
        ArrayList<String> monday = texts(days.getAdapter().getView(0, null, days));
        assertTrue(monday.toString(), monday.containsAll(java.util.Arrays.asList("05:01 to Shibuya", "05:03 to Asakusa", "00:05 to Shibuya", "00:10 to Ueno")));
        assertTrue(texts(days.getAdapter().getView(1, null, days)).contains("No information available"));
    }

    @Test
    public void firstAndLastTrainsThatCannotBeLoadedSayUnavailable() throws Exception {
        home.showFragment("FirstLastLineFragment", station(SHIBUYA), null);
        LineSelectFragment select = (LineSelectFragment) home.activeFragment;
        ListView lines = select.getView().findViewById(uk.co.teldera.tokyometro.R.id.line_selection_list);
        // The server is stopped after the line list is shown but before the click, so only the
        // timetable request fails.
        server.stop();
        lines.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        FirstLastTrainsFragment times = (FirstLastTrainsFragment) home.activeFragment;
        waitFor(() -> times.adapter.displayMode != 2);
        assertEquals(4, times.adapter.displayMode);
        assertTrue(texts(times.listView.getAdapter().getView(0, null, times.listView)).contains("Unavailable, please check your connection"));
    }
}
