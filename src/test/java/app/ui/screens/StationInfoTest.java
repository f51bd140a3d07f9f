/*
 * Robolectric tests that drive the station popup and its sub-screens inside a real HomeActivity,
 * backed by a local MpsServer. start() writes a one-facility data.json, copies a stub PDF into a
 * "files" folder beside it, starts the server and publishes its URL as the "mps_base" system
 * property before the activity is built, then injects station JSON into the static
 * StationInfoHoldFragment.stationMasterData. stop() undoes those in reverse so the next test
 * begins clean. The helpers idle the main looper, so posted fragment transactions and callbacks
 * run, and flatten list rows into "|"-joined strings for whole-list assertions. The two nested
 * shadows stand in for PdfRenderer so the PDF screen can render a page.
 */
package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import app.support.MpsUrlBuilder;
import station.json.StationJson;
import uk.co.teldera.backend.MpsServer;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.LineCoverageView;
import uk.co.teldera.isubway.ui.TaggedPlacesActivity;
import uk.co.teldera.tokyometro.R;

/** The station popup and its sub-screens for Ginza (station 3 of the shipped data). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StationInfoTest.ShadowPdfRenderer.class, StationInfoTest.ShadowPdfPage.class})
public class StationInfoTest {
    // JUnit gives each test a fresh temporary folder and deletes it after the test, so the data
    // file and PDF copy never leak between tests.
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    MpsServer server;
    HomeActivity activity;

    @Before
    public void start() throws Exception {
        File data = tmp.newFile("data.json");
        // The single planned lift closure here is the facility the lift-alerts test expects to
        // find in the status response.
        Files.write(data.toPath(), ("{\"lines\":[],\"facilities\":[{\"type\":\"lift\",\"date_commencing\":\"2026-12-01\","
                + "\"estimated_date_finishing\":\"2026-12-20\",\"reason\":\"Refurbishment\",\"affecting\":\"Ginza line platforms\","
                + "\"planned\":true,\"affects_lines\":\"Ginza\"}]}").getBytes());
        tmp.newFolder("files");
        // The copy keeps the file name, so the "/files/station-map.pdf" URL in stationMaster()
        // points at this file.
        Files.copy(new File("stubs/uk/co/teldera/backend/files/station-map.pdf").toPath(), new File(tmp.getRoot(), "files/station-map.pdf").toPath());
        server = MpsServer.start(data, 0);
        // Set before the activity is built, so anything that reads the base URL during setup
        // already sees the local server.
        System.setProperty("mps_base", server.baseUrl());
        activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Stripping "/request/execute" leaves the server root, which the map URLs in the station
        // JSON are built on.
        StationInfoHoldFragment.stationMasterData = new StationJson(stationMaster(server.baseUrl().replace("/request/execute", "")));
    }

    @After
    public void stop() {
        // The field is static and outlives the activity, so it must be cleared or the next test
        // would start with this test's station.
        StationInfoHoldFragment.stationMasterData = null;
        System.clearProperty("mps_base");
        server.stop();
    }

    // Both platform entries share platform "1" and direction "Asakusa" on different lines, which
    // the accessibility test expects to merge into one row. The empty exit_map_url is what hides
    // the exit-map row.
    static String stationMaster(String server) {
        return "{\"response\":{\"station\":{"
                + "\"building-array\":{\"building\":{\"description\":\"Opened in 1934.\",\"toilets\":\"yes\",\"bike_rack\":\"NO\","
                + "\"taxi_rank\":\"yes\",\"lift_count\":\"2\",\"escalator_count\":\"4\",\"click_collect\":\"no\",\"access_into_station\":\"Lifts from the street.\"}},"
                + "\"line-platform-array\":{\"line-platform\":["
                + "{\"platform\":\"1\",\"direction\":\"Asakusa\",\"line\":\"Ginza\",\"foot_rating\":2,\"luggage_rating\":1,\"buggy_rating\":1,\"wheelchair_rating\":0,\"wifi_available\":\"yes\"},"
                + "{\"platform\":\"1\",\"direction\":\"Asakusa\",\"line\":\"Marunouchi\",\"foot_rating\":2,\"wifi_available\":\"no\"}]},"
                + "\"ticketing-array\":{\"ticketing\":{\"regular_machines\":\"6\",\"gates_regular_count\":\"10\"}},"
                + "\"maps\":{\"three_dimensional_map_url\":\"" + server + "/files/station-map.pdf\",\"exit_map_url\":\"\"}}}}";
    }

    // Polls up to 500 times at 10 ms, about five seconds, idling the main looper each round so
    // results posted from background work are delivered. On timeout it returns quietly and the
    // caller's assertions then fail.
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    <T> T shown(String tag) {
        // Idling first lets pending fragment transactions commit, so findFragmentByTag sees the
        // fragment just shown. The cast to T is unchecked and follows the caller's variable type.
        shadowOf(Looper.getMainLooper()).idle();
        return (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static Bundle station(int id) {
        Bundle args = new Bundle();
        args.putInt("station-id", id);
        return args;
    }

    /** The texts of the list's rows (each row's TextViews, joined by "|"). */
    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            StringBuilder row = new StringBuilder();
            // A null convertView makes the adapter build each row fresh, so no recycled view
            // carries text from another position.
            collect(adapter.getView(i, null, list), row);
            rows.add(row.toString());
        }
        return rows;
    }

    static void collect(View view, StringBuilder row) {
        // GONE and INVISIBLE views are skipped along with their whole subtree, so hidden labels
        // never reach the row string.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty TextViews add nothing, and a "|" goes only between texts. For example, a row
        // holding "Walking" and "Maps" becomes "Walking|Maps".
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            row.append(row.length() > 0 ? "|" : "").append(((TextView) view).getText());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) collect(((android.view.ViewGroup) view).getChildAt(i), row);
        }
    }

    @Test
    public void popupShowsTheStationAndItsButtons() {
        activity.mapFragment.showStationInfo(3);
        StationInfoHoldFragment popup = shown("StationInfoHoldFragment");

        // The name is checked by prefix, so anything appended after the codes does not matter
        // here.
        assertTrue(popup.nameView.getText().toString().startsWith("Ginza (G09, M16, H08)"));
        String name = popup.nameView.getText().toString();
        popup.refreshFavouriteStars();   // as on each return to the popup
        assertEquals(name, popup.nameView.getText().toString());
        assertTrue(popup.getView().getTop() >= activity.toolbar.getBottom());   // not under the toolbar
        LineCoverageView coverage = popup.getView().findViewById(R.id.station_info_line_coverage_view);
        assertEquals("[0, 1, 2]", java.util.Arrays.toString(coverage.lines));
        StationInfoFragment child = (StationInfoFragment) popup.getChildFragmentManager().findFragmentByTag("StationInfoFragment");
        assertEquals(1, child.affiliatesLayout.getChildCount());   // only onward travel in this version

        // The overflow button opens TaggedPlacesActivity for a result, passing requestFragment 1.
        popup.getView().findViewById(R.id.more_options).performClick();
        Intent more = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TaggedPlacesActivity.class.getName(), more.getComponent().getClassName());
        assertEquals(1, more.getIntExtra("requestFragment", 0));

        // The route button opens the planner with this station's id as the starting station.
        popup.getView().findViewById(R.id.route_fab).performClick();
        RoutePlannerFragment planner = shown(RoutePlannerFragment.TAG);
        assertEquals(3, planner.getArguments().getInt("from_station_id"));
    }

    @Test
    public void onwardTravelOffersTheWalkingRoute() {
        activity.mapFragment.showStationInfo(3);
        StationInfoHoldFragment popup = shown("StationInfoHoldFragment");
        // Advances the main looper's clock by two seconds so delayed posts run before the
        // onward-travel entry is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        popup.getView().findViewById(R.id.aff_onward_travel).performClick();

        OnwardTravelFragment onward = shown("OnwardTravelFragment");
        ListView options = onward.getView().findViewById(R.id.onwardTravelListView);
        assertEquals("[Walking|Maps]", rows(options).toString());
        // Position 0 is the Walking row, whose click is expected to launch a walking-directions
        // intent to the station's coordinates.
        options.performItemClick(null, 0, 0);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().contains("daddr=35.6717,139.7640&directionsmode=walking"));
    }

    @Test
    public void facilitiesFromTheStationJson() {
        activity.showFragment("StationFacilitiesFragment", station(3), null);
        StationFacilitiesFragment facilities = shown("StationFacilitiesFragment");

        // Each list entry is one row string. Headers are single texts, and the General row's texts
        // come from the building fields, such as 2 lifts and 4 escalators.
        assertEquals("[Station information, Description|Opened in 1934., Facilities, General, "
                + "Partial|No|No|No|Yes|2|4|Toilets available|No click and collect, Main Entrance, 6|10]",
                rows(facilities.facilitiesList).toString());

        StationInfoHoldFragment.stationMasterData = null;   // the station's data failed once the list was shown
        facilities.onStationMasterLoaded();
        assertEquals(2, facilities.facilitiesList.getCount());   // the list is told of the rows that say so
        assertEquals("[Station facilities, No facility information for this station]", rows(facilities.facilitiesList).toString());
    }

    @Test
    public void accessibilityAndItsPdfMapServedOnLoopback() throws Exception {
        activity.showFragment("AccessibilityFragment", station(3), null);
        StationAccessibilityFragment access = shown("AccessibilityFragment");

        assertEquals(1, access.items.size());   // both lines' platform 1 towards Asakusa are one row
        View row = access.adapter.getView(0, null, access.listView);
        assertEquals("Platform 1", ((TextView) row.findViewById(R.id.platformNumber)).getText().toString());
        assertEquals("● Ginza ● Marunouchi ", ((TextView) row.findViewById(R.id.lineName)).getText().toString());
        Spanned lineNames = (Spanned) ((TextView) row.findViewById(R.id.lineName)).getText();
        assertEquals(2, lineNames.getSpans(0, lineNames.length(), ForegroundColorSpan.class).length);   // each line's dot in its colour
        assertEquals("Accessible", ((TextView) row.findViewById(R.id.on_foot_status)).getText().toString());
        assertEquals("Not accessible", ((TextView) row.findViewById(R.id.wheelchair_status)).getText().toString());
        assertEquals("Lifts from the street.", access.stationInfoText.getText().toString());
        // The exit-map row is hidden because exit_map_url is empty in stationMaster().
        assertEquals(View.GONE, access.mapsItemsView.findViewById(R.id.exit_map_row).getVisibility());

        access.mapsItemsView.findViewById(R.id.station_plan_row).performClick();
        StationPdfFragment pdf = shown("StationPdfFragment");
        // Stops at whichever comes first, a rendered page or the error message, so a failed load
        // ends the wait as early as a success does.
        waitFor(() -> pdf.currentPage != null || pdf.errorMessage.getVisibility() == View.VISIBLE);

        assertEquals(View.GONE, pdf.errorMessage.getVisibility());
        Bitmap page = ((BitmapDrawable) pdf.pageImage.getDrawable()).getBitmap();
        // The shadow takes the page size from the PDF's MediaBox, so these dimensions come from
        // the stub file's first page.
        assertEquals(200, page.getWidth());
        assertEquals(100, page.getHeight());
        assertEquals(View.GONE, pdf.nextButton.getVisibility());   // one page
        // The download is expected to be kept in the activity's cache directory under the URL's
        // file name.
        assertTrue(new File(activity.getCacheDir(), "station-map.pdf").exists());
    }

    @Test
    public void aMissingPdfShowsTheRetry() throws Exception {
        Bundle args = station(3);
        // No such file is copied into the served folder, so the request for it fails.
        args.putString("pdfUrl", server.baseUrl().replace("/request/execute", "") + "/files/no-such.pdf");
        activity.showFragment("StationPdfFragment", args, null);
        StationPdfFragment pdf = shown("StationPdfFragment");
        waitFor(() -> pdf.retryButton.getVisibility() == View.VISIBLE);

        assertEquals(View.VISIBLE, pdf.errorMessage.getVisibility());
        assertNull(pdf.currentPage);
    }

    @Test
    public void liftAlertsFromTheStatusResponse() throws Exception {
        Bundle args = station(3);
        // The raw linestatus response is fetched over HTTP and handed to the fragment as an
        // argument, so the fragment parses the text the server produced.
        args.putString("station-status-response", new String(new URL(MpsUrlBuilder.buildUrl("linestatus", null)).openStream().readAllBytes(), StandardCharsets.UTF_8));
        activity.showFragment("EeAlertsFragment", args, null);
        EeAlertsFragment alerts = shown("EeAlertsFragment");

        ListView list = alerts.getView().findViewById(R.id.ee_list);
        // The single row repeats the facility written in start(): type, what it affects, line,
        // dates and reason, with the planned flag shown as "Yes".
        assertEquals("[Issue 1: Lift|Ginza line platforms|Ginza|2026-12-01|2026-12-20|Refurbishment|Yes]", rows(list).toString());
    }

    /** Robolectric has no PdfRenderer (Pdfium is native): counts the pages and reads each page's MediaBox. */
    @Implements(PdfRenderer.class)
    public static class ShadowPdfRenderer {
        /**
         * Robolectric injects the real renderer here so openPage can pass it to the Page
         * constructor.
         */
        @RealObject
        PdfRenderer real;
        /**
         * One {width, height} pair per page, in the order the pages appear in the file.
         */
        List<int[]> pages = new ArrayList<>();

        @Implementation
        protected void __constructor__(ParcelFileDescriptor input) throws java.io.IOException {
            // ISO-8859-1 maps every byte to one char, so binary PDF streams decode without errors
            // and the regex sees the raw dictionary text.
            String pdf = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
            // The \b keeps "/Type /Pages" from matching, and [^>]* keeps the search inside one
            // dictionary. Only boxes with origin 0 0 and integer sizes count, so "/Type /Page
            // /MediaBox [0 0 200 100]" yields {200, 100}, while a page whose box comes before its
            // /Type is missed.
            Matcher box = Pattern.compile("/Type\\s*/Page\\b[^>]*/MediaBox\\s*\\[\\s*0\\s+0\\s+(\\d+)\\s+(\\d+)").matcher(pdf);
            while (box.find()) pages.add(new int[]{Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2))});
        }

        @Implementation
        protected int getPageCount() {
            // A file with no matching page box reports zero pages.
            return pages.size();
        }

        @Implementation
        protected PdfRenderer.Page openPage(int index) {
            // The page is constructed reflectively because its constructor is not public.
            // ShadowPdfPage turns that constructor into a no-op, so no native page is opened.
            PdfRenderer.Page page = ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                    ClassParameter.from(PdfRenderer.class, real), ClassParameter.from(int.class, index));
            ShadowPdfPage shadow = org.robolectric.shadow.api.Shadow.extract(page);
            shadow.index = index;
            // An index past the parsed pages throws IndexOutOfBoundsException from the list.
            shadow.size = pages.get(index);
            return page;
        }

        /**
         * There are no native resources to free, so closing does nothing.
         */
        @Implementation
        protected void close() {
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPdfPage {
        int index;
        /**
         * Null until openPage sets it, so getWidth or getHeight on a page not built through
         * openPage would throw.
         */
        int[] size;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return size[0];
        }

        @Implementation
        protected int getHeight() {
            return size[1];
        }

        @Implementation
        protected void render(Bitmap destination, Rect clip, Matrix transform, int renderMode) {
            // Fills the whole bitmap white whatever the clip, transform or render mode, so the
            // test checks size and flow, not drawn content.
            destination.eraseColor(Color.WHITE);
        }

        @Implementation
        protected void close() {
        }
    }
}
