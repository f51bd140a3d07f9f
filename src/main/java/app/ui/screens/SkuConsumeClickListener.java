/*
 * Click handler, shared through one static instance, that asks the billing manager to consume the
 * "first_last" SKU asynchronously.
 */
package app.ui.screens;

import android.view.View;

import app.billing2.BillingHandler;

public final class SkuConsumeClickListener implements View.OnClickListener
{
    /**
     * The handler holds no state, so this one instance can serve every view.
     */
    public static final SkuConsumeClickListener instance = new SkuConsumeClickListener();

    @Override
    public final void onClick(View v)
    {
        final int num = RoutePlannerFragment.mode;
        BillingHandler.getInstance().billingManager.consumeSkuAsync("first_last");
    }
}
