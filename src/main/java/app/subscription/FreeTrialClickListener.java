/*
 * Handles taps on the free-trial button. When the presenter's interaction handler allows it, the
 * tap is recorded, an analytics event is logged, and the purchase animation view opens for the
 * loaded SKU.
 */
package app.subscription;

import android.view.View;

import androidx.fragment.app.Fragment;

import n.a.a.analytics.Analytics;
import app.support.AppUtils;

public final class FreeTrialClickListener implements View.OnClickListener {
    public final FreeTrialScreen presenter;

    public FreeTrialClickListener(FreeTrialScreen presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        final FreeTrialScreen presenter = this.presenter;
        if (presenter.interactionHandler.canInteract()) {
            // The interaction is registered before the checks below, so it is recorded even when
            // the fragment or SKU is not ready.
            presenter.interactionHandler.registerInteraction();
            Analytics.logFirebaseEvent("Welcome_Privacy_Free_Trial");
            final Fragment fragment = presenter.fragment;
            // Showing the view needs an attached activity and loaded SKU details; without them the
            // tap only registers and logs.
            if (fragment != null && fragment.getActivity() != null && presenter.skuDetails != null) {
                AppUtils.playTapFeedback(view.getContext());

                presenter.animationView.show(fragment.getActivity(), presenter.skuDetails, false);
            }
        }
    }

}
