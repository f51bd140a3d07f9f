/*
 * Handles taps on the right tier button. The analytics event name depends on fromOnboarding and
 * the right tier's name. An already-selected tier proceeds to upgrade, and any other tier becomes
 * the selection.
 */
package app.subscription;

import android.view.View;

import n.a.a.analytics.Analytics;
import app.support.AppUtils;

public final class UpsellTertiaryClickListener implements View.OnClickListener {
    public final UpsellChoicesScreen presenter;

    public UpsellTertiaryClickListener(UpsellChoicesScreen presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onClick(View view) {
        final UpsellChoicesScreen presenter = this.presenter;
        if (presenter.fromOnboarding) {
            Analytics.logFirebaseEvent("Welcome_Privacy_Subscribe_" + presenter.rightChoice.tierName);
        } else {
            Analytics.logFirebaseEvent("Sub_PurchaseScreen_" + presenter.rightChoice.tierName);
        }

        // A tap on the currently selected tier triggers purchase, and skus must not be empty here.
        if (presenter.skus.getValue().equals(presenter.rightChoice.skuDetails)) {
            presenter.onUpgradeClicked(presenter.rightButton);
        } else {
            // life cycle handles the rest
            presenter.skus.setValue(presenter.rightChoice.skuDetails);

            AppUtils.playTapFeedback(presenter.rightButton.getContext());
        }
    }

}
