/*
 * Holds app-wide advertising state in static fields and connects it to the ad library. Remote
 * preference values are copied into AdConfig, and the Ogury key is taken from preferences or else
 * from manifest meta-data. App background, foreground and deep-link events are forwarded to the
 * CampaignState singleton. Everything is static except the inner lifecycle observer, which can
 * only be created from an AdvertManager object.
 */
package uk.co.teldera.isubway.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.OnLifecycleEvent;

import lib.shared.config.AppState;
import ads.mopub.AdConfig;
import ads.mopub.CampaignManager;
import ads.mopub.CampaignState;
import ads.mopub.OguryKeySetter;

import app.support.Logger;

import uk.co.teldera.isubway.ui.HomeActivity;

public class AdvertManager {
    public static AdvertManager instance = null;

    public static AdvertListener listener;
    /**
     * removeAds casts this to HomeActivity, so any non-null host must be a HomeActivity.
     */
    public static AdvertHost host;
    public static boolean adsAllowed;
    public static boolean adsRemoved;

    public static final String TAG = AdvertManager.class.getSimpleName();

    /**
     * Inner, non-static class, so it is built from an AdvertManager object; once registered on a
     * Lifecycle it reports pause as background and resume as foreground to the campaign state.
     */
    public class LifecycleObserver implements androidx.lifecycle.LifecycleObserver {
        @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        private void onPause() {
            CampaignState.getInstance().onAppInBackground();
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
        private void onResume() {
            CampaignState.getInstance().onAppInForeground();
        }
    }

    public interface AdvertHost {
    }

    public interface AdvertListener {
    }

    /**
     * Creates the shared CampaignManager on the first call and stores it in
     * CampaignManager.instance, so later calls return that same object.
     */
    public static CampaignManager getInstance() {
        if (CampaignManager.instance == null) {
            CampaignManager.instance = new CampaignManager();
        }

        return CampaignManager.instance;
    }

    /**
     * Sets the static flag and the campaign purchase state before notifying the host; with no host
     * registered, only those two change.
     */
    public static void removeAds(Context context) {
        Logger.debug(TAG, "removeAdsPurchased");
        adsRemoved = true;
        CampaignState.getInstance().setAdvertisingInAppPurchaseState(context, true, false);
        if (host != null) {
            ((HomeActivity)host).onAdsRemoved();
        }
    }

    public static void loadRemoteConfig(Context context) {
        AdConfig.interstitialBackOff = (int)AppState.getInstance().preferences.getLong("ad_interstitial_backoff_seconds");

        AdConfig.bannerAdUnitId = AppState.getInstance().preferences.getString("ad_mopub_banner_id");
        AdConfig.interstitialAdUnitId = AppState.getInstance().preferences.getString("ad_mopub_interstitial_id");

        AdConfig.fyberAppId = AppState.getInstance().preferences.getString("ad_fyber_key");

        // The key is stored as a number, and 0 means no key: it becomes null, so the manifest
        // fallback below runs, while 12345 would become "12345".
        long oguryKeyValue = AppState.getInstance().preferences.getLong("ad_ogury_key");
        String oguryKey = oguryKeyValue != 0 ? String.valueOf(oguryKeyValue) : null;

        Logger.debug(TAG, "RemoteConfig ogury key = " + oguryKey);

        if(oguryKey != null && oguryKey.length() > 0) {
            OguryKeySetter.setOguryKey(oguryKey);
        } else {
            // Fall back to the key from the manifest meta-data
            try {
                // Any failure here, such as a missing package entry or a null meta-data bundle, is
                // printed and swallowed without calling setOguryKey.
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                String myApiKey = bundle.getString("presage_key");

                Logger.debug(TAG, "meta ogury key = " + myApiKey);

                if(myApiKey != null) {
                    OguryKeySetter.setOguryKey(myApiKey);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void onDeepLinkOpened() {
        CampaignState.getInstance().onAppOpenedFromDeepLink();
    }
}
