/*
 * On every layout change, sets the given view's top padding to the home activity's toolbar height
 * and keeps its start, end and bottom padding. It does nothing while the fragment has no home
 * activity or that activity has no toolbar.
 */
package app.ui.screens;

import android.view.View;

public final class ResultsPaddingLayoutListener implements View.OnLayoutChangeListener {
    public final RoutePlannerSelectFragment fragment;
    public final View view;

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (this.fragment.getHomeActivity() != null) {
            if (this.fragment.getHomeActivity().toolbar != null) {
                this.view.setPadding(this.view.getPaddingStart(), this.fragment.getHomeActivity().toolbar.getHeight(), this.view.getPaddingEnd(), this.view.getPaddingBottom());
            }
        }
    }

    public ResultsPaddingLayoutListener(RoutePlannerSelectFragment routePlannerSelectFragment, View view) {
        this.fragment = routePlannerSelectFragment;
        this.view = view;
    }
}
