/*
 * Connects a Play billing client and reports purchases to one BillingUpdatesListener. Purchases
 * from the owned-purchases query and from purchase flows both pass through handlePurchase, which
 * keeps only completed purchases with a valid signature, acknowledges new ones and collects them
 * in the purchases list. isFeaturePurchased and consumeSkuAsync read that list. Requests made
 * while disconnected go through executeServiceRequest, which reconnects first. Results arrive in
 * billing client callbacks, so the list changes each time a query or update comes back.
 */
package com.melvovio.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import app.billing.PurchaseAckLogger;

/**
 * Wraps the Play billing client for BillingHandler: connects, queries and reports the purchases
 * the billing client returns, starts purchase flows and consumes in-app products.
 */
public class BillingManager implements PurchasesUpdatedListener {
  public static final String TAG = "BillingManager";

  public interface BillingUpdatesListener {
    void onBillingClientSetupFinished(boolean ok);

    void onConsumeFinished(String token, int result);

    void onPurchaseError(int code);

    void onPurchasesQueried(List<Purchase> purchases);

    void onPurchasesUpdated(List<Purchase> purchases);

    void onUserCancelledPurchaseFlow();
  }

  private final BillingClient billingClient;
  private final BillingUpdatesListener updatesListener;
  private final String base64PublicKey;
  /**
   * Holds the verified purchases of the last query or update; each one replaces the whole list, so
   * after a purchase flow it holds only that flow's purchases until the next query.
   */
  private final List<Purchase> purchases = new ArrayList<>();
  /**
   * True only between a successful setup and a disconnect; a failed setup leaves it false.
   */
  private boolean isServiceConnected;

