/*
 * Turns a SKU query outcome into a paid-state marker: the product code of the first details entry,
 * or "ads" when the list is empty or the query failed.
 */
package app.billing2;

import com.android.billingclient.api.SkuDetails;

import java.util.List;

import app.onboarding.WelcomeTracker;

public class SkuListenerAdapter implements BillingHandler.SkuQueryCallback {

  public final BillingHandler handler;
  public final BillingHandler.BillingMarker listener;

  public SkuListenerAdapter(final BillingHandler handler, final BillingHandler.BillingMarker l) {
    this.handler = handler;
    this.listener = l;

  }
  @Override
  public void onFailure() {
    ((WelcomeTracker) listener).onPaidState("ads");
  }

  @Override
  public void onSkusLoaded(List<SkuDetails> skus) {
    if (skus.size() > 0) {
      // Only index 0 counts; after an in-app merge that is an in-app entry, if one was found.
      SkuDetails details = skus.get(0);
      String name = handler.getProductCode(details);
      ((WelcomeTracker) listener).onPaidState(name);
    } else {
      ((WelcomeTracker) listener).onPaidState("ads");
    }
  }
}
