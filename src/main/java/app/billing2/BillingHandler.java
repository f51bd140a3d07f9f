/*
 * Wraps a BillingManager behind one lazily created shared instance and forwards its billing events
 * to registered BillingCallback objects. initialize must run first, because it builds the manager
 * with the relay listener and moves connectionState to 2. Most other methods use billingManager
 * directly. The relay stores incoming purchase lists, sets connectionState to 3 and passes each
 * event to every callback. SKU detail lookups go out as subscriptions first; SubsDetailsListener
 * and InAppDetailsListener then add in-app products if needed, reaching the caller through a weak
 * reference.
 */
package app.billing2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.google.firebase.perf.FirebasePerformance;
import com.google.firebase.perf.metrics.AddTrace;
import com.google.firebase.perf.metrics.Trace;
import com.melvovio.billing.BillingManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.support.Logger;

public class BillingHandler {
  /**
   * Subscription product ids; getSubscriptionSkus hands out a mutable copy of them.
   */
  public static final String[] subscriptionSkus = {"lifetime_subscription", "v2_annual", "v2_monthly"};

  /**
   * In-app ids that getProductCode reports as "legacy" rather than "lifetime".
   */
  public static final String[] legacySkus = {"remove_ads", "first_last", "tube_exits", "lifetime_saver", "discount_lifetime_saver"};

  public static final String logTag = BillingHandler.class.getSimpleName();

  /**
   * Shared instance, set on the first getInstance call.
   */
  public static BillingHandler instance;

  /**
   * True only for SUBS details; in-app details give false.
   */
  public static boolean isSubscription(SkuDetails skuDetails) {
    return BillingClient.SkuType.SUBS.equals(skuDetails.getType());
  }

  // 1 = not initialized, 2 = initialized, 3 = purchases loaded
  public int connectionState = 1;

  /**
   * Last purchase list received by the relay, which replaces the reference rather than merging
   * entries.
   */
  public List<Purchase> purchases = new ArrayList<>();
  /**
   * Each method that checks and then changes this list locks the list itself, so contains plus add
   * or remove happens as one step; loops over it also hold that lock.
   */
  public final List<BillingCallback> callbacks = Collections.synchronizedList(new ArrayList<BillingCallback>());

  public interface BillingMarker {
    void onPaidState(String marker);
  }

  public interface SkuQueryCallback {
    void onFailure();

    void onSkusLoaded(List<SkuDetails> skus);
  }

  public static BillingHandler getInstance() {
    if (instance == null) {
      instance = new BillingHandler();
    }
    return instance;
  }

  /**
   * Times the setup with a Firebase Performance trace; call this before any query, purchase or
   * hasPurchase call, since those dereference billingManager.
   */
  @AddTrace(name = "billingHandlerInit")
  public static void initialize(Activity activity, String b64key) {
    Trace myTrace = FirebasePerformance.startTrace("billingHandlerInit");
    getInstance().init(activity, b64key);
    myTrace.stop();
  }

  public BillingManager billingManager;

  private void init(final Activity activity, String b64key) {
    // updatesListener is already set here because field initializers run while the instance is
    // constructed.
    billingManager = new BillingManager(activity, updatesListener, b64key);
    connectionState = 2;
  }

  public interface BillingCallback {

    void onConsumeResult(boolean result);

    void onPurchaseError(int code);

    void onPurchasesUpdated(List<Purchase> purchases);

    void onSetupFinished(boolean ok);

    void onUserCancelled();
  }

  /**
   * A callback that is already registered is ignored, so each one is notified at most once per
   * event.
   */
  public void addCallback(BillingCallback callback) {
    synchronized (callbacks) {
      if (!callbacks.contains(callback)) {
        callbacks.add(callback);
      }
    }
  }

  /**
   * Inner class, so it updates the enclosing handler's purchases and connectionState and reads its
   * callbacks.
   */
  public class BillingUpdatesRelay implements BillingManager.BillingUpdatesListener {

    @Override
    public void onBillingClientSetupFinished(boolean ok) {
      Logger.debug(logTag, "onBillingClientSetupFinished available[" + ok + "]");
      synchronized (callbacks) {
        for (BillingCallback callback : callbacks) {
          callback.onSetupFinished(ok);
        }
      }
    }

