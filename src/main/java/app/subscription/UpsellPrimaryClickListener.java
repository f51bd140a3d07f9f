/*
 * Handles taps on the left tier button. An analytics event named for the entry point and tier is
 * logged. The tap then either starts the upgrade, if the left tier is already selected, or makes
 * it the selection.
 */
package app.subscription;

import android.view.View;

import n.a.a.analytics.Analytics;
import app.support.AppUtils;

public final class UpsellPrimaryClickListener implements View.OnClickListener {
    public final UpsellChoicesScreen presenter;

    public UpsellPrimaryClickListener(UpsellChoicesScreen presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        final UpsellChoicesScreen presenter = this.presenter;
        if (presenter.fromOnboarding) {
            Analytics.logFirebaseEvent("Welcome_Privacy_Subscribe_" + presenter.leftChoice.tierName);
        } else {
            Analytics.logFirebaseEvent("Sub_PurchaseScreen_" + presenter.leftChoice.tierName);
        }

        // The first tap selects and a second tap on the selected tier purchases; skus must already
        // hold a value.
        if (presenter.skus.getValue().equals(presenter.leftChoice.skuDetails)) {
            presenter.onUpgradeClicked(presenter.leftButton);
        } else {
            // life cycle handles the rest
            presenter.skus.setValue(presenter.leftChoice.skuDetails);

            AppUtils.playTapFeedback(presenter.leftButton.getContext());
        }
    }

}
