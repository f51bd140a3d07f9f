/*
 * Handles taps on the center tier button. It logs an onboarding or purchase-screen event named for
 * the tier, then upgrades if the center tier is already selected, or selects it otherwise.
 */
package app.subscription;

import android.view.View;

import n.a.a.analytics.Analytics;
import app.support.AppUtils;

public final class UpsellSecondaryClickListener implements View.OnClickListener {
    public final UpsellChoicesScreen presenter;

    public UpsellSecondaryClickListener(UpsellChoicesScreen presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        final UpsellChoicesScreen presenter = this.presenter;
        if (presenter.fromOnboarding) {
            Analytics.logFirebaseEvent("Welcome_Privacy_Subscribe_" + presenter.centerChoice.tierName);
        } else {
            Analytics.logFirebaseEvent("Sub_PurchaseScreen_" + presenter.centerChoice.tierName);
        }

        // A repeat tap on the selected tier buys, while a tap on another tier only moves the
        // selection; skus needs a current value.
        if (presenter.skus.getValue().equals(presenter.centerChoice.skuDetails)) {
            presenter.onUpgradeClicked(presenter.centerButton);
        } else {
            // life cycle handles the rest
            presenter.skus.setValue(presenter.centerChoice.skuDetails);

            AppUtils.playTapFeedback(presenter.centerButton.getContext());
        }
    }

}
