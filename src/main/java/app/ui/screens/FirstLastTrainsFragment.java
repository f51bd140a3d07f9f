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
    public static final String[] WEEKDAYS = {
        "monday", "tuesday", "wednesday", "thursday", "friday", 
        "saturday", "sunday"
    };
    public ArrayList<Timetable> dayList;
    public ListView listView;
    public FirstLastTimesAdapter adapter;
    public int stationId;
    public Line line;
    public HttpRequest request;

    public final boolean parseLines(JSONArray jsonarray, boolean flag)
        throws JSONException
    {
        for (int i = 0; i < jsonarray.length(); i++)
        {
            JSONObject jsonobject = jsonarray.getJSONObject(i);
            String s = jsonobject.getString("line_name");
            if (s.equalsIgnoreCase(line.lineSymbol) && flag || s.equalsIgnoreCase(line.serverId) && !flag || line.serverId.equalsIgnoreCase("ferry") && s.equalsIgnoreCase("SIF"))
            {
                JSONArray jsonarray1 = jsonobject.getJSONArray("directions");
                for (int j = 0; j < jsonarray1.length(); j++)
                {
                    JSONObject jsonobject1 = jsonarray1.getJSONObject(j);
                    JSONObject jsonobject2 = jsonarray1.getJSONObject(j);
                    String s1 = jsonobject2.getString("direction");
                    JSONArray jsonarray2 = jsonobject1.getJSONArray("days_of_week");
                    for (int k = 0; k < WEEKDAYS.length; k++)
                    {
                        String s2 = WEEKDAYS[k];
                        for (int l = 0; l < jsonarray2.length(); l++)
                        {
                            JSONObject jsonobject3 = jsonarray2.getJSONObject(l);
                            if (!jsonobject3.optString("day_of_week").equalsIgnoreCase(s2))
                            {
                                continue;
                            }
                            Timetable timetable = dayList.get(k);
                            JSONArray jsonarray3 = jsonobject3.optJSONArray("first_events");
                            JSONArray jsonarray4 = jsonobject3.optJSONArray("last_events");
                            if (jsonarray3 != null)
                            {
                                ArrayList<TimetableEntry> arraylist1 = parseEvents(jsonarray3, s1);
                                timetable.weekdayEntries.addAll(arraylist1);
                            }
                            if (jsonarray4 != null)
                            {
                                ArrayList<TimetableEntry> arraylist = parseEvents(jsonarray4, s1);
                                timetable.weekendEntries.addAll(arraylist);
                            }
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

    public final ArrayList<TimetableEntry> parseEvents(JSONArray jsonarray, String s)
        throws JSONException
    {
        ArrayList<TimetableEntry> arraylist = new ArrayList<>();
        for (int i = 0; i < jsonarray.length(); i++)
        {
            TimetableEntry timetableentry = new TimetableEntry();
            String s1 = jsonarray.getJSONObject(i).optString("time", "");
            String s2 = jsonarray.getJSONObject(i).optString("destination", "");
            boolean flag = jsonarray.getJSONObject(i).optBoolean("suspected_24hr_service", false);
            timetableentry.time = s1;
            timetableentry.destination = s2;
            timetableentry.skipped = flag;
            arraylist.add(timetableentry);
        }

        return arraylist;
    }

    public final void refresh(int i)
    {
        adapter.notifyDataSetChanged();
        if (i > -1)
        {
            listView.smoothScrollToPosition(i);
        }
    }

    @Override
    public void onRequestFailed(HttpRequest httprequest, Exception exception)
    {
        adapter.displayMode = 4;
        refresh(-1);
    }

    @Override
    public void onResponseReceived(HttpRequest httprequest, String s)
    {
        try
        {
            JSONObject jsonobject = (new JSONObject(s)).getJSONObject("msptl_response").getJSONObject("server_response");
            JSONArray jsonarray = jsonobject.getJSONArray("lines");
            // Match on the line symbol first, then fall back to the server id
            if (!parseLines(jsonarray, true))
            {
                parseLines(jsonarray, false);
            }
            adapter.displayMode = 3;
        }
        catch (JSONException jsonexception)
        {
            jsonexception.printStackTrace();
            adapter.displayMode = 4;
        }
        refresh(-1);
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().setupToolbar();
        Bundle bundle1 = getArguments();
        if (bundle1 != null)
        {
            stationId = bundle1.getInt("station-id");
            line = (Line)bundle1.getParcelable("extra-line");
        }
        dayList = new ArrayList<>();
        for (int i = 0; i < WEEKDAYS.length; i++)
        {
            Timetable timetable = new Timetable();
            String s = WEEKDAYS[i];
            // DateFormatSymbols weekdays are indexed from 1, starting with Sunday
            String as[] = (new DateFormatSymbols()).getWeekdays();
            String s1;
            if (s.equalsIgnoreCase("monday"))
            {
                s1 = as[2];
            } else
            if (s.equalsIgnoreCase("tuesday"))
            {
                s1 = as[3];
            } else
            if (s.equalsIgnoreCase("wednesday"))
            {
                s1 = as[4];
            } else
            if (s.equalsIgnoreCase("thursday"))
            {
                s1 = as[5];
            } else
            if (s.equalsIgnoreCase("friday"))
            {
                s1 = as[6];
            } else
            if (s.equalsIgnoreCase("saturday"))
            {
                s1 = as[7];
            } else
            if (s.equalsIgnoreCase("sunday"))
            {
                s1 = as[1];
            } else
            {
                s1 = null;
            }
            timetable.label = s1;
            timetable.active = true;
            dayList.add(i, timetable);
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuinflater)
    {
        menu.clear();
        super.onCreateOptionsMenu(menu, menuinflater);
    }

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        View view = layoutinflater.inflate(R.layout.first_last_fragment_layout, viewgroup, false);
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
        int i = stationId;
        String s = MpsUrlBuilder.buildUrl("firstlasttrains", StringUtils.newBuilder("clusterid:").append(MapCache.getMap(StationInfoFragment.activeMap).stations.get(Integer.valueOf(i)).stationCode).toString());
        if (request == null)
        {
            request = new HttpRequest(this);
        }
        request.start(s, 30000);
        adapter.displayMode = 2;
        refresh(-1);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
    {
        Timetable timetable = adapter.getItem(i);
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
        if (i > -1)
        {
            listView.smoothScrollToPosition(i);
        }
        listView.smoothScrollToPosition(i);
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
