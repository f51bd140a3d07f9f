/*
 * Fragment that shows line statuses in a RecyclerView, split into "good" and "issue" groups unless
 * planned or weekend mode is active. In that mode, every status is listed as an issue. It
 * registers itself with the shared status and notification managers in onCreate. Each resume,
 * manual refresh or swipe reloads current and planned statuses; the manager's callback,
 * onStatusLoaded, then fills the adapter, chooses between the list and the empty view, and hides
 * the progress bar. onResume takes a snapshot of the subscribed line ids, and onPause compares it
 * with the current subscriptions to log an analytics bundle. That makes resume-before-pause
 * ordering required. onStart and onStop open and close an app-indexing session.
 */
package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import n.a.a.analytics.Analytics;
import app.ixtevo.IxteVoHelper;
import app.favourites.ConfigManager;
import app.status.sync.LineNotificationManager;
import app.status.sync.LineStatusManager;
import app.http.HttpRequest;
import app.linestatus.ui.LineStatusAdapter;
import app.support.AppUtils;
import app.support.Logger;
import app.support.SetupFlags;
import shared.common.tooltip.LineStatusFormatter;
import uk.co.teldera.isubway.model.LineStatus;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

public class LineStatusFragment extends BaseFragment implements LineStatusManager.StatusListener, LineNotificationManager.SyncListener, LineStatusAdapter.StatusListener, SwipeRefreshLayout.OnRefreshListener {

    private static final String TAG = "LineStatusFragment";
    /**
     * Created in onCreateView; later callbacks such as onPause and onStatusLoaded dereference it
     * without null checks.
     */
    public LineStatusAdapter adapter;
    public RecyclerView recyclerView;
    public RelativeLayout emptyView;
    public ProgressBar progressBar;
    public TabLayout tabLayout;
    /**
     * Snapshot of the subscribed ids taken in onResume; onPause diffs it against the current list.
     */
    public String[] subscribedLineIds;
    /**
     * Set in onStart and ended and cleared in onStop, so onStop relies on onStart having run
     * first.
     */
    public IndexSession appIndexAction = null;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Kept from getArguments so onStatusLoaded can read "lineId" for a deep link after the data
     * arrives.
     */
    public Bundle arguments;

    /**
     * A null bundle leaves the fragment without arguments, so no delayed runnable is posted and no
     * deep link is attempted.
     */
    public static LineStatusFragment newInstance(Bundle args) {
        LineStatusFragment f = new LineStatusFragment();

        if (args != null) {
            f.setArguments(args);
        }

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_line_status, container, false);

        // Top padding equals the toolbar height so the list starts below the toolbar. When the
        // toolbar is not measured yet this is 0, which the listener below corrects.
        v.setPadding(v.getPaddingStart(), getHomeActivity().toolbar.getHeight(), v.getPaddingEnd(), v.getPaddingBottom());

        if (getActivity() != null) {
            getActivity().setTitle(getString(R.string.line_status_title));
        }

        RelativeLayout lineStatusLayout = (RelativeLayout) v.findViewById(R.id.line_status_layout);
        emptyView = (RelativeLayout) v.findViewById(R.id.line_status_empty_view);
        emptyView.setVisibility(View.GONE);