    @Override
    public void onConsumeFinished(String token, int result) {
      Logger.debug(logTag, "Consumption finished. Purchase token: " + token + ", result: " + result);
      // Only OK counts as success; every other result code reports false to each callback.
      if (result == BillingClient.BillingResponseCode.OK) {
        for (BillingCallback callback : callbacks) {
          callback.onConsumeResult(true);
        }
      } else {
        for (BillingCallback callback : callbacks) {
          callback.onConsumeResult(false);
        }
      }
    }

    @Override
    public void onPurchaseError(int code) {
      Logger.debug(logTag, "onPurchaseError code[" + code + "]");
      synchronized (callbacks) {
        for (BillingCallback callback : callbacks) {
          callback.onPurchaseError(code);
        }
      }
    }

    @Override
    public void onPurchasesQueried(List<Purchase> purchases) {
      Logger.debug(logTag, "onPurchasesQueried size[" + purchases.size() + "]");
      for (Purchase purchase : purchases) {
        Logger.debug(logTag, "onPurchasesQueried [" + purchase.getSkus() + "] purchased");
      }
      // The stored list is kept unless it is null or the new one is at least as large. Example: 2
      // purchases stored and a query returns 1, so 2 stay stored, yet callbacks still receive the
      // 1-item list.
      if(BillingHandler.this.purchases == null || BillingHandler.this.purchases.size() <= purchases.size()) {
        BillingHandler.this.purchases = purchases;
      }
      // Set to 3 even when the stored list was kept.
      connectionState = 3;
      synchronized (callbacks) {
        for (BillingCallback callback : callbacks) {
          callback.onPurchasesUpdated(purchases);
        }
      }
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
      Logger.debug(logTag, "onPurchasesUpdated size[" + purchases.size() + "]");
      for (Purchase purchase : purchases) {
        Logger.debug(logTag, "onPurchasesUpdated [" + purchase.getSkus() + "] purchased");
      }
      // Unlike the queried path, the update always replaces the stored list.
      BillingHandler.this.purchases = purchases;
      connectionState = 3;
      synchronized (callbacks) {
        for (BillingCallback callback : callbacks) {
          callback.onPurchasesUpdated(purchases);
        }
      }
    }


    @Override
    public void onUserCancelledPurchaseFlow() {
      Logger.debug(logTag, "onUserCancelledPurchaseFlow");
      synchronized (callbacks) {
        for (BillingCallback callback : callbacks) {
          callback.onUserCancelled();
        }
      }
    }
  }

  public ArrayList<String> getSubscriptionSkus() {
    // Arrays.asList is fixed-size, so the copy lets callers add or remove without touching the
    // static array.
    return new ArrayList<>(Arrays.asList(subscriptionSkus));
  }

  public final BillingManager.BillingUpdatesListener updatesListener = new BillingUpdatesRelay();

  // Return 'subscription lengths' from SKUs, or "legacy" / "lifetime" for in-app products
  public String getProductCode(SkuDetails skuDetails) {
    // Subscriptions map their billing period to a length code; everything else is either "legacy"
    // or "lifetime".
    String productCode;
    if (BillingClient.SkuType.SUBS.equals(skuDetails.getType())) {
      String period = skuDetails.getSubscriptionPeriod();
      String extraFreeTrial;
      // The "_FT" suffix is added only when a free-trial period is present and non-empty.
      if (skuDetails.getFreeTrialPeriod() != null && skuDetails.getFreeTrialPeriod().length() > 0) {
        extraFreeTrial = "_FT";
      } else {
        extraFreeTrial = "";
      }

      // Only these five exact periods match. "P1Y" with a trial gives "12M_FT", while a period
      // such as "P2M" ends up as "unknown".
      if("P1W".equals(period)) {
        return "1W" + extraFreeTrial;
      } else
      if("P1M".equals(period)) {
        return "1M" + extraFreeTrial;
      } else
      if("P3M".equals(period)) {
        return "3M" + extraFreeTrial;
      } else
      if("P6M".equals(period)) {
        return "6M" + extraFreeTrial;
      } else
      if("P1Y".equals(period)) {
        return "12M" + extraFreeTrial;
      }
      productCode = "unknown";
    } else {
      // Example: "remove_ads" gives "legacy", while an in-app id not in legacySkus gives
      // "lifetime".
      for (String legacy : legacySkus) {
        if (legacy.equals(skuDetails.getSku())) {
          return "legacy";
        }
      }
      productCode = "lifetime";
    }
    return productCode;
  }

