/*
 * Click handler that asks the shared billing manager to consume, asynchronously, the purchase it
 * was built with, using only that purchase's first SKU.
 */
package app.ui.screens;

import android.view.View;

import com.android.billingclient.api.Purchase;

import app.billing2.BillingHandler;

public final class ConsumePurchaseListener implements View.OnClickListener {
    public final Purchase purchase;

    @Override
    public final void onClick(View view) {
        Purchase purchase = ConsumePurchaseListener.this.purchase;
        BillingHandler billing = BillingHandler.getInstance();
        String sku = purchase.getSkus().get(0);
        billing.billingManager.consumeSkuAsync(sku);
    }

    public ConsumePurchaseListener(Purchase purchase) {
        this.purchase = purchase;
    }
}
