package app.ui.screens;

import android.view.View;

/**
 * After the first layout of a freshly planned route's results, scrolls the list to the first result (once).
 */
public final class RouteAutoScrollListener implements View.OnLayoutChangeListener {
    public final RoutePlannerSelectFragment fragment;

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        view.removeOnLayoutChangeListener(this);
        this.fragment.scrollToFirstResult();
    }

    public RouteAutoScrollListener(RoutePlannerSelectFragment routePlannerSelectFragment) {
        this.fragment = routePlannerSelectFragment;
    }
}
