/*
 * Swaps origin and destination in the route planner when the swap button is clicked. It spins the
 * button and exchanges the two static locations on both RoutePlannerSelectFragment and RouteState.
 * It then rebuilds the title, clears every result list and reloads routes from the bundle given at
 * construction, if any. Last, it logs the swap and refreshes the adapter.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.TextView;

import n.a.a.analytics.Analytics;
import app.data.loader.RouteState;
import app.support.AppUtils;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.tokyometro.R;

public final class SwapDirectionClickListener implements View.OnClickListener {
    public final RoutePlannerSelectFragment fragment;
    public final TextView titleView;
    public final Bundle savedState;

    @Override
    public final void onClick(View view) {
        this.fragment.recordPageAnalytics();
        this.fragment.routeList.removeAllViews();
        this.fragment.timetableResultsPending = true;
        // The target rotation alternates between 0 and 360 degrees. Below 180, for example at 0,
        // the button animates to 360; otherwise, for example at 360, it animates back to 0. Each
        // tap gives a full turn.
        float f = 0.0f;
        if (this.fragment.swapButton.getRotation() < 180.0f) {
            f = 360.0f;
        }
        this.fragment.swapButton.animate().rotation(f).setInterpolator(new AccelerateDecelerateInterpolator());
        this.fragment.swapButton.setEnabled(false);
        this.fragment.fastestCheapestBar.setVisibility(View.GONE);
        // Both locations are read before either field is written, so neither is lost. RouteState
        // then gets the same swapped pair.
        SearchableLocation destination = RoutePlannerSelectFragment.destinationLocation;
        SearchableLocation origin = RoutePlannerSelectFragment.originLocation;
        RoutePlannerSelectFragment.originLocation = destination;
        RoutePlannerSelectFragment.destinationLocation = origin;
        RouteState.startLocation = destination;
        RouteState.endLocation = origin;
        // The title is rebuilt as "<origin> <to> <destination>" from the fields just swapped, with
        // each name passed through formatStationName.
        this.titleView.setText("");
        this.titleView.append(AppUtils.formatStationName(RoutePlannerSelectFragment.originLocation.getTitle()));
        this.titleView.append(" " + this.fragment.getString(R.string.to) + " ");
        this.titleView.append(AppUtils.formatStationName(RoutePlannerSelectFragment.destinationLocation.getTitle()));
        this.fragment.noResultsView.setVisibility(View.GONE);
        // When either mode flag is set, the thinking indicator shows and the swap button stays
        // disabled. Otherwise the button is re-enabled at once and the indicator hidden.
        if (RoutePlannerSelectFragment.singleModeEnabled || RoutePlannerSelectFragment.multiModeEnabled) {
            this.fragment.thinkingLayout.setVisibility(View.VISIBLE);
        } else {
            this.fragment.swapButton.setEnabled(true);
            this.fragment.thinkingLayout.setVisibility(View.GONE);
        }
        // All result lists are emptied before any reload, so rows from the old direction do not
        // sit beside the new ones.
        this.fragment.resultsAdapter.items.clear();
        this.fragment.timetableResults.clear();
        this.fragment.onlineResults.clear();
        this.fragment.multiResults.clear();
        this.fragment.alternativeResults.clear();
        // The same bundle given to the constructor is reused on every click. With none, loadRoutes
        // is not called.
        if (this.savedState != null) {
            this.fragment.loadRoutes(this.savedState);
        }
        Bundle bundle = new Bundle();
        bundle.putString("result_time", this.fragment.resultTime);
        Analytics.logFirebaseEventWithBundle("JourneyPlan_SwapDirection", bundle);
        this.fragment.refreshOnlineResults();
        this.fragment.updateNoResultsView();
        // With both modes off, the adapter is given the timetable results list directly.
        if (!RoutePlannerSelectFragment.singleModeEnabled && !RoutePlannerSelectFragment.multiModeEnabled) {
            this.fragment.resultsAdapter.setLiveRoutes(this.fragment.timetableResults);
        }
        this.fragment.resultsAdapter.notifyDataSetChanged();
    }

    public SwapDirectionClickListener(RoutePlannerSelectFragment routePlannerSelectFragment, TextView textView, Bundle bundle) {
        this.fragment = routePlannerSelectFragment;
        this.titleView = textView;
        this.savedState = bundle;
    }
}
