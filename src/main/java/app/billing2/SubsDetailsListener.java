/*
 * Handles the subscription SKU details answer. When fewer details come back than ids were asked
 * for, the same id list is sent again as an in-app query, carrying the subscriptions already
 * found. Otherwise the subscription list goes to the caller, if the caller is still reachable. A
 * failed response calls onFailure.
 */
package app.billing2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import app.support.Logger;

public final class SubsDetailsListener implements SkuDetailsResponseListener {
  public final BillingHandler handler;
  /**
   * The id list originally requested, reused for the in-app fallback.
   */
  public final ArrayList skuList;
  /**
   * Direct reference used only to start the in-app query.
   */
  public final BillingHandler.SkuQueryCallback listener;
  public final WeakReference listenerRef;

  public SubsDetailsListener(BillingHandler handler, ArrayList skuList, BillingHandler.SkuQueryCallback listener, WeakReference listenerRef) {
    this.handler = handler;
    this.skuList = skuList;
    this.listener = listener;
    this.listenerRef = listenerRef;
  }

  @Override
  public final void onSkuDetailsResponse(BillingResult result, List skuDetails) {
    BillingHandler handler = this.handler;
    ArrayList skuList = this.skuList;
    BillingHandler.SkuQueryCallback listener = this.listener;
    WeakReference listenerRef = this.listenerRef;
    int responseCode = result.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      Logger.debug(BillingHandler.logTag, "getListOfAvailableSubscriptions onSkuDetailsResponse OK");
      for (SkuDetails details : (List<SkuDetails>) skuDetails) {
        Logger.debug(BillingHandler.logTag, "subs details [" + details.getSku() + "] [" + details.getTitle() + "]");
      }

      // some SKUs were not found as subscriptions: query them as in-app products
      if (skuList.size() > skuDetails.size()) {
        // Example: 3 ids asked and 2 subscriptions returned, so 3 > 2 and all 3 ids are queried as
        // in-app, with the 2 subscriptions appended later.
        handler.queryInAppDetails(listener, skuList, skuDetails);
      } else if (listenerRef.get() != null) {
        ((BillingHandler.SkuQueryCallback)listenerRef.get()).onSkusLoaded(skuDetails);
      }
    } else {
      Logger.debug(BillingHandler.logTag, "getListOfAvailableSubscriptions onSkuDetailsResponse Failed");
      // On failure no in-app fallback is tried.
      if (listenerRef.get() != null) {
        ((BillingHandler.SkuQueryCallback)listenerRef.get()).onFailure();
      }
    }
  }
}