  // OBTAIN in-app product details, added to the subscriptions already found
  public void queryInAppDetails(SkuQueryCallback listener, ArrayList<String> skuList, List<SkuDetails> subsSkuDetails) {
    Logger.debug(logTag, "getListOfAvailableSubscriptions");
    // If the caller is collected before the answer arrives, the result is dropped and no callback
    // fires.
    WeakReference<SkuQueryCallback> listenerRef = new WeakReference<>(listener);
    // The subscription details found earlier travel with the response listener so they can be
    // appended to the in-app results.
    billingManager.querySkuDetailsAsync(BillingClient.SkuType.INAPP, skuList, new InAppDetailsListener(listenerRef, subsSkuDetails));
  }

  // OBTAIN a list of available subscriptions
  public void querySubscriptionDetails(SkuQueryCallback listener, ArrayList<String> skuList) {
    Logger.debug(logTag, "getListOfAvailableSubscriptions");
    WeakReference<SkuQueryCallback> listenerRef = new WeakReference<>(listener);
    // Before initialize has run, nothing is queried and the listener is never called.
    if (billingManager!= null) {
      // The direct listener reference is what SubsDetailsListener passes on when it falls back to
      // an in-app query.
      billingManager.querySkuDetailsAsync(BillingClient.SkuType.SUBS, skuList, new SubsDetailsListener(this, skuList, listener, listenerRef));
    }
  }

  public boolean hasPurchase(String sku) {
    // && binds tighter than ||, so the manager's answer wins; otherwise the list and sku must be
    // non-null and some purchase must list the sku.
    return (billingManager.isFeaturePurchased(sku) || purchases!=null && sku != null && purchases.stream().anyMatch(x -> x.getSkus().contains(sku)));
  }

  public boolean hasPurchases(){
    // Counts the stored list only and does not ask the manager.
    return purchases.size() > 0;
  }

  public final void launchInAppPurchase(final Activity activity, final SkuDetails skuDetails) {
    Logger.debug(logTag, "makeIapPurchase sku[" + skuDetails + "] ");
    // Subscription and in-app flows call the same initiatePurchaseFlow; the SkuDetails type
    // decides what is bought.
    billingManager.initiatePurchaseFlow(activity, skuDetails);
  }

  public void openSubscriptionManagement(Context context) {
    Logger.debug(logTag, "openSubManageScreen");
    String url = "https://play.google.com/store/account/subscriptions";
    // Opens the store's subscription page through an ACTION_VIEW intent.
    Intent i = new Intent(Intent.ACTION_VIEW);
    i.setData(Uri.parse(url));
    context.startActivity(i);
  }

  public void refreshPurchases(){
    // Nothing is queried when the manager is absent or not connected.
    if (billingManager != null && billingManager.isIsServiceConnected()){
      billingManager.queryPurchases();
    }
  }

  public void removeCallback(BillingCallback callback) {
    synchronized (callbacks) {
      if (callbacks.contains(callback)) {
        callbacks.remove(callback);
      }
    }
  }

  public void purchase(final Activity activity, SkuDetails skuDetails, boolean useIapInsteadOfSub) {
    if (useIapInsteadOfSub) {
      // Routes through the shared instance rather than this; the flag alone picks the path.
      getInstance().launchInAppPurchase(activity, skuDetails);
    } else {
      getInstance().makeSubPurchaseV2(activity, skuDetails);
    }
  }

  private void makeSubPurchaseV2(final Activity activity, final SkuDetails skuDetails) {
    Logger.debug(logTag, "makeSubPurchase sku[" + skuDetails + "] ");
    billingManager.initiatePurchaseFlow(activity, skuDetails);
  }


}