        // Re-apply the top padding once the toolbar has been measured
        if(getHomeActivity().toolbar.getHeight()==0){
            HomeActivity homeActivity = getHomeActivity();
            // The listener re-applies the padding once a height arrives. Exceptions are only
            // printed because the fragment's views may be gone by then.
            homeActivity.toolbarHeightListeners.add(new HomeActivity.ToolbarHeightListener() {
                @Override
                public void onToolbarHeightChanged(int height) {
                    try {
                        v.setPadding(v.getPaddingStart(), getHomeActivity().toolbar.getHeight(), v.getPaddingEnd(), v.getPaddingBottom());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onInsetChanged(int inset) {}
            });
            // Called right after registering so the new listener can receive the height.
            homeActivity.dispatchToolbarHeight();
        }

        progressBar = (ProgressBar) v.findViewById(R.id.line_status_progress);
        // Stays visible until onStatusLoaded or hideProgress hides it.
        progressBar.setVisibility(View.VISIBLE);

        refreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.line_status_swipe_refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.accent_colour);

        recyclerView = (RecyclerView) v.findViewById(R.id.line_status_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Any scroll state change hides open tooltips so they do not stay over rows that have
        // moved.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                adapter.hideToolTips();
            }
        });


        adapter = new LineStatusAdapter(getContext(), this, new LineStatusFormatter(), lineStatusLayout, new Handler());
        // Stable ids let the RecyclerView keep rows matched across the full refreshes done by
        // refreshLinesByStatus and showAllLines.
        adapter.setHasStableIds(true);
        recyclerView.setAdapter(adapter);

        // The tabs are hidden and not used on this screen
        tabLayout = (TabLayout) v.findViewById(R.id.line_status_tab_layout);
        tabLayout.setVisibility(View.GONE);
        tabLayout = null;

        // Handle the passed arguments after a short delay
        if (getArguments() != null) {
            arguments = getArguments();
            Handler handler = new Handler();
            int DELAY_TIME_LESS = 1000;
            // TitleBodyDialogRunnable gets this fragment and runs 1000 ms later on the main
            // thread's Handler.
            handler.postDelayed(new TitleBodyDialogRunnable(this), DELAY_TIME_LESS);
        }

        // Resetting the flag makes the first onStatusLoaded use the good/issue split unless
        // weekend mode is still set.
        LineStatusManager.getInstance().showingPlanned=false;
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // Both singletons hold a single listener field, so this replaces any earlier listener. The
        // sync is requested only after registration so its result reaches this fragment.
        LineNotificationManager.getInstance().listener = this;
        LineStatusManager.getInstance().listener = this;
        LineNotificationManager.getInstance().requestSync();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared so only the refresh item from this fragment's menu resource is
        // shown.
        menu.clear();
        inflater.inflate(R.menu.line_status_refresh, menu);
        MenuItem item = menu.findItem(R.id.menu_line_status_refresh);
        item.setIcon(AppUtils.getDrawable(R.drawable.ic_action_refresh));
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The handler does not check which item was chosen; it reloads current and planned
        // statuses and shows the progress bar until onStatusLoaded hides it.
        LineStatusAdapter.unusedLabels.clear();
        progressBar.setVisibility(View.VISIBLE);
        LineStatusManager.getInstance().loadStatuses();
        LineStatusManager.getInstance().loadPlannedStatuses(); // Line Status Planned
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            // The screen is locked to portrait while visible; onPause restores full-sensor
            // rotation.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            IxteVoHelper.incrementLineStatusVisits(getActivity());
        }

        if (getContext() != null) {
            IxteVoHelper.incrementLineStatusVisits(getContext());
        }

        // The subscribed line count decides which preference is written. With lines, the
        // notification count is incremented and the flag set true. With none, the "not set"
        // counter goes up by one, for example 0 to 1, and the flag is set false.
        int selectedLines = LineNotificationManager.getInstance().getLines().length;
        if (selectedLines > 0) {
            IxteVoHelper.incrementNotificationCount(getContext());
            SharedPreferences sharedPref = getContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("HasUserSetLineStatusNotifications", true);
            editor.apply();
        } else {
            SharedPreferences sharedPref = getContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
            int notSet = sharedPref.getInt("UserHasNotSetNotifications", 0);
            notSet = notSet + 1;
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("UserHasNotSetNotifications", notSet);
            editor.apply();

            sharedPref = getContext().getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
            editor = sharedPref.edit();
            editor.putBoolean("HasUserSetLineStatusNotifications", false);
            editor.apply();
        }

        // Taken after the counters so onPause can compute added and removed lines against this
        // exact list.
        subscribedLineIds = LineNotificationManager.getInstance().getLines();

        LineStatusManager.getInstance().loadStatuses();
        LineStatusManager.getInstance().loadPlannedStatuses(); // Line Status Planned

        Analytics.logFlurryTimedEvent("Lines Status Screen", true);
        Analytics.logScreenView(this,"Menu - Line Status");
        Analytics.logFirebaseEvent("LineStatus");
    }

    @Override
    public void onPause() {
        // Ends the timed event started in onResume, using the same event name.
        Analytics.endTimedEvent("Lines Status Screen");
        super.onPause();
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        }

        adapter.hideToolTips();

        // Both mode flags are cleared so the next visit starts in the good/issue split.
        LineStatusManager.getInstance().showingPlanned=false;
        LineStatusManager.getInstance().showingWeekend=false;

        // Set differences: with before [a, b] and after [b, c], removed is [a] and added is [c],
        // so both counts are 1 and the total is 2.
        ArrayList<String> lineIdsBefore = new ArrayList<>(Arrays.asList(subscribedLineIds));
        ArrayList<String> lineIdsAfter = LineNotificationManager.getInstance().normalizeTramLines();
        ArrayList<String> removedLines = new ArrayList<>(lineIdsBefore);
        ArrayList<String> addedLines = new ArrayList<>(lineIdsAfter);

        int totalNumberOfLines = lineIdsAfter.size();
        removedLines.removeAll(lineIdsAfter);
        int removedLinesSize =  removedLines.size();

        addedLines.removeAll(lineIdsBefore);
        int addedLinesSize =  addedLines.size();

        ArrayList<LineStatus> statuses = LineStatusManager.getInstance().getActiveStatuses();

        ArrayList<String> names = new ArrayList<>();

        // Each active status name is lower-cased and starts as "false" in the map, so every known
        // line is reported even when not subscribed. Names that are equal after lower-casing
        // collapse into one key.
        for (LineStatus ls : statuses) {
            names.add(ls.getName().toLowerCase());
        }

        AppUtils.sortStrings(names);

        HashMap<String, String> lineNames = new HashMap<>();
        for (int i = 0; i < names.size(); i++) {
            lineNames.put(names.get(i), "false");
        }

        // Replace line ids with their display names
        ArrayList<String> subscribed = new ArrayList<>(lineIdsAfter);
        for(int i = 0; i < subscribed.size(); i++) {
            if (subscribed.get(i).equalsIgnoreCase("dlr")) {
                subscribed.set(i, "Docklands Light Railway");
            } else if (subscribed.get(i).equalsIgnoreCase("hammersmith-city")) {
                subscribed.set(i, "Hammersmith & City");
            } else if (subscribed.get(i).equalsIgnoreCase("london-overground")) {
                subscribed.set(i, "London Overground");
            } else if (subscribed.get(i).equalsIgnoreCase("waterloo-city")) {
                subscribed.set(i, "Waterloo & City");
            } else if (subscribed.get(i).equalsIgnoreCase("tfl-rail")) {
                subscribed.set(i, "Tfl Rail");
            }
        }

        AppUtils.sortStrings(subscribed);

        // A line's entry becomes "true" when any subscribed display name equals its key exactly.
        // The loop bound is the size of lineIdsAfter, which is the same as the size of the copied
        // list.
        Set<Map.Entry<String, String>> entries = lineNames.entrySet();
        for(Map.Entry entry : entries) {
            for(int i = 0; i < lineIdsAfter.size(); i++) {
                if(subscribed.get(i).equals(entry.getKey())) {
                    entry.setValue("true");
                }
            }
        }

        // The three count keys share the map with the line names, so the bundle carries one string
        // entry per line plus these counts.
        lineNames.put("lines_added", String.valueOf(addedLinesSize));
        lineNames.put("lines_removed", String.valueOf(removedLinesSize));
        lineNames.put("total_number_of_lines", String.valueOf(totalNumberOfLines));
        Bundle params = new Bundle();

        Set<Map.Entry<String, String>> entrySet = lineNames.entrySet();
        for (Map.Entry entry : entrySet) {
            params.putString((String) entry.getKey(), (String) entry.getValue());
        }

        Analytics.logFirebaseEventWithBundle("LineStatus_Notifications_Changed", params);
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getActivity() != null) {
            appIndexAction = startIndexing(Uri.parse("android-app://" + getActivity().getPackageName() + "/" + ConfigManager.getInstance().getPrimaryScheme() + "/" + "line-status"));
            ((IndexAction) appIndexAction).start(getString(R.string.app_index_line_status_title), getString(R.string.app_index_line_status_description));
        }
    }

    @Override
    public void onStop() {
        // No null check here, so this depends on onStart having set the session.
        appIndexAction.end();
        appIndexAction = null;
        LineStatusAdapter.unusedLabels.clear();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Any in-flight current or planned request held by the shared manager is cancelled. Null
        // checks cover the case where no request was ever made.
        LineStatusManager manager = LineStatusManager.getInstance();
        HttpRequest statusRequest = manager.lineStatusRequest;
        if (statusRequest != null) {
            statusRequest.cancel();
        }
        HttpRequest plannedRequest = manager.plannedRequest;
        if (plannedRequest != null) {
            plannedRequest.cancel();
        }
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        LineStatusAdapter.unusedLabels.clear();
        progressBar.setVisibility(View.VISIBLE);
        LineStatusManager.getInstance().loadStatuses();
        LineStatusManager.getInstance().loadPlannedStatuses(); // Line Status Planned
        // The swipe spinner stops at once, leaving the progress bar as the loading indicator until
        // onStatusLoaded.
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onStatusLoaded(boolean success) {
        // The good/issue split is used only when neither planned nor weekend mode is active;
        // otherwise every status is listed together.
        if (!LineStatusManager.getInstance().showingPlanned && !LineStatusManager.getInstance().showingWeekend) {
            refreshLinesByStatus();
        } else {
            showAllLines();
        }

        // The list shows only with a context, at least one status and a network connection. The
        // empty view shows when there are no statuses or no network. If only the context is
        // missing, neither view's visibility changes.
        if (getContext() != null && LineStatusManager.getInstance().getActiveStatuses().size() > 0 && AppUtils.isNetworkAvailable(getActivity())) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        } else if (LineStatusManager.getInstance().getActiveStatuses().size() <= 0 || !AppUtils.isNetworkAvailable(getActivity())) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }

        try {
            // The deep link is handled here, after data has loaded, because openDeepLink searches
            // the loaded statuses. Any failure is printed so the progress bar is still hidden.
            if (arguments != null) {
                openDeepLink(arguments.getString("lineId"));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        progressBar.setVisibility(View.GONE);
    }

    public void onMonitorResult(boolean success) {
        Logger.debug(TAG, "notification onMonitorResult " + success);
        // A failed save shows a toast only when the fragment is attached; the progress bar is
        // hidden in both outcomes.
        if (!success && getActivity() != null) {
            Toast.makeText(getActivity(), R.string.changes_not_saved, Toast.LENGTH_LONG).show();
        }
        progressBar.setVisibility(View.GONE);
    }

    public void hideProgress() {
        if(progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMapFragment() {
        // During setup the flag is consumed and the activity finishes instead of moving to the
        // map.
        if (SetupFlags.enabled) {
            SetupFlags.enabled = false;
            if (getActivity() != null) {
                getActivity().finish();
            }
        } else {
            super.showMapFragment();
        }
    }

    public final void openDeepLink(String slug){
        LineStatus lineStatus = null;
        // Case-insensitive linear search that stops at the first matching slug. A null slug
        // matches nothing, so the error is logged.
        for (LineStatus status:LineStatusManager.getInstance().lineStatuses) {
            if(status.getSlug().equalsIgnoreCase(slug)) {
                lineStatus = status;
                break;
            }
        }

        if(lineStatus == null) {
            Logger.error(TAG, "Error opening deep link for line [" + slug + "]");
        }
    }

    public final void refreshLinesByStatus() {
        // Returns early when the fragment is leaving, and again when there are no statuses,
        // leaving the adapter's current rows unchanged.
        if (isDetached() || isRemoving()) {
            return;
        }

        ArrayList<LineStatus> statuses = LineStatusManager.getInstance().getActiveStatuses();
        ArrayList<LineStatus> goodStatuses = new ArrayList<>();
        ArrayList<LineStatus> badStatuses = new ArrayList<>();

        if(statuses.size() == 0){
            return;
        }

        for (int i = 0; i < statuses.size(); i++)
        {
            // A status counts as good when its text contains "good" after lower-casing in the UK
            // locale; for example "Good Service" goes to okStatuses and "Minor Delays" goes to
            // issues.
            if(statuses.get(i).status.toLowerCase(Locale.UK).contains("good"))
            {
                goodStatuses.add(statuses.get(i));
            }
            else
            {
                badStatuses.add(statuses.get(i));
            }
        }

        // An empty group gets one placeholder row so both sections always render. Its name is set
        // only when a context is available.
        if(goodStatuses.isEmpty())
        {
            LineStatus status = new LineStatus();
            if (getContext() != null) {
                status.setName(getContext().getString(R.string.line_status_ok_empty));
            }
            goodStatuses.add(status);
        }

        if(badStatuses.isEmpty())
        {
            LineStatus status = new LineStatus();
            if (getContext() != null) {
                status.setName(getContext().getString(R.string.line_status_no_issues));
            }
            badStatuses.add(status);
        }
        // The adapter's lists are emptied and refilled before refreshItems rebuilds the rows from
        // okStatuses and issues.
        recyclerView.removeAllViews();
        adapter.okStatuses.clear();
        adapter.issues.clear();
        adapter.items.clear();
        adapter.okStatuses.clear();
        adapter.okStatuses.addAll(goodStatuses);
        adapter.issues.clear();
        adapter.issues.addAll(badStatuses);
        adapter.refreshItems();
    }

    /**
     * Used in planned or weekend mode, where all statuses go into issues and okStatuses stays
     * empty.
     */
    public final void showAllLines() {
        ArrayList<LineStatus> activeStatuses = LineStatusManager.getInstance().getActiveStatuses();

        // With no statuses, a single "no issues" placeholder is appended to the list the manager
        // returned before it is handed to the adapter.
        if(activeStatuses.isEmpty()) {
            LineStatus status = new LineStatus();
            status.setName(getString(R.string.line_status_no_issues));
            activeStatuses.add(status);
        }

        recyclerView.removeAllViews();
        adapter.okStatuses.clear();
        adapter.issues.clear();
        adapter.items.clear();
        adapter.issues.clear();
        adapter.issues.addAll(activeStatuses);
        adapter.refreshItems();
    }
}
