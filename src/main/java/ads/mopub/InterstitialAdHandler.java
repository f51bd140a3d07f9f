/*
 * Receives MoPub's events for one interstitial session and turns them into shows, analytics events
 * and calls to the session's CampaignCallback. A load shows the ad at once unless CampaignState
 * says a show is pending or ads are disabled. A show stores the last-campaign time on a background
 * thread and logs an impression. A failure hands the session to the callback so that it can retry.
 * Every callback call is skipped when the session has no callback.
 */
package ads.mopub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import app.analytics.AnalyticsLogger;

import java.util.Objects;

public class InterstitialAdHandler implements MoPubInterstitial.InterstitialAdListener {

    public final InterstitialSession session;
    public final Activity activity;

    public InterstitialAdHandler(InterstitialSession session, Activity activity) {
        this.session = session;
        this.activity = activity;
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        if (!AdLog.silent){
            Log.v(InterstitialSession.TAG,"OnAdOpened()");
        }
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        AdLog.info(InterstitialSession.TAG, "ad closed");
        if (session.callback != null) {
            session.callback.onInterstitialDismissed(activity);
        }
    }

    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        AdLog.info(InterstitialSession.TAG, "ad not available [" + errorCode.toString() + "]");

        if (session.host != null) {
            CampaignManager host = (CampaignManager) session.host;
            AdLog.debug(CampaignManager.TAG, "onInterstitialFailed");
        }

        if (session.callback != null) {
            // The session itself is passed as the CampaignListener argument.
            session.callback.onInterstitialFailed(activity, session);
        }

        Bundle data = new Bundle();
        // is_online is false only for NO_CONNECTION; every other error code counts as online.
        data.putBoolean(
            "is_online",
                errorCode != MoPubErrorCode.NO_CONNECTION
        );
        AnalyticsLogger.logEvent("Ads_Interstitial_Failed", data);
    }

    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        AdLog.info(InterstitialSession.TAG, "ad loaded");

        CampaignManager m = (CampaignManager) session.host;
        // A session without a host makes this throw NullPointerException before anything is shown.
        Objects.requireNonNull(m);
        {
            CampaignState as = CampaignState.getInstance();

            // If the app is in the background (pendingInterstitial) or ads are removed, the loaded
            // ad stays in the session unshown.
            if (!as.pendingInterstitial && !as.adsDisabled) {
                session.interstitial.show();
            }
        }
    }

    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        AdLog.info(InterstitialSession.TAG, "ad displayed");

        if (session.host != null) {
            CampaignManager host = (CampaignManager) session.host;
            Objects.requireNonNull(host);
            {
                AdLog.debug(CampaignManager.TAG, "onInterstitialShown");

                {
                    AdLog.debug(CampaignManager.TAG, "saveLastInterstitialTime");
                    // Records the show time that InterstitialBackoffThread later compares with the
                    // back-off.
                    LastCampaignTimeSaver s = new LastCampaignTimeSaver(activity);
                    s.start();
                }

                {
                    Bundle data = new Bundle();
                    data.putString("provider", "mopub");
                    AnalyticsLogger.logEvent("Ads_Interstitial_Impressed", data);
                }

                if (session.callback != null) {
                    session.callback.onInterstitialShown(activity);
                }
            }
        }
    }
}
