/*
 * Lists the lines serving one station so the user can pick one for first and last train times.
 * onCreate reads the station id and gets its line ids from the active map. The inner adapter turns
 * each id into a row with the line's name and colour. A tap logs an analytics event and opens the
 * fragment registered as FirstLastFragment with the station id and the chosen Line. onResume opens
 * a timed analytics event for this screen and onPause closes it.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

import n.a.a.analytics.Analytics;
import app.data.loader.MapCache;
import uk.co.teldera.isubway.model.datamanager.Line;
import uk.co.teldera.tokyometro.R;

public class LineSelectFragment extends BaseFragment
    implements AdapterView.OnItemClickListener
{
    /**
     * Adapter over a fixed array of line ids; getItem and getView each look up the Line in the
     * active map at the time of the call.
     */
    public class LineAdapter extends BaseAdapter
    {

        public final short lineIds[];

        @Override
        public int getCount()
        {
            return lineIds.length;
        }

        @Override
        public Object getItem(int position)
        {
            return MapCache.getMap(StationInfoFragment.activeMap).getLine(lineIds[position]);
        }

        @Override
        public long getItemId(int position)
        {
            // The row id is the line id itself, widened from short to long.
            return lineIds[position];
        }

        @Override
        public View getView(int position, View view, ViewGroup parent)
        {
            ViewHolder holder;
            // A new row is inflated and tagged only when there is no view to recycle; a recycled
            // row reuses the ViewHolder stored in its tag.
            if(view == null && getActivity() != null)
            {
                view = getActivity().getLayoutInflater().inflate(R.layout.first_last_line_row, parent, false);
                holder = new ViewHolder();
                holder.name = (TextView)view.findViewById(R.id.row_name);
                holder.colour = view.findViewById(R.id.line_colour);
                holder.icon = (ImageView)view.findViewById(R.id.line_icon);
                view.setTag(holder);
            } else
            {
                holder = (ViewHolder)view.getTag();
            }

            Line line = MapCache.getMap(StationInfoFragment.activeMap).getLine(lineIds[position]);
            holder.name.setText(line.name);
            // The strip shows foreColor. The icon is always hidden and the strip always shown,
            // which clears any state left on a recycled row.
            holder.colour.setBackgroundColor(line.foreColor);
            holder.icon.setVisibility(View.GONE);
            holder.colour.setVisibility(View.VISIBLE);
            return view;
        }

        public class ViewHolder
        {

            public TextView name;
            public View colour;
            public ImageView icon;

        }


        public LineAdapter(short lineIds[])
        {
            this.lineIds = lineIds;
        }
    }


    /**
     * Stays 0 when the fragment has no arguments, because the -1 fallback below applies only when
     * arguments exist.
     */
    public int stationId;
    /**
     * Stays null when stationId is -1.
     */
    public short lineIds[];

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        getHomeActivity().setDrawerIndicatorEnabled(false);
        getHomeActivity().setupToolbar();
        setHasOptionsMenu(true);
        if (getArguments() != null)
        {
            // getInt falls back to -1 when station-id is absent, and then no line ids are loaded.
            stationId = getArguments().getInt("station-id", -1);
        }
        if (stationId != -1)
        {
            lineIds = MapCache.getMap(StationInfoFragment.activeMap).getStationLines(stationId, false);
        }
        super.onCreate(savedInstanceState);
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
        View view = inflater.inflate(R.layout.fragment_station_line_select, container, false);
        view.setPadding(view.getPaddingStart(), getHomeActivity().toolbar.getHeight(), view.getPaddingEnd(), view.getPaddingBottom());
        if (getActivity() != null)
        {
            getActivity().setTitle(MapCache.getMap(StationInfoFragment.activeMap).getStationDisplayName(stationId));
        }
        ListView listview = (ListView)view.findViewById(R.id.line_selection_list);
        listview.setAdapter(new LineAdapter(lineIds));
        listview.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // position indexes lineIds directly, which matches the adapter's row order.
        Line line = MapCache.getMap(StationInfoFragment.activeMap).getLine(lineIds[position]);
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("station-name", MapCache.getMap(StationInfoFragment.activeMap).getStationDisplayName(stationId));
        hashmap.put("line-name", line.name);
        Analytics.logFlurryEventWithParams("First Last Line Selected", hashmap);
        // station-id and extra-line are the keys FirstLastTrainsFragment reads in onCreate.
        Bundle bundle = new Bundle();
        bundle.putInt("station-id", stationId);
        bundle.putParcelable("extra-line", line);
        getHomeActivity().showFragment("FirstLastFragment", bundle, null);
    }

    @Override
    public void onPause()
    {
        // Ends the event that onResume opened under the same name.
        Analytics.endTimedEvent("FirstLastLineFragment");
        super.onPause();
    }

    @Override
    public void onResume()
    {
        HashMap<String, String> hashmap = new HashMap<>();
        hashmap.put("station-name", MapCache.getMap(StationInfoFragment.activeMap).getStationDisplayName(stationId));
        // Opened with the timed flag set; onPause ends it.
        Analytics.logFlurryEventWithParamsTimed("FirstLastLineFragment", hashmap, true);
        Analytics.logScreenView(this, "Station - First & Last - Selection");
        super.onResume();
    }

    @Override
    public boolean allowsIndexing()
    {
        // Opens the fragment registered as StationInfoHoldFragment, then reports true.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment()
    {
        getHomeActivity().showFragment("StationInfoHoldFragment", null, null);
    }
}
