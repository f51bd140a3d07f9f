/*
 * Shared click handler that passes the "lifetime_subscription" product id to the billing manager's
 * consumeSkuAsync, reached through BillingHandler's getInstance; nothing waits for a result here.
 */
package app.ui.screens;

import android.view.View;

import app.billing2.BillingHandler;

/** About debug panel: consumes the "lifetime_subscription" purchase. */
public final class LifetimeSubscriptionListener implements View.OnClickListener {
    public static final LifetimeSubscriptionListener instance = new LifetimeSubscriptionListener();

    @Override
    public final void onClick(View view) {
        BillingHandler.getInstance().billingManager.consumeSkuAsync("lifetime_subscription");
    }
}
