/*
 * Shared click handler that passes the "lifetime_saver" product id to the billing manager's
 * consumeSkuAsync; no result is awaited here.
 */
package app.ui.screens;

import android.view.View;

import app.billing2.BillingHandler;

/** About debug panel: consumes the "lifetime_saver" purchase. */
public final class LifetimeSaverListener implements View.OnClickListener {
    public static final LifetimeSaverListener instance = new LifetimeSaverListener();

    @Override
    public final void onClick(View view) {
        BillingHandler.getInstance().billingManager.consumeSkuAsync("lifetime_saver");
    }
}
