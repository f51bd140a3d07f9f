/*
 * Builds the list of subscription product ids and hands it to billing. The remote format is
 * checked with RemoteConfig, then android_id values are collected from left, center and right in
 * that order. A missing, invalid or empty result falls back to the billing handler's own
 * subscription SKUs. The query is sent only when a callback was supplied, and the upsell screen
 * inside it acts as the billing callback.
 */
package app.subscription;

import java.util.ArrayList;

import n.a.a.analytics.Analytics;

import app.billing2.BillingHandler;

import app.support.Logger;

import org.json.JSONObject;

public final class SkuLoadTask implements Runnable {

    public final RemoteConfig.ConfigCallback callback;

    public SkuLoadTask(RemoteConfig.ConfigCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        final RemoteConfig.ConfigCallback cb = callback;

        final String strJson = RemoteConfig.getRemoteFormat();

        Logger.debug(RemoteConfig.TAG, "getSkus, remote config ready");
        Logger.debug(RemoteConfig.TAG, "getSkus, remote = [" + strJson + "]");

        // Stays false for empty, invalid or throwing formats, and each of these leads to the
        // fallback list.
        boolean parsedOK = false;
        if (strJson != null && strJson.length() > 0) {
            try {
                if (RemoteConfig.isValidConfiguration()) {
                    Logger.debug(RemoteConfig.TAG, "getSkus remotes are valid");
                    parsedOK = true;
                } else {
                    Logger.error(RemoteConfig.TAG, "remote config parse issue, warn analytics");
                    Analytics.logFirebaseEvent("WARNING_remote_subscriptions_invalid");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(RemoteConfig.TAG, "remote config parse issue, warn analytics");
                Analytics.logFirebaseEvent("WARNING_remote_subscriptions_invalid");
            }
        } else {
            Logger.debug(RemoteConfig.TAG, "getSkus, remote config had no info, skip to defaults");
        }

        ArrayList<String> skusList = new ArrayList<>();

        if (parsedOK) {
            // to get here, it means we have a valid json with the correct shape
            Logger.debug(RemoteConfig.TAG, "getSkus valid remotes, open json");
            try {
                final JSONObject Jobject = new JSONObject(strJson);

                // The tier order fixes the SKU order. A tier without android_id is skipped, so the
                // list holds at most three ids.
                if (Jobject.has("left")) {
                    JSONObject json = Jobject.getJSONObject("left");
                    if (json.has("android_id")) {
                        skusList.add(json.getString("android_id"));
                    }
                }
                if (Jobject.has("center")) {
                    JSONObject json = Jobject.getJSONObject("center");
                    if (json.has("android_id")) {
                        skusList.add(json.getString("android_id"));
                    }
                }
                if (Jobject.has("right")) {
                    JSONObject json = Jobject.getJSONObject("right");
                    if (json.has("android_id")) {
                        skusList.add(json.getString("android_id"));
                    }
                }

                // check just in case
                if (skusList.size() == 0) {
                    skusList = BillingHandler.getInstance().getSubscriptionSkus();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.error(RemoteConfig.TAG, "getSkus open json exception, fallback");
                // Partly collected ids are dropped and the defaults are used instead.
                skusList = BillingHandler.getInstance().getSubscriptionSkus();
            }
        } else {
            Logger.error(RemoteConfig.TAG, "getSkus invalid json, fallback");
            skusList = BillingHandler.getInstance().getSubscriptionSkus();
        }

        Logger.debug(RemoteConfig.TAG, "getSkus send skus");

        if (cb != null) {
            // Requires cb to be a ConfigReadyListener, because the cast reaches its presenter for
            // the billing query.
            UpsellChoicesScreen screen = ((ConfigReadyListener) cb).presenter;
            Logger.debug(UpsellChoicesScreen.TAG, "queryInventory onSkusAvailable [" + skusList + "]");
            BillingHandler.getInstance().querySubscriptionDetails(screen, skusList);
        }
    }

}
