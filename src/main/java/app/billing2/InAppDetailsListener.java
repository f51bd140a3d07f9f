/*
 * Handles the in-app SKU details answer. On success it appends the subscription details found
 * earlier and passes the combined list to the caller, if the caller is still reachable; on failure
 * it calls onFailure. Either way, a collected caller gets nothing.
 */
package app.billing2;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.lang.ref.WeakReference;
import java.util.List;

import app.support.Logger;

public final class InAppDetailsListener implements SkuDetailsResponseListener {
  /**
   * Raw type holding a SkuQueryCallback, cast on each use.
   */
  public final WeakReference listenerRef;
  // subscription details found before, appended to the in-app results
  public final List knownDetails;

  public InAppDetailsListener(WeakReference listenerRef, List knownDetails) {
    this.listenerRef = listenerRef;
    this.knownDetails = knownDetails;
  }

  @Override
  public final void onSkuDetailsResponse(BillingResult result, List skuDetails) {
    WeakReference listenerRef = this.listenerRef;
    List knownDetails = this.knownDetails;
    int responseCode = result.getResponseCode();
    if (responseCode == BillingClient.BillingResponseCode.OK) {
      Logger.debug(BillingHandler.logTag, "getListOfAvailableIaps onSkuDetailsResponse OK");
      if (listenerRef.get() != null) {
        // Adds to the list handed in with the response. In-app entries come first and
        // subscriptions follow, which matters to SkuListenerAdapter reading index 0.
        skuDetails.addAll(knownDetails);

        for (SkuDetails details : (List<SkuDetails>) skuDetails){
          Logger.debug(BillingHandler.logTag, "iaps details [" + details.getSku() + "] [" + details.getTitle() + "]");
        }

        ((BillingHandler.SkuQueryCallback)listenerRef.get()).onSkusLoaded(skuDetails);
      }
    } else {
      // A non-OK code reports failure without using knownDetails.
      Logger.debug(BillingHandler.logTag, "getListOfAvailableIaps onSkuDetailsResponse Failed");
      if (listenerRef.get() != null) {
        ((BillingHandler.SkuQueryCallback)listenerRef.get()).onFailure();
      }
    }
  }
}
