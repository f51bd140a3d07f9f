/*
 * On every layout change of the view it is attached to, sets the fragment's rootView top padding
 * to the current toolbar height and keeps the start, end and bottom padding. It does nothing while
 * the fragment has no home activity or that activity has no toolbar.
 */
package app.ui.screens;

import android.view.View;

public final class PaddingLayoutListener implements View.OnLayoutChangeListener {
    public final RoutePlannerResultsFragment fragment;


    @Override
    public final void onLayoutChange(View view,  int left,  int top, int right,  int bottom,  int oldLeft, int oldTop,  int oldRight,  int oldBottom) {
        if (this.fragment.getHomeActivity() != null) {
            if (this.fragment.getHomeActivity().toolbar != null) {
                this.fragment.rootView.setPadding(this.fragment.rootView.getPaddingStart(), this.fragment.getHomeActivity().toolbar.getHeight(), this.fragment.rootView.getPaddingEnd(), this.fragment.rootView.getPaddingBottom());
            }
        }

    }

    public PaddingLayoutListener(RoutePlannerResultsFragment fragment) {
        this.fragment = fragment;
    }
}
