/*
 * One-shot global layout listener that calls the fragment's resizeLayout once the fragment has a
 * view, an activity and a view model.
 */
package app.subscription;

import android.view.ViewTreeObserver;

import app.support.Logger;

public class ResizeLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final SubscriptionFragment fragment;

    @Override
    public void onGlobalLayout() {
        Logger.debug(SubscriptionFragment.TAG, "computeResize global layout");
        if (fragment.getView() != null) {
            // Removed before the checks, so if viewModel or the activity is still null no resize
            // happens and none is retried.
            fragment.getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
            if (fragment.viewModel != null && fragment.getActivity() != null) {
                fragment.resizeLayout();
            }
        }
    }

    public ResizeLayoutListener(final SubscriptionFragment fragment) {
        this.fragment = fragment;
    }
}
