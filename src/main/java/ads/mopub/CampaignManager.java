package ads.mopub;

import android.app.Activity;
import android.os.Bundle;

import app.analytics.AnalyticsLogger;

public class CampaignManager implements CampaignHost {
    public static final String TAG = "q";
    public static CampaignManager instance;
    public static final String PREFS_NAME = TAG;

    // listener for interstitial ad events, i.e failed to show interstitial
    public interface CampaignListener {
    }

    // the app's listener for interstitial ad events, set when the ads are ready (AdsReadyTask)
    public static CampaignListener campaignListener;

    // requests an interstitial unless ads are disabled
    public void showCampaign(Activity activity, CampaignCallback cb) {
        AdLog.debug(TAG, "showCampaign");
        // Purchased ad removal stops the request before any analytics or SDK work.
        if (CampaignState.getInstance().adsDisabled) {
            return;
        }

        Bundle data = new Bundle();
        data.putString("consent_status", GdprConsentManager.getInstance().getConsentStatus());
        // Logged before the ad unit check, so a request is counted even when no interstitial can
        // load.
        AnalyticsLogger.logEvent("Ads_Interstitial_Request", data);
        CampaignManager campaignManager = this;
        AdLog.debug(TAG, "showCampaign Mopub");
        InterstitialSession interstitialAd = new InterstitialSession(campaignManager);
        AdLog.debug(InterstitialSession.TAG, "showCampaign");
        interstitialAd.callback = cb;

        // Without an interstitial ad unit id, no session is loaded and the callback never fires.
        if (AdConfig.interstitialAdUnitId == null) {
            AnalyticsLogger.logWarning("WARNING_mopub_interstitial_id_null");
            return;
        }else{
            // initialise runs the loader at once if the SDK is ready, otherwise after SDK
            // initialisation finishes. It also does nothing when the banner ad unit id is null.
            MopubInitializer.InitCallback handler = new InterstitialLoader(interstitialAd, activity);
            MopubInitializer.initialise(activity, handler);
        }
    }
}
