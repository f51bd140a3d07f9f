/*
 * A shared click handler, used through the INSTANCE singleton, that asks the billing manager to
 * consume the remove_ads product asynchronously; no result is handled here.
 */
package app.ui.screens;

import android.view.View;

import app.billing2.BillingHandler;

public final class RemoveAdsClickListener implements View.OnClickListener {
    public static final app.ui.screens.RemoveAdsClickListener INSTANCE = new app.ui.screens.RemoveAdsClickListener();

    @Override
    public final void onClick(View view) {
        BillingHandler.getInstance().billingManager.consumeSkuAsync("remove_ads");
    }
}
