/*
 * On each scroll, stores on the fragment the adapter's item count and the last visible position,
 * and raises scrolledJourneyCount, the furthest row reached, which never goes down.
 */
package app.ui.screens;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Counts how far the route results were scrolled, for the scroll-length analytics of recordPageAnalytics().
 */
public final class RouteScrollListener extends RecyclerView.OnScrollListener {
    public final RoutePlannerSelectFragment fragment;

    @Override
    public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        // Returns without touching the counts until both a layout manager and an adapter are set.
        if (layoutManager == null || recyclerView.getAdapter() == null) {
            return;
        }
        this.fragment.totalJourneyCount = recyclerView.getAdapter().getItemCount();
        this.fragment.lastVisibleCount = layoutManager.findLastVisibleItemPosition();
        // Positions are zero-based, so adding 1 gives a count: a last visible position of 4 means
        // five rows seen, and scrolling back to position 2 leaves it at 5.
        if (this.fragment.lastVisibleCount + 1 > this.fragment.scrolledJourneyCount) {
            this.fragment.scrolledJourneyCount = this.fragment.lastVisibleCount + 1;
        }
    }

    public RouteScrollListener(RoutePlannerSelectFragment routePlannerSelectFragment) {
        this.fragment = routePlannerSelectFragment;
    }
}
