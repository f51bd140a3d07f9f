/*
 * Keeps the user's line-notification choices (days, lines and times) as comma-separated strings in
 * the "LineNotificationPrefs" shared preferences, and reacts to HTTP replies tagged "lines",
 * "start" or "stop". A "lines" reply goes through parseSyncResponse, which overwrites whichever
 * stored lists the server sent, and then the attached fragment is moved to the line status drawer
 * item. "start" and "stop" replies report success or failure through onMonitorResult, and
 * successful ones then hide progress. The getters read back exactly what the save methods and
 * parseSyncResponse write, and every callback casts the listener to LineStatusFragment, so only
 * that fragment type can be attached.
 */
package app.status.sync;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;

import app.http.HttpRequest;
import app.support.Logger;
import app.ui.screens.BaseFragment;
import app.ui.screens.LineStatusFragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

public class LineNotificationManager implements HttpRequest.Listener {
    /**
     * Created lazily by getInstance, so all callers share the listener and lineNames below.
     */
    public static LineNotificationManager instance;
    /**
     * Each use casts this to LineStatusFragment, so any other SyncListener implementation would
     * fail with a ClassCastException.
     */
    public SyncListener listener;
    /**
     * Replaced, not updated, by each normalizeTramLines call; the list that call returns is this
     * same object.
     */
    public ArrayList<String> lineNames = new ArrayList<>();

    public static LineNotificationManager getInstance() {
        if (instance == null) {
            instance = new LineNotificationManager();
        }
        return instance;
    }

