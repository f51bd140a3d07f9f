/*
 * Ties a route summary row's layout changes to building its icon strip. Each change registers an
 * ArrowCountLayoutListener, which recomputes how many legs fit, and a pre-draw callback that runs
 * RouteLegsRunnable on the row's line icons container.
 */
package app.route.results;

import android.view.View;

public final class RouteLayoutListener implements View.OnLayoutChangeListener {

    public final RouteSummaryAdapter.RouteViewHolder routeViewHolder;

    public final RouteRowHolder routeRowHolder;

    public final RouteSummaryAdapter adapter;

    public RouteLayoutListener(RouteSummaryAdapter routeSummaryAdapter, RouteSummaryAdapter.RouteViewHolder routeViewHolder, RouteRowHolder routeRowHolder) {
        this.adapter = routeSummaryAdapter;
        this.routeViewHolder = routeViewHolder;
        this.routeRowHolder = routeRowHolder;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A new global layout listener is added on every layout change and nothing here removes
        // it, so later layout passes recompute the count as well.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ArrowCountLayoutListener(this.adapter, view));
        View lineIcons = this.routeViewHolder.lineIcons;
        // Filling the icons waits for pre-draw, which comes after the global layout pass has set
        // lastOffset on the adapter.
        lineIcons.getViewTreeObserver().addOnPreDrawListener(new RunOnPreDraw(lineIcons, new RouteLegsRunnable(this.adapter, this.routeViewHolder, this.routeRowHolder)));
    }
}
