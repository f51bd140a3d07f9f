/*
 * Fetches current and planned line statuses from the server and keeps them in three lists that
 * callers read through getActiveStatuses. loadStatuses fills lineStatuses from a "linestatus"
 * request, while loadPlannedStatuses, in planned mode only, fetches "plannedlinestatus", and
 * parseStatuses rebuilds both plannedStatuses and weekendStatuses from that one lines array.
 * onResponseReceived tells the two replies apart by comparing the request object with the stored
 * fields and reports the outcome through StatusListener.onStatusLoaded. Every parsed line is
 * matched to a map line through MapCache's first map using its server id.
 */
package app.status.sync;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import app.data.loader.MapCache;
import app.http.HttpRequest;
import app.support.MpsUrlBuilder;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.isubway.model.datamanager.Line;

public class LineStatusManager implements HttpRequest.Listener {
    /**
     * Indexed by day of month 1 to 31; slot 0 is never used. Days 1, 21 and 31 give "st", 2 and 22
     * give "nd", 3 and 23 give "rd", and 11 to 13 give "th".
     */
    public static final String[] ordinalSuffixes = {"th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "th", "st", "nd", "rd", "th", "th", "th", "th", "th", "th", "th", "st"};
    /**
     * Created lazily by getInstance and shared by all callers together with the lists and flags
     * below.
     */
    public static LineStatusManager instance;
    /**
     * Kept so every load reuses one request object and onResponseReceived can recognise its reply
     * by identity.
     */
    public HttpRequest lineStatusRequest;
    public StatusListener listener;
    /**
     * Gates loadPlannedStatuses and the planned and weekend choices in getActiveStatuses;
     * showingPlanned wins when both showing flags are set.
     */
    public boolean plannedMode = false;
    public boolean showingPlanned = false;
    public boolean showingWeekend = false;
    public final ArrayList<LineStatus> lineStatuses = new ArrayList<>();
    public HttpRequest plannedRequest;
    public final ArrayList<LineStatus> plannedStatuses = new ArrayList<>();
    public final ArrayList<LineStatus> weekendStatuses = new ArrayList<>();

    public static LineStatusManager getInstance() {
        if (instance == null) {
            instance = new LineStatusManager();
        }
        return instance;
    }

    /**
     * Parses yyyy-MM-dd and formats it as weekday, month and day in the default locale, then
     * appends the suffix, so a date on the 22nd ends in "22nd". The day is formatted on its own
     * only to index ordinalSuffixes. An input that cannot be parsed is returned unchanged.
     */
    public final String formatDate(String input) {

        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(input);
            SimpleDateFormat s = new SimpleDateFormat("EEEE, MMMM d", Locale.getDefault());
            int day = Integer.parseInt(new SimpleDateFormat("d", Locale.getDefault()).format(date));

            return s.format(date) + LineStatusManager.ordinalSuffixes[day];
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return input;
    }

    /**
     * Outside planned mode this always returns lineStatuses; the returned list is the field
     * itself, so it changes on the next parse.
     */
    public ArrayList<LineStatus> getActiveStatuses() {
        if (this.plannedMode) {
            if (this.showingPlanned) {
                return this.plannedStatuses;
            }
            if (this.showingWeekend) {
                return this.weekendStatuses;
            }
        }
        return this.lineStatuses;
    }

    /**
     * Rebuilds plannedStatuses and then weekendStatuses in two passes over the same lines; a null
     * array leaves both lists as they were.
     */
    public final void parseStatuses(JSONArray lines) {
        if (lines == null) {
            return;
        }

        this.plannedStatuses.clear();
        for (int i = 0; i < lines.length(); i++) {
            LineStatus status = new LineStatus();
            JSONObject line = lines.optJSONObject(i);

            // A line with no matching map line keeps its default lineId but is still listed if it
            // has planned issues.
            if (line.has("mxd_id")) {
                status.serverId = String.valueOf(line.opt("mxd_id"));
                Line lineObject = MapCache.getFirstMap().findLineByServerId(status.serverId);
                if (lineObject != null) {
                    status.lineId = lineObject.lineId;
                }
            }

            if (line.has("name")) {
                status.setName(line.optString("name"));
            }

            // Only lines with a non-empty planned object holding a line_statuses array are added;
            // any other line is skipped.
            if (line.has("planned") && line.opt("planned") != null) {
                JSONObject planned = line.optJSONObject("planned");
                if (planned == null || planned.length() <= 0) {
                    continue;
                }
                if (planned.has("line_statuses")) {
                    JSONArray statuses = planned.optJSONArray("line_statuses");
                    if (statuses != null) {
                        status.plannedIssues = new String[statuses.length()];
                        for (int x = 0; x < statuses.length(); x++) {
                            String s;
                            // Only the first date period is shown, in bold and followed by a line
                            // break, before the reason.
                            if (statuses.optJSONObject(x).has("date_periods") && statuses.optJSONObject(x) != null && statuses.optJSONObject(x).optJSONArray("date_periods") != null && statuses.optJSONObject(x).optJSONArray("date_periods").length() > 0) {
                                JSONObject datePeriod = statuses.optJSONObject(x).optJSONArray("date_periods").optJSONObject(0);
                                String formattedDate = "";
                                formattedDate += "<b>" + formatDate(datePeriod.optString("from_date"));

                                // A single-day period shows one date; "from - to" is used only
                                // when the two formatted dates differ. Because formatted text is
                                // compared, two unparsable inputs are compared as raw strings.
                                if (!formatDate(datePeriod.optString("from_date")).equals(formatDate(datePeriod.optString("to_date")))) {
                                    formattedDate += " - " + formatDate(datePeriod.optString("to_date"));
                                }

                                formattedDate += "</b><br>";
                                s = formattedDate;
                            } else {
                                s = "";
                            }

                            String issue = s + statuses.optJSONObject(x).optString("reason");


                            // Entries are separated by a blank line and the last gets none, so
                            // with three entries only the first two end in "<br><br>".
                            if (statuses.length() > 1 && x + 1 != statuses.length()) {
                                issue += "<br><br>";
                            }
                            status.plannedIssues[x] = issue;
                        }
                        this.plannedStatuses.add(status);
                    }
                }
            }
        }

        // Cleared only after the planned pass finishes, so both lists come from the same reply.
        this.weekendStatuses.clear();
        // A line with any "good" weekend status is left out of the weekend list entirely
        lineLoop:
        for (int i = 0; i < lines.length(); i++) {
            LineStatus status = new LineStatus();
            JSONObject line = lines.optJSONObject(i);

            if (line.has("mxd_id")) {
                status.serverId = line.optString("mxd_id");
                Line lineObject = MapCache.getFirstMap().findLineByServerId(status.serverId);
                if (lineObject != null) {
                    status.lineId = lineObject.lineId;
                }
            }

            if (line.has("name")) {
                status.setName(line.optString("name"));
            }

            if (line.has("weekend") && line.opt("weekend") != null) {
                JSONObject weekend = line.optJSONObject("weekend");
                if (weekend == null || weekend.length() <= 0) {
                    continue;
                }
                if (weekend.has("line_statuses")) {
                    JSONArray statuses = weekend.optJSONArray("line_statuses");
                    if (statuses != null) {
                        status.weekendIssues = new String[statuses.length()];
                        for (int x = 0; x < statuses.length(); x++) {
                            // An entry without a status key leaves its slot in weekendIssues null.
                            if (statuses.optJSONObject(x).has("status")) {
                                // A lower-case substring match, so "Good Service" counts; issues
                                // already built for earlier entries are dropped along with the
                                // line.
                                if (statuses.optJSONObject(x).optString("status").toLowerCase(Locale.UK).contains("good")) {
                                    continue lineLoop;
                                }
                                String issue = "";
                                // Each issue is the bolded status and a break, followed by the
                                // reason when one is present.
                                issue += "<b>" + statuses.optJSONObject(x).optString("status") + "</b><br>";

                                if (statuses.optJSONObject(x).has("reason")) {
                                    issue += statuses.optJSONObject(x).optString("reason");
                                }

                                if (statuses.length() > 1 && x + 1 != statuses.length()) {
                                    issue += "<br><br>";
                                }
                                status.weekendIssues[x] = issue;
                            }
                        }
                        this.weekendStatuses.add(status);
                    }
                }
            }
        }
    }

    /** The current state of each line ("lines" of the linestatus answer). */
    public final void parseLineStatuses(JSONArray lines) {
        // A null array leaves the previous list untouched, so callers keep the last parsed
        // statuses.
        if (lines == null) {
            return;
        }

        this.lineStatuses.clear();
        for (int i = 0; i < lines.length(); i++) {
            LineStatus status = new LineStatus();
            JSONObject line = lines.optJSONObject(i);

            if (line.has("mxd_id")) {
                status.serverId = line.optString("mxd_id");
                Line lineObject = MapCache.getFirstMap().findLineByServerId(status.serverId);
                if (lineObject != null) {
                    status.lineId = lineObject.lineId;
                }
            }

            if (line.has("name")) {
                status.setName(line.optString("name"));
            }

            // optString yields "" for a missing status, reason or posted field, so these fields
            // are never set to null here.
            status.status = line.optString("status");
            status.detail = line.optString("reason");
            status.postedAt = line.optString("posted");
            this.lineStatuses.add(status);
        }
    }

    /**
     * The URL is rebuilt each time but the same HttpRequest object is reused, and 30000 is passed
     * as its second argument, as for the planned request.
     */
    public void loadStatuses() {
        String url = MpsUrlBuilder.buildUrl("linestatus", null);
        if (this.lineStatusRequest == null) {
            this.lineStatusRequest = new HttpRequest(this);
        }
        this.lineStatusRequest.start(url, 30000);
    }

    /**
     * Does nothing unless plannedMode is set, so plannedRequest stays null and no planned reply
     * can arrive until then.
     */
    public void loadPlannedStatuses() {
        if (this.plannedMode) {
            String url = MpsUrlBuilder.buildUrl("plannedlinestatus", null);
            if (this.plannedRequest == null) {
                this.plannedRequest = new HttpRequest(this);
            }
            this.plannedRequest.start(url, 30000);
        }
    }

    @Override
    public void onRequestFailed(HttpRequest req, Exception ex) {
        // Serves both requests, so the listener cannot tell which load failed; the planned branch
        // below also calls it directly with a null request.
        ex.printStackTrace();
        StatusListener statusListener = this.listener;
        if (statusListener != null) {
            statusListener.onStatusLoaded(false);
        }
    }

    @Override
    public void onResponseReceived(HttpRequest req, String response) {
        boolean success;
        // Replies are matched by object identity with the stored requests, which is why both are
        // created once and reused.
        if (req == this.plannedRequest) {
            try {
                JSONObject serverResponse = new JSONObject(response).getJSONObject("msptl_response").getJSONObject("server_response");
                // A reply without lines still counts as success and leaves the planned and weekend
                // lists unchanged.
                if (serverResponse.has("lines")) {
                    parseStatuses(serverResponse.optJSONArray("lines"));

                }
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                onRequestFailed(null, e);
                success = false;
            }

            if (success && this.listener != null) {
                this.listener.onStatusLoaded(true);
            } else {
                StatusListener statusListener = this.listener;
                if (statusListener != null) {
                    statusListener.onStatusLoaded(false);
                }
            }
        }

        if (req == this.lineStatusRequest) {
            try {
                JSONObject serverResponse = new JSONObject(response).getJSONObject("msptl_response").getJSONObject("server_response");
                // The lines key is not checked here; a missing key gives null, parseLineStatuses
                // returns early, and success is still reported.
                parseLineStatuses(serverResponse.optJSONArray("lines"));
                success = true;
            } catch (Exception e) {
                e.printStackTrace();
                success = false;
            }

            StatusListener statusListener2 = this.listener;
            if (success && statusListener2 != null) {
                statusListener2.onStatusLoaded(true);
            } else if (statusListener2 != null) {
                statusListener2.onStatusLoaded(false);
            }

        }
    }

    /**
     * Receives true after a reply parses, and false after a request fails or its reply cannot be
     * parsed.
     */
    public interface StatusListener {
        void onStatusLoaded(boolean success);
    }
}