  public BillingManager(Activity activity, BillingUpdatesListener updatesListener, String base64PublicKey) {
    this.updatesListener = updatesListener;
    this.base64PublicKey = base64PublicKey;
    // setListener routes purchase flow results to onPurchasesUpdated; enablePendingPurchases lets
    // pending purchases be reported, which handlePurchase then skips until their state is
    // PURCHASED.
    billingClient = BillingClient.newBuilder(activity).enablePendingPurchases().setListener(this).build();
    // the purchases are queried once set up, also when it failed: a failed client reports none owned.
    // Connecting starts after the caller's setup, as the client's answers come later (and at once without a store)
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        startServiceConnection(null, BillingManager.this::queryOwnedPurchases);
      }
    });
  }

  // onConnected runs only once connected; afterSetup runs in any case (the client itself reports its failures)
  private void startServiceConnection(final Runnable onConnected) {
    startServiceConnection(onConnected, null);
  }

  private void startServiceConnection(final Runnable onConnected, final Runnable afterSetup) {
    billingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(BillingResult billingResult) {
        Log.d(TAG, "setup finished [" + billingResult.getResponseCode() + "]");
        // Any code but OK counts as a failed setup, so the listener is told false and onConnected
        // is skipped.
        boolean ok = billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
        isServiceConnected = ok;
        updatesListener.onBillingClientSetupFinished(ok);
        if (ok && onConnected != null) {
          onConnected.run();
        }
        if (afterSetup != null) {
          afterSetup.run();
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Only clears the flag; the next request through executeServiceRequest reconnects.
        isServiceConnected = false;
      }
    });
  }

  private void executeServiceRequest(Runnable request) {
    // Runs the request at once when connected; otherwise it waits for a new setup to finish.
    if (isServiceConnected) {
      request.run();
    } else {
      startServiceConnection(null, request);
    }
  }

  public boolean isIsServiceConnected() {
    return isServiceConnected;
  }

  @Override
  public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
    int code = billingResult.getResponseCode();
    // A null list with an OK code falls through to the last branch and is reported through
    // onPurchaseError with the OK code.
    if (code == BillingClient.BillingResponseCode.OK && list != null) {
      purchases.clear();
      for (Purchase purchase : list) {
        handlePurchase(purchase);
      }
      // The listener gets a copy, so later clears of purchases do not change what it holds.
      updatesListener.onPurchasesUpdated(new ArrayList<>(purchases));
    } else if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
      updatesListener.onUserCancelledPurchaseFlow();
    } else {
      updatesListener.onPurchaseError(code);
    }
  }

  private void handlePurchase(Purchase purchase) {
    // Pending and unspecified purchases are dropped here and are never kept in purchases.
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
      return;
    }
    if (!isSignatureValid(purchase)) {
      Log.i(TAG, "purchase [" + purchase.getSkus() + "] has a bad signature: skipped");
      return;
    }
    if (!purchase.isAcknowledged()) {
      // Acknowledgement is asynchronous and its result goes to PurchaseAckLogger; the purchase is
      // kept whether or not it succeeds.
      billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
          .setPurchaseToken(purchase.getPurchaseToken()).build(), PurchaseAckLogger.instance);
    }
    purchases.add(purchase);
  }

  // the store signs each purchase's JSON with SHA1withRSA; base64PublicKey is its X.509 public key in base64
  private boolean isSignatureValid(Purchase purchase) {
    try {
      Signature verifier = Signature.getInstance("SHA1withRSA");
      // Text that is not valid base64, in the key or the signature, makes decode throw
      // IllegalArgumentException, which the catch turns into false like any key or verification
      // failure.
      verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT))));
      verifier.update(purchase.getOriginalJson().getBytes());
      return verifier.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT));
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      return false;
    }
  }

  public void queryPurchases() {
    // Public refresh; the constructor already runs the same query once after setup.
    executeServiceRequest(this::queryOwnedPurchases);
  }

  private void queryOwnedPurchases() {
    final List<Purchase> found = new ArrayList<>();
    // Subscriptions are queried first and in-app products inside that callback, so found is
    // complete before it is handled; a non-OK answer for either type just adds nothing from it.
    billingClient.queryPurchasesAsync(BillingClient.SkuType.SUBS, (subsResult, subs) -> {
      if (subsResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
        found.addAll(subs);
      }
      billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP, (inAppResult, inApps) -> {
        if (inAppResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
          found.addAll(inApps);
        }
        // The list is rebuilt from this query alone, dropping anything that neither type returned.
        purchases.clear();
        for (Purchase purchase : found) {
          handlePurchase(purchase);
        }
        updatesListener.onPurchasesQueried(new ArrayList<>(purchases));
      });
    });
  }

  public void querySkuDetailsAsync(final String itemType, final List<String> skuList,
      final SkuDetailsResponseListener listener) {
    executeServiceRequest(new Runnable() {
      @Override
      public void run() {
        SkuDetailsParams params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(itemType).build();
        // The listener is called by the billing client itself; this class keeps none of the
        // details.
        billingClient.querySkuDetailsAsync(params, listener);
      }
    });
  }

  public void initiatePurchaseFlow(final Activity activity, final SkuDetails skuDetails) {
    executeServiceRequest(new Runnable() {
      @Override
      public void run() {
        // a failed launch is reported by the client through onPurchasesUpdated
        billingClient.launchBillingFlow(activity, BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build());
      }
    });
  }

  public boolean isFeaturePurchased(String sku) {
    for (Purchase purchase : purchases) {
      // A purchase may hold several SKUs and any match counts; the answer reflects only the last
      // query or update.
      if (purchase.getSkus().contains(sku)) {
        return true;
      }
    }
    return false;
  }

  public void consumeSkuAsync(String sku) {
    for (Purchase purchase : purchases) {
      // Only the first purchase holding the SKU is consumed; its token is copied out so the
      // request can still run after a reconnect, and the purchase stays in the list until the next
      // query or update.
      if (purchase.getSkus().contains(sku)) {
        final String token = purchase.getPurchaseToken();
        executeServiceRequest(new Runnable() {
          @Override
          public void run() {
            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(),
                (result, purchaseToken) -> updatesListener.onConsumeFinished(purchaseToken, result.getResponseCode()));
          }
        });
        return;
      }
    }
    Log.d(TAG, "consume: no purchase of [" + sku + "]");
  }
}
