/*
 * Measures a route row after layout and stores, on the shared adapter, how many leg icons fit
 * across its width, which RouteLegsRunnable then reads as lastOffset.
 */
package app.route.results;

import android.view.View;
import android.view.ViewTreeObserver;

import app.support.AppUtils;

import uk.co.teldera.tokyometro.R;

public final class ArrowCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final View view;

    public final RouteSummaryAdapter adapter;

    public ArrowCountLayoutListener(RouteSummaryAdapter routeSummaryAdapter, View view) {
        this.adapter = routeSummaryAdapter;
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        // The width in pixels is stored first because the formula below reads it back. For
        // example, at 1px per dp with a 16px arrow, a 328px row gives (328 - 8) / (32 + 16) = 6,
        // and the integer division drops the remainder.
        adapter.firstOffset = view.getWidth();
        // How many leg icons (each followed by an arrow) fit into the available width
        this.adapter.lastOffset = (adapter.firstOffset - ((int) AppUtils.dpToPx(8.0f))) / (((int) AppUtils.dpToPx(32.0f)) + adapter.context.getResources().getDrawable(R.drawable.arrow_right).getIntrinsicWidth());
    }
}