    /**
     * Falls back to Monday through Friday only when nothing is stored. The empty-string check
     * matters because split on "" returns a one-element array holding "", whereas an explicitly
     * cleared list must come back as a zero-length array.
     */
    public String[] getDays() {
        SharedPreferences settings = SubwayApplication.getContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE);
        String[] array;
        String string = settings.getString("Days", "monday,tuesday,wednesday,thursday,friday");
        Logger.debug("LineNotificationManager", "get days = " + string);
        if (string.length() == 0) {
            array = new String[]{};
        } else {
            array = string.split(",");
        }
        return array;
    }

    /**
     * Same split rule as getDays, but with no default, so nothing stored means an empty array.
     */
    public String[] getLines() {
        SharedPreferences settings = SubwayApplication.getContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE);
        String[] array;
        String string = settings.getString("Lines", "");
        Logger.debug("LineNotificationManager", "get lines = " + string);
        if (string.length() == 0) {
            array = new String[]{};
        } else {
            array = string.split(",");
        }
        return array;
    }

    public String[] getTimes() {
        SharedPreferences settings = SubwayApplication.getContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE);
        String[] array;
        // The defaults use "+" where a space would be, which matters because stripBrackets removes
        // every space when values are saved.
        String string = settings.getString("Times", "Rush+Hour+AM,Midday,Rush+Hour+PM");
        Logger.debug("LineNotificationManager", "get times = " + string);
        if (string.length() == 0) {
            array = new String[]{};
        } else {
            array = string.split(",");
        }
        return array;
    }

    /**
     * Only hides the attached fragment's progress indicator; onResponseReceived calls it after
     * each successful start or stop reply.
     */
    public void requestSync() {
        SyncListener syncListener = this.listener;
        if (syncListener != null) {
            ((LineStatusFragment) syncListener).hideProgress();
        }
    }

    /**
     * Reads the stored lines and rewrites each "tram" entry, in any case, to "london-trams", so
     * ["TRAM","central"] becomes ["london-trams","central"]. The change lives only in lineNames
     * and is not saved back to preferences.
     */
    public ArrayList<String> normalizeTramLines() {
        this.lineNames = new ArrayList<>(Arrays.asList(getLines()));
        ListIterator<String> iter = this.lineNames.listIterator();
        while (iter.hasNext()) {
            String str = iter.next();
            if (str.equalsIgnoreCase("tram")) {
                iter.set("london-trams");
            }
        }
        return this.lineNames;
    }

    /**
     * Turns Arrays.toString output into the stored form, so "[monday, friday]" becomes
     * "monday,friday". Every space is dropped, including spaces inside a value ("a b" is stored as
     * "ab"), and null in gives null out.
     */
    public final String stripBrackets(String input) {
        if (input != null) {
            return input.replace("[", "").replace("]", "").replace(" ", "");
        } else {
            return null;
        }
    }

    public final void parseSyncResponse(String response) throws JSONException {
        // Throws JSONException before anything is written if the msptl_response or server_response
        // object is missing.
        JSONObject server_response = new JSONObject(response).getJSONObject("msptl_response").getJSONObject("server_response");
        JSONArray JArrayDays = server_response.optJSONArray("monitor_days");
        int x;
        // Each of the three lists is written only when its array is present and non-empty, so a
        // reply that omits one keeps the previously stored value.
        if (JArrayDays != null && JArrayDays.length() > 0) {
            String[] days = new String[JArrayDays.length()];
            x = 0;
            while (x < JArrayDays.length()) {
                // Lower-cased with a fixed UK locale so server days match the lower-case default
                // list that getDays returns.
                days[x] = JArrayDays.getString(x).toLowerCase(Locale.UK);
                x++;
            }
            SharedPreferences.Editor editor = SubwayApplication.getContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();
            String str = stripBrackets(Arrays.toString(days));
            Logger.error("LineNotificationManager", "put days = " + str);
            editor.putString("Days", str);
            editor.apply();
        }
        JSONArray JArrayResIds = server_response.optJSONArray("monitor_res_ids");
        if (JArrayResIds != null && JArrayResIds.length() > 0) {
            String[] resIds = new String[JArrayResIds.length()];
            for (int i = 0; i < JArrayResIds.length(); i++) {
                resIds[i] = JArrayResIds.getString(i);
            }
            // Routed through saveLines so line ids are stored under "Lines" in the same form
            // getLines reads.
            saveLines(resIds);
        }

        JSONArray JArrayTimes = server_response.optJSONArray("monitor_times");
        if (JArrayTimes != null && JArrayTimes.length() > 0) {
            String[] times = new String[JArrayTimes.length()];
            for (int i = 0; i < JArrayTimes.length(); i++) {
                times[i] = JArrayTimes.getString(i);
            }
            SharedPreferences.Editor editor2 = SubwayApplication.getContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();
            String str3 = stripBrackets(Arrays.toString(times));
            Logger.error("LineNotificationManager", "put times = " + str3);
            editor2.putString("Times", str3);
            editor2.apply();
        }
    }

    /**
     * Writes both lists through one editor; an empty array becomes "[]" and then "", which getDays
     * and getTimes read back as an empty array rather than their defaults.
     */
    public void saveDaysAndTimes(String[] daysToSave, String[] timesToSave) {
        SharedPreferences.Editor editor = SubwayApplication.getContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();

        String str1 = stripBrackets(Arrays.toString(daysToSave));
        String str2 = stripBrackets(Arrays.toString(timesToSave));

        // Log the values to check
        Logger.error("LineNotificationManager", "put days = " + str1);
        Logger.error("LineNotificationManager", "put times = " + str2);

        // Save the days and times to SharedPreferences
        editor.putString("Days", str1);
        editor.putString("Times", str2);
        editor.apply();
    }

    /**
     * Stores lines in the same comma-joined form; apply updates the in-memory preferences at once,
     * so a following getLines already sees the new value.
     */
    public void saveLines(String[] linesToSave) {
        SharedPreferences.Editor editor = SubwayApplication.getContext().getSharedPreferences("LineNotificationPrefs", Context.MODE_PRIVATE).edit();
        String str1 = stripBrackets(Arrays.toString(linesToSave));
        Logger.error("LineNotificationManager", "put lines = " + str1);
        editor.putString("Lines", str1);
        editor.apply();
    }

    @Override // app.http.HttpRequest.Listener
    public void onRequestFailed(HttpRequest req, Exception ex) {
        Logger.info("LineNotificationManager", "requestFailed " + req.tag);
        ex.printStackTrace();
        // Only start and stop failures reach the fragment; any other failed tag, such as "lines",
        // is just logged.
        if (req.tag.equalsIgnoreCase("start")) {
            SyncListener syncListener = this.listener;
            if (syncListener != null) {
                ((LineStatusFragment) syncListener).onMonitorResult(false);
            }
        } else if (req.tag.equalsIgnoreCase("stop")) {
            SyncListener syncListener2 = this.listener;
            if (syncListener2 != null) {
                ((LineStatusFragment) syncListener2).onMonitorResult(false);
            }
        }

    }

    public void syncWithServer() {
        Logger.debug("LineNotificationManager", "syncWithServer");
        SyncListener syncListener = this.listener;
        if (syncListener != null) {
            ((LineStatusFragment) syncListener).hideProgress();
        }
    }

    @Override // app.http.HttpRequest.Listener
    public void onResponseReceived(HttpRequest req, String response) {
        Logger.info("LineNotificationManager", "responseReceived " + req.tag);
        Logger.info("LineNotificationManager", response);
        // Tags are set on the HttpRequest that issued the call and are compared ignoring case.
        if (req.tag.equalsIgnoreCase("lines")) {
            try {
                // A parse failure is only printed, so the drawer switch below still runs with
                // whatever lists were stored before.
                parseSyncResponse(response);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SyncListener syncListener = this.listener;
            if (syncListener != null) {
                BaseFragment fragment = (LineStatusFragment) syncListener;
                Objects.requireNonNull(fragment);
                Logger.info("LineStatusFragment", "notification sync completed");
                // getHomeActivity can return null here, and the drawer selection is then skipped.
                if (fragment.getHomeActivity() != null) {
                    fragment.getHomeActivity().selectDrawerItem(R.id.drawer_line_status);
                }
            }
        } else if (req.tag.equalsIgnoreCase("start")) {
            SyncListener syncListener2 = this.listener;
            if (syncListener2 != null) {
                ((LineStatusFragment) syncListener2).onMonitorResult(true);
            }
            // Success is reported first and only then is the progress indicator hidden through
            // requestSync.
            requestSync();
        } else if (req.tag.equalsIgnoreCase("stop")) {
            SyncListener syncListener3 = this.listener;
            if (syncListener3 != null) {
                ((LineStatusFragment) syncListener3).onMonitorResult(true);
            }
            requestSync();
        }
    }

    /**
     * Declares no methods; callbacks reach the fragment through casts to LineStatusFragment
     * instead.
     */
    public interface SyncListener {

    }
}
