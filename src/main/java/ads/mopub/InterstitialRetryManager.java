package ads.mopub;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;

import app.ui.screens.FeatureGate;

import java.lang.ref.WeakReference;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements logic to retry when interstitial ad fails to load
 */
public class InterstitialRetryManager implements CampaignCallback {

    /**
     * Drives retries after failures and periodic refreshes, capped per backoff period.
     */
    public final static String TAG = "r";
    public WeakReference<Activity> activityRef;
    public RetryTarget listener;

    // retries if ad failed to load
    public long retryCount = 0L;
    /**
     * The count is incremented before comparing, so failures 1 to 4 retry after 5000 ms. The fifth
     * failure falls back to the refresh timer.
     */
    private final long interstitialAdRetryLimit = 5;
    private final long interstitialRetryDelay = 5000;

    // length of a backoff period (1.5 hours in seconds)
    public long backoffPeriod = 5400;

    // number of ads per backoff period
    public long maxAdsPerPeriod = 2;

    // interval between ad refreshes, in seconds
    public long refreshIntervalSeconds = 60;
    public CountDownTimer cd;
    public boolean interstitialShown = false;
    public boolean returnImmediately = false;

    // listener, checked before a retried ad is shown
    public interface RetryTarget {
        boolean isEnabled();
    }

    @Override
    public void onInterstitialShown(Context context) {
        AdLog.debug(TAG, "onInterstitialShown");
        interstitialShown = true;
    }

