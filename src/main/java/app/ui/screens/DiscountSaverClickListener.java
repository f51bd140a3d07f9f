/*
 * Stateless click handler, shared through one static instance, that asks the billing manager to
 * consume the "discount_lifetime_saver" product asynchronously.
 */
package app.ui.screens;

import android.view.View;

import app.billing2.BillingHandler;

public final class DiscountSaverClickListener
    implements View.OnClickListener
{

    public static final DiscountSaverClickListener instance =
        new DiscountSaverClickListener();

    @Override
    public final void onClick(View view) {
        BillingHandler.getInstance().billingManager.consumeSkuAsync("discount_lifetime_saver");
    }
}
