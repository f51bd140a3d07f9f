/*
 * Receives the Billing Library's acknowledge-purchase result and writes its response code and
 * debug message to the debug log under the BillingManager tag.
 */
package app.billing;

import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;

/** log purchase acknowledgement response. */
public final class PurchaseAckLogger implements AcknowledgePurchaseResponseListener {
  /**
   * The class holds no state, so one shared instance can be passed as the listener for every
   * acknowledgement.
   */
  public static final PurchaseAckLogger instance = new PurchaseAckLogger();

  @Override
  public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
    Log.d("BillingManager",
        new StringBuilder("product onAcknowledgePurchaseResponse [")
            .append(billingResult.getResponseCode())
            .append("] [")
            .append(billingResult.getDebugMessage())
            .append("]")
            .toString());
  }
}
