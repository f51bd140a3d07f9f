/*
 * Background check that decides whether an interstitial may be requested now and, if so, posts
 * CampaignShowTask to the activity's UI thread. It reads the shared flags from CampaignState,
 * consent from GdprConsentManager, and the last show time that LastCampaignTimeSaver writes to the
 * CampaignManager.PREFS_NAME preferences.
 */
package ads.mopub;

import android.app.Activity;
import android.content.Context;

import java.util.Date;
import java.util.Objects;

public class InterstitialBackoffThread extends Thread {
    public final CampaignManager campaignManager;
    public final Activity activity;
    public final CampaignCallback callback;

    public InterstitialBackoffThread(CampaignManager campaignManager, Activity activity, CampaignCallback callback) {
        this.campaignManager = campaignManager;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void run() {
        Objects.requireNonNull(campaignManager);
        String TAG = CampaignManager.TAG;
        AdLog.debug(TAG, "shouldShowInterstitial");
        boolean adsDisabled = CampaignState.getInstance().adsDisabled;
        boolean showCampaign = false;
        // All three must hold: ads not disabled, no deep-link suppression, and stored consent.
        if (!adsDisabled && !CampaignState.getInstance().suppressed && GdprConsentManager.getInstance().hasConsent(activity)) {
            long lastCampaignTime = activity.getSharedPreferences(CampaignManager.PREFS_NAME, Context.MODE_PRIVATE).getLong("LAST_CAMPAIGN_TIME", 0L);
            int backOff = AdConfig.interstitialBackOff;
            AdLog.debug(TAG, "getInterstitialBackOff [" + backOff + "]");
            // No stored time means a first run: nothing is shown, the current time is saved, and
            // the back-off starts from now.
            if (lastCampaignTime == 0L) {
                AdLog.debug(TAG, "First launch, giving the user " + backOff + " minutes before showing campaign");
                AdLog.debug(TAG, "saveLastInterstitialTime");
                new LastCampaignTimeSaver(activity).start();
            } else {
                // Example: with the default back-off of 7200, a show 7300 seconds ago passes and
                // one 7000 seconds ago does not.
                long secondsSinceLast = (new Date().getTime() - new Date(lastCampaignTime).getTime()) / 1000L;
                AdLog.debug(TAG, Long.toString(secondsSinceLast) + " seconds since last campaign");
                long backOffSeconds = backOff;
                AdLog.debug(TAG, backOff + " seconds"
                        + (secondsSinceLast >= backOffSeconds ? " passed. Showing campaign" : " not passed. Not showing campaign"));
                if (secondsSinceLast >= backOffSeconds) {
                    showCampaign = true;
                }
            }
        } else {
            if (!GdprConsentManager.getInstance().hasConsent(activity)) {
                AdLog.debug(TAG, "interstitial blocked because no GDPR consent granted");
            }
            // A deep-link suppression is used up here: the flag is cleared, so only this one check
            // is skipped.
            if (CampaignState.getInstance().suppressed) {
                AdLog.debug(TAG, "reset supress flag");
                CampaignState.getInstance().suppressed = false;
            }
        }
        if (showCampaign) {
            activity.runOnUiThread(new CampaignShowTask(this, activity, callback));
        }
    }
}
