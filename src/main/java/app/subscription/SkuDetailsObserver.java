/*
 * Reacts when the selected SKU on the upsell screen changes. Tiers with billing details are
 * re-bound to the current selection, tiers without them are hidden, and the upgrade button shows
 * with the loading bar hidden if the presenter still has choices. Any exception hides the upgrade
 * button instead.
 */
package app.subscription;

import android.view.View;

import androidx.lifecycle.Observer;

import com.android.billingclient.api.SkuDetails;

import app.support.Logger;

import uk.co.teldera.tokyometro.R;

public final class SkuDetailsObserver implements Observer<SkuDetails> {
    public final UpsellChoicesScreen presenter;

    public SkuDetailsObserver(UpsellChoicesScreen presenter) {
        this.presenter = presenter;
    }

    @Override
    public final void onChanged(SkuDetails selectedSkuDetails) {
        final UpsellChoicesScreen presenter = this.presenter;
        try {
            Logger.debug(UpsellChoicesScreen.TAG, "refreshButtons");

            // this checks for any skus that were not found in billing and hides them
            for (TierViewBinder choice : presenter.choices) {
                if (choice != null) {
                    // Null skuDetails means billing returned nothing for this tier, so its row is
                    // hidden in the else branch.
                    if (choice.skuDetails != null) {
                        Logger.debug(UpsellChoicesScreen.TAG, "refreshButtons valid sku, populate");
                        // bind gets the LiveData's current value, the same SKU this callback was
                        // handed.
                        choice.bind(presenter.skus.getValue());
                    } else {
                        Logger.debug(UpsellChoicesScreen.TAG, "refreshButtons invalid sku, populate");

                        if (choice.rootView != null) {
                            choice.rootView.setVisibility(View.GONE);
                        }
                    }
                }
            }

            // update the activate button to "upgrade now!" when there are choices to show
            if (presenter.hasChoices()) {
                Logger.debug(UpsellChoicesScreen.TAG, "upgradeButton visible");

                presenter.loadingBar.setVisibility(View.GONE);
                presenter.upgradeButton.setVisibility(View.VISIBLE);
                presenter.upgradeButton.setText(R.string.upgrade_now);
            } else {
                // no valid sub choices
                Logger.debug(UpsellChoicesScreen.TAG, "upgradeButton gone, invalid subs");

                presenter.upgradeButton.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // On failure the upgrade button is hidden so a half-built screen offers no purchase.
            e.printStackTrace();

            if (presenter.upgradeButton != null) {
                presenter.upgradeButton.setVisibility(View.GONE);
            }
        }
    }

}
