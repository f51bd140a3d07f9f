/*
 * Shows the first and last train times for one station and one line, one row per weekday. onCreate
 * reads the station id and the Line from the arguments and builds seven Timetable rows with
 * localized day names. onCreateView binds those rows to the list and starts an HTTP request for
 * the station. parseLines then fills each day's entry lists in place from the JSON reply. The
 * adapter's displayMode is 2 once the request starts, 3 after a parsed reply and 4 on a failed
 * request or bad JSON.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import n.a.a.analytics.Analytics;
import app.favourites.Timetable;
import app.favourites.TimetableEntry;
import app.data.loader.MapCache;
import app.http.HttpRequest;
import app.linestatus.ui.FirstLastTimesAdapter;
import app.support.MpsUrlBuilder;
import app.util.StringUtils;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

public class FirstLastTrainsFragment extends BaseFragment
    implements HttpRequest.Listener, AdapterView.OnItemClickListener
{
    /**
     * Order matters: index k here is also the index of the matching Timetable in dayList, and
     * these strings are matched case-insensitively against the server's day_of_week values.
     */
    public static final String[] WEEKDAYS = {
        "monday", "tuesday", "wednesday", "thursday", "friday", 
        "saturday", "sunday"
    };
    /**
     * Seven Timetable rows in WEEKDAYS order; the adapter is built over this same list, so
     * parseLines changes it in place and refresh redraws it.
     */
    public ArrayList<Timetable> dayList;
    public ListView listView;
    public FirstLastTimesAdapter adapter;
    public int stationId;
    /**
     * Read from the arguments in onCreate; parseLines dereferences it, so it must be set before a
     * reply arrives.
     */
    public Line line;
    /**
     * Created once and reused if onCreateView runs again on the same fragment instance.
     */
    public HttpRequest request;

    /**
     * Merges the first matching line into dayList and returns true, or returns false if none
     * matches. bySymbol compares line_name with lineSymbol, otherwise with serverId; a serverId of
     * "ferry" also matches a line_name of "SIF". Only one line is merged, because the method
     * returns right after the first match.
     */
    public final boolean parseLines(JSONArray lines, boolean bySymbol)
        throws JSONException
    {
        for (int i = 0; i < lines.length(); i++)
        {
            JSONObject lineJson = lines.getJSONObject(i);
            String lineName = lineJson.getString("line_name");
            if (lineName.equalsIgnoreCase(line.lineSymbol) && bySymbol || lineName.equalsIgnoreCase(line.serverId) && !bySymbol || line.serverId.equalsIgnoreCase("ferry") && lineName.equalsIgnoreCase("SIF"))
            {
                JSONArray directions = lineJson.getJSONArray("directions");
                for (int j = 0; j < directions.length(); j++)
                {
                    JSONObject directionJson = directions.getJSONObject(j);
                    String direction = directionJson.getString("direction");
                    JSONArray days = directionJson.getJSONArray("days_of_week");
                    // For each weekday only the first days_of_week object with that name is used,
                    // because of the break below. A day that is absent leaves its Timetable
                    // unchanged, and entries from all directions build up in the same lists.
                    for (int k = 0; k < WEEKDAYS.length; k++)
                    {
                        String weekday = WEEKDAYS[k];
                        for (int l = 0; l < days.length(); l++)
                        {
                            JSONObject dayJson = days.getJSONObject(l);
                            if (!dayJson.optString("day_of_week").equalsIgnoreCase(weekday))
                            {
                                continue;
                            }
                            Timetable timetable = dayList.get(k);
                            // first_events go into weekdayEntries and last_events into
                            // weekendEntries; optJSONArray gives null for a missing key, so either
                            // may be skipped.
                            JSONArray firstEvents = dayJson.optJSONArray("first_events");
                            JSONArray lastEvents = dayJson.optJSONArray("last_events");
                            if (firstEvents != null)
                            {
                                timetable.weekdayEntries.addAll(parseEvents(firstEvents, direction));
                            }
                            if (lastEvents != null)
                            {
                                timetable.weekendEntries.addAll(parseEvents(lastEvents, direction));
                            }
                            // Sorted again after each merge so that entries from every direction
                            // end up in a single list ordered by the Timetable comparator.
                            Collections.sort(timetable.weekdayEntries, timetable.new TimeComparator());
                            Collections.sort(timetable.weekendEntries, timetable.new TimeComparator());
                            break;
                        }

                    }

                }

                return true;
            }
        }

        return false;
    }

    /**
     * Builds one entry per event, in array order. A missing time or destination becomes an empty
     * string, suspected_24hr_service (default false) goes into skipped, and an empty array gives
     * an empty list.
     */
    public final ArrayList<TimetableEntry> parseEvents(JSONArray events, String direction)
        throws JSONException
    {
        ArrayList<TimetableEntry> entries = new ArrayList<>();
        for (int i = 0; i < events.length(); i++)
        {
            TimetableEntry entry = new TimetableEntry();
            String time = events.getJSONObject(i).optString("time", "");
            String destination = events.getJSONObject(i).optString("destination", "");
            boolean suspected24HourService = events.getJSONObject(i).optBoolean("suspected_24hr_service", false);
            entry.time = time;
            entry.destination = destination;
            entry.skipped = suspected24HourService;
            entries.add(entry);
        }

        return entries;
    }

    /**
     * Every call in this class passes -1, so it only redraws without scrolling.
     */
    public final void refresh(int i)
    {
        adapter.notifyDataSetChanged();
        if (i > -1)
        {
            listView.smoothScrollToPosition(i);
        }
    }

    @Override
    public void onRequestFailed(HttpRequest httpRequest, Exception e)
    {
        adapter.displayMode = 4;
        refresh(-1);
    }

    @Override
    public void onResponseReceived(HttpRequest httpRequest, String response)
    {
        try
        {
            // The reply is nested as msptl_response.server_response.lines; a missing key throws a
            // JSONException and is handled in the catch below.
            JSONObject serverResponse = (new JSONObject(response)).getJSONObject("msptl_response").getJSONObject("server_response");
            JSONArray lines = serverResponse.getJSONArray("lines");
            // Match on the line symbol first, then fall back to the server id
            if (!parseLines(lines, true))
            {
                parseLines(lines, false);
            }
            // Set to 3 even when neither pass matched, in which case the rows keep their empty
            // timetables.
            adapter.displayMode = 3;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            adapter.displayMode = 4;
        }
        // Runs on both paths so the adapter redraws with whichever displayMode was set.
        refresh(-1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().setupToolbar();
        Bundle arguments = getArguments();
        if (arguments != null)
        {
            stationId = arguments.getInt("station-id");
            line = (Line)arguments.getParcelable("extra-line");
        }
        dayList = new ArrayList<>();
        for (int i = 0; i < WEEKDAYS.length; i++)
        {
            Timetable timetable = new Timetable();
            String weekday = WEEKDAYS[i];
            // DateFormatSymbols weekdays are indexed from 1, starting with Sunday
            String weekdayNames[] = (new DateFormatSymbols()).getWeekdays();
            String label;
            // For example, monday picks weekdayNames[2], the locale's name for Monday, and sunday
            // picks index 1.
            if (weekday.equalsIgnoreCase("monday"))
            {
                label = weekdayNames[2];
            } else
            if (weekday.equalsIgnoreCase("tuesday"))
            {
                label = weekdayNames[3];
            } else
            if (weekday.equalsIgnoreCase("wednesday"))
            {
                label = weekdayNames[4];
            } else
            if (weekday.equalsIgnoreCase("thursday"))
            {
                label = weekdayNames[5];
            } else
            if (weekday.equalsIgnoreCase("friday"))
            {
                label = weekdayNames[6];
            } else
            if (weekday.equalsIgnoreCase("saturday"))
            {
                label = weekdayNames[7];
            } else
            if (weekday.equalsIgnoreCase("sunday"))
            {
                label = weekdayNames[1];
            } else
            {
                label = null;
            }
            timetable.label = label;
            timetable.active = true;
            dayList.add(i, timetable);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.first_last_fragment_layout, container, false);
        // The top padding equals the toolbar's current height so the list starts below the
        // toolbar.
        view.setPadding(view.getPaddingStart(), getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());
        if (getActivity() != null)
        {
            getActivity().setTitle(MapCache.getMap(StationInfoFragment.activeMap).getStationDisplayName(stationId));
        }
        setHasOptionsMenu(true);
        listView = (ListView)view.findViewById(R.id.first_last_list);
        listView.setOnItemClickListener(this);
        adapter = new FirstLastTimesAdapter(getActivity(), R.layout.first_last_list_item, dayList);
        listView.setAdapter(adapter);
        // Asks the "firstlasttrains" service for "clusterid:" followed by the stationCode of the
        // station that stationId resolves to in the active map.
        String url = MpsUrlBuilder.buildUrl("firstlasttrains", StringUtils.newBuilder("clusterid:").append(MapCache.getMap(StationInfoFragment.activeMap).stations.get(Integer.valueOf(stationId)).stationCode).toString());
        if (request == null)
        {
            request = new HttpRequest(this);
        }
        request.start(url, 30000);
        adapter.displayMode = 2;
        refresh(-1);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Flips active on the tapped row; getItem may return null, and in that case only the
        // redraw and the scroll happen.
        Timetable timetable = adapter.getItem(position);
        if (timetable != null)
        {
            if (timetable.active)
            {
                timetable.active = false;
            } else
            {
                timetable.active = true;
            }
        }
        adapter.notifyDataSetChanged();
        if (position > -1)
        {
            listView.smoothScrollToPosition(position);
        }
        listView.smoothScrollToPosition(position);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        Analytics.logScreenView(this, "Station - First & Last - Information");
    }

    @Override
    public boolean allowsIndexing()
    {
        // Opens the fragment registered as FirstLastLineFragment with the station id, then reports
        // true.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment()
    {
        Bundle bundle = new Bundle();
        bundle.putInt("station-id", stationId);
        getHomeActivity().showFragment("FirstLastLineFragment", bundle, null);
    }

}
