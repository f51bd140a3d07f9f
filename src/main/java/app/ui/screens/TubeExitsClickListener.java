/*
 * A shared click handler, used through the INSTANCE singleton, that asks the billing manager to
 * consume the tube_exits product asynchronously; no result is handled here.
 */
package app.ui.screens;

import android.view.View;

import app.billing2.BillingHandler;

public final class TubeExitsClickListener implements View.OnClickListener {
    public static final app.ui.screens.TubeExitsClickListener INSTANCE = new app.ui.screens.TubeExitsClickListener();

    @Override
    public final void onClick(View view) {
        BillingHandler.getInstance().billingManager.consumeSkuAsync("tube_exits");
    }
}
