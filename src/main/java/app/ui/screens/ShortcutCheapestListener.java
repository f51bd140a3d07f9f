/*
 * On a click, raises the stored journey-result count and logs the selection with the result time.
 * It then finds the online result whose thirdJson equals the cheapest journey, copies the
 * fragment's result lists and journeys into RouteState's static fields, and shows
 * RoutePlannerResultBaseFragment.
 */
package app.ui.screens;

import android.view.View;

import n.a.a.analytics.Analytics;
import app.data.loader.RouteState;
import app.route.results.RouteRowHolder;
import app.support.AppUtils;

/**
 * The "cheapest" shortcut of the route results bar: opens the cheapest online journey (the twin of
 * PlannerResultClickListener, which opens the fastest).
 */
public final class ShortcutCheapestListener implements View.OnClickListener {
    public final RoutePlannerSelectFragment fragment;

    @Override
    public final void onClick(View view) {
        if (this.fragment.getContext() != null) {
            // The count is stored before logging, so the event carries the new total: after 3
            // earlier selections it logs 4.
            int count = AppUtils.getJourneyResultCount(this.fragment.getContext()) + 1;
            AppUtils.setJourneyResultCount(this.fragment.getContext(), count);
            this.fragment.resultTime = AppUtils.getResultTime(this.fragment.getContext());
            Analytics.logJourneyResultSelect(this.fragment.resultTime, count, "shortcut_cheapest");
        }
        // Without a cheapest journey nothing opens, though the analytics above have already been
        // sent.
        if (this.fragment.cheapestJourney != null) {
            for (RouteRowHolder routeRowHolder : this.fragment.onlineResults) {
                if (routeRowHolder.thirdJson.equals(this.fragment.cheapestJourney)) {
                    // Each RouteState field is set before showFragment, which gets no arguments
                    // here; fastestJourney goes to stationJson and cheapestJourney goes to
                    // mapsJson.
                    RouteState.line = routeRowHolder;
                    RouteState.stations = this.fragment.alternativeResults;
                    RouteState.lines = this.fragment.onlineResults;
                    RouteState.matchedLines = this.fragment.multiResults;
                    RouteState.stationJson = this.fragment.fastestJourney;
                    RouteState.mapsJson = this.fragment.cheapestJourney;
                    this.fragment.getHomeActivity().showFragment("RoutePlannerResultBaseFragment", null, null);
                }
            }
        }
    }

    public ShortcutCheapestListener(RoutePlannerSelectFragment routePlannerSelectFragment) {
        this.fragment = routePlannerSelectFragment;
    }
}