    @Override
    public void onInterstitialFailed(Activity activity, CampaignManager.CampaignListener campaignListener) {
        AdLog.debug(TAG, "onInterstitialFailed");
        // if activity or listener are null do nothing, but log
        if (activityRef == null || activityRef.get() == null || listener == null) {
            AdLog.debug(TAG, "onInterstitialFailed null activity or listener");
            return;
        }

        AdLog.debug(TAG, "onInterstitialFailed interstitialAdRetryLimit = " + interstitialAdRetryLimit);
        retryCount++;
        AdLog.debug(TAG, "onInterstitialFailed retryCount [" + retryCount + "]");

        if (retryCount < interstitialAdRetryLimit) {
            AdLog.debug(TAG, "onInterstitialFailed - Retry count < retry limit");

            // TimerTask runs on a background thread, so the show is posted to the UI thread.
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    // The activity may have gone while waiting, so the checks are repeated.
                    if (activityRef == null || activityRef.get() == null || listener == null) {
                        return;
                    }

                    // The listener is cast to FeatureGate, so retries require a listener of that
                    // type.
                    if (((FeatureGate) listener).isEnabled()) {
                        AdLog.debug(TAG, "onInterstitialFailed Timer Show ad");
                        if (!activityRef.get().isDestroyed()) {
                            activityRef.get().runOnUiThread( new RetryShowTask(InterstitialRetryManager.this));
                        }
                    }
                }
            }, interstitialRetryDelay);
        } else {
            AdLog.debug(TAG, "onInterstitialFailed Retry count is over or equal to the limit");
            // Restart timer for a new attempt after the refresh time period
            startTimerToNextRefresh();
        }
    }

    // gets shared preferences for number of ads shown in period
    public final long getAdsShownThisPeriod(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("AdvertisingPreferences", Context.MODE_PRIVATE);
        return prefs.getLong("NumberOfAdsForInterstitialPeriod", 0);
    }

    @Override
    // interstitial has been dimissed by user
    public void onInterstitialDismissed(Context context) {
        AdLog.debug(TAG, "onInterstitialDismissed");
        if (activityRef == null || activityRef.get() == null) {
            AdLog.debug(TAG, "onInterstitialDismissed null activity, return");
            return;
        }

        // if this is the first in the block update primary ad date
        long numberOfAdsThisPeriod = getAdsShownThisPeriod(activityRef.get());
        if (numberOfAdsThisPeriod == 1) {
            AdLog.debug(TAG, "onInterstitialDismissed Ad dismissed - First ad of backoff period seen, update the date of the primary ad");
            // save the date of the primary interstial
            saveDateOfPrimaryInterstitial(activityRef.get(), new Date().getTime());
        }

        numberOfAdsThisPeriod++;
        saveAdsShownThisPeriod(activityRef.get(), numberOfAdsThisPeriod);

        AdLog.debug(TAG, "onInterstitialDismissed numberOfAdsThisPeriod [" + numberOfAdsThisPeriod + "] max [" + maxAdsPerPeriod + "]");

        // With a max of 2, stored counts 0 and 1 become 1 and 2 and keep refreshing. Stored count
        // 2 becomes 3 and stops refreshing.
        if (numberOfAdsThisPeriod <= maxAdsPerPeriod) {
            AdLog.debug(TAG, "onInterstitialDismissed User has not seen max number of ads this backoff period");
            // start timer to next check
            startTimerToNextRefresh();
        } else {
            AdLog.debug(TAG, "onInterstitialDismissed User has seen max number of ads this backoff period");
            // user has now seen max ads this period, do not refresh
            if (cd != null) {
                cd.cancel();
            }
        }
    }

    // updates shared preferences for storing the date of the first ad in a period
    public final void saveDateOfPrimaryInterstitial(Context context, long time) {
        SharedPreferences prefs = context.getSharedPreferences("AdvertisingPreferences", Context.MODE_PRIVATE);
        prefs.edit().putLong("DateOfPrimaryInterstitialForPeriod", time).apply();
    }

    // updates number of ads shown in current period shared preferences
    public final void saveAdsShownThisPeriod(Context context, long count) {
        SharedPreferences prefs = context.getSharedPreferences("AdvertisingPreferences", Context.MODE_PRIVATE);
        prefs.edit().putLong("NumberOfAdsForInterstitialPeriod", count).apply();
    }

    /**
     * Creates the shared CampaignManager on first use and requests an ad with this object as
     * callback.
     */
    public final void showCampaignNow() {
        AdLog.debug(TAG, "showCampaignNow");
        if (CampaignManager.instance == null) {
            CampaignManager.instance = new CampaignManager();
        }
        // Expects activityRef to be set, since get() is called without a null check.
        CampaignManager.instance.showCampaign(activityRef.get(), this);
    }

    // restarts the timer to the next campaign request
    public final void startTimerToNextRefresh() {
        AdLog.debug(TAG, "startTimerToNextRefresh");
        // Cancel any running countdown first, so only one refresh timer is ever pending.
        if (cd != null) {
            cd.cancel();
        }

        if (activityRef == null || activityRef.get() == null || listener == null) {
            AdLog.debug(TAG, "startTimerToNextRefresh null actiivty or listener");
            return;
        }

        // Seconds to milliseconds: 60 gives 60000 ms.
        long timeout = refreshIntervalSeconds * 1000;
        AdLog.debug(TAG, "startTimerToNextRefresh " + "interstitialRefresh [" + timeout + "]");
        // CountDownTimer delivers its callbacks on the creating thread's looper, so this must be
        // created on a looper thread.
        cd = new CountDownTimer(timeout, 1000) {
            // ticker not used
            public void onTick(long millisUntilFinished) {
            }

            // check for ad after timer is finished
            public void onFinish() {
                AdLog.debug(TAG, "interstitialCountDownTimer onFinish");

                if (activityRef == null || activityRef.get() == null || listener == null) {
                    AdLog.debug(TAG, "interstitialCountDownTimer skipped ad, null activity or listener");
                } else {
                    // A destroyed activity cannot host the ad, so the refresh is skipped and no
                    // new timer is started.
                    if (!activityRef.get().isDestroyed()) {
                        AdLog.debug(TAG, "interstitialCountDownTimer Show ad");
                        showCampaignNow();
                    } else {
                        AdLog.debug(TAG, "interstitialCountDownTimer skipped ad, destroyed activity");
                    }
                }
                // finally cancel the timer
                if (cd != null) {
                    cd.cancel();
                }
            }
        };
        cd.start();
    }
}
