/*
 * Shows a route result as tabs in a non-swipeable pager. There is always a summary tab, plus a map
 * tab only when the current route has legs and is not expanded. The route is read from the static
 * RouteState.line on create and again on start; if it is gone by start, the fragment leaves for
 * the planner. showMapFragment, also triggered by allowsIndexing, hides this fragment and adds a
 * RoutePlannerSelectFragment for the same locations and selected index. If no route is held, it
 * shows the route planner instead.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import app.data.loader.RouteState;
import app.map.overlay.RouteMapFragment2;
import app.route.results.RouteRowHolder;
import uk.co.teldera.isubway.utils.NonSwipeableViewPager;
import uk.co.teldera.tokyometro.R;

/**
 * The fragment responsible for displaying the results of a route query. This
 * is a container which holds the summary fragment and, when available, the
 * map representation.
 */
public class RoutePlannerResultsFragment extends BaseFragment {

    /**
     * Copy of RouteState.line taken in onCreate and onStart; null means there is no route to show.
     */
    public RouteRowHolder routeResult;
    public View rootView;

    public RoutePlannerResultsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Use the current route result
        routeResult = RouteState.line;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_route_planner_result_base, container, false);
        // Add padding to the top - to push content down below the transparent toolbar
        rootView.setPadding(rootView.getPaddingStart(), getHomeActivity().toolbar.getHeight(), rootView.getPaddingEnd(), rootView.getPaddingBottom());
        getHomeActivity().setDrawerIndicatorEnabled(false);

        NonSwipeableViewPager viewPager = rootView.findViewById(R.id.viewpager);

        // Setup tab layout
        ResultsPagerAdapter adapter = new ResultsPagerAdapter(getChildFragmentManager());

        RoutePlannerResultFragment summaryFragment = new RoutePlannerResultFragment();
        RouteMapFragment2 mapFragment = new RouteMapFragment2();
        // The map fragment is given this fragment as its bridge.
        mapFragment.bridge = this;
        StreetMapFragment streetMapFragment = new StreetMapFragment();

        String title = getString(R.string.route_tab_title_summary);
        // The summary is always tab 0. titles is filled in step with fragments, so getPageTitle(i)
        // names getItem(i).
        adapter.fragments.add(summaryFragment);
        adapter.titles.add(title);

        // For example, a route with 3 legs and expanded false gets two tabs; an expanded route or
        // one with no legs gets only the summary.
        if (routeResult != null && routeResult.legs.size() > 0 && !routeResult.expanded) {
            title = getString(R.string.route_tab_title_map);
            adapter.fragments.add(mapFragment);
            adapter.titles.add(title);
        }

        // Both lists are complete before the adapter is set, so the pager sees the final tab
        // count.
        viewPager.setAdapter(adapter);

        TabLayout tabLayout = rootView.findViewById(R.id.tab_layout);
        if (getContext() != null) {
            tabLayout.setBackgroundColor(getContext().getColor(R.color.primary_colour));
            tabLayout.setTabTextColors(getContext().getColor(R.color.route_result_unselected), getContext().getColor(R.color.route_result_selected));
        }
        // Tab labels come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);

        getHomeActivity().toolbar.addOnLayoutChangeListener(new PaddingLayoutListener(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Elevation is set to 0 on every resume, so the tab layout sits flush under the toolbar.
        setElevationDp(0);
        getHomeActivity().hideBadge();

        if (getActivity() != null)
            getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Check if routeResult is still available
        routeResult = RouteState.line;

        // If the route was cleared while the fragment was stopped, showMapFragment takes its null
        // branch and opens the route planner.
        if (routeResult == null) {
            showMapFragment();
        }
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    public boolean allowsIndexing() {
        // Every call switches screens as a side effect before reporting true.
        showMapFragment();
        return true;
    }

    @Override
    public void showMapFragment() {
        // Check if routeResult is still available
        if (routeResult != null) {
            if (getActivity() != null) {
                // Uses the activity's fragment manager, not the child one: this fragment is hidden
                // rather than removed, and the select fragment is added to the home holder under
                // its tag.
                FragmentTransaction ft2 = getActivity().getSupportFragmentManager().beginTransaction();
                ft2.hide(this);
                ft2.add(R.id.home_fragment_holder, RoutePlannerSelectFragment.newInstance(routeResult.fromLocation, routeResult.toLocation, RouteState.selectedIndex, true, 3), "RoutePlannerSelectFragment");
                ft2.commit();
            }
        } else {
            getHomeActivity().showFragment(RoutePlannerFragment.TAG, null, null);

        }
    }


    /**
     * The adapter associated with the pager widget.
     */
    public class ResultsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Parallel lists: an index must exist in both, or getPageTitle fails for a fragment
         * without a title.
         */
        public final List<Fragment> fragments = new ArrayList<>();
        public final List<String> titles = new ArrayList<>();

        public ResultsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
