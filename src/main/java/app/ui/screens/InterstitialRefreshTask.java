/*
 * Applies remote-config interstitial settings to the home activity's InterstitialRetryManager and
 * decides whether to show an ad now, schedule the next refresh or stop. Nothing happens unless the
 * ad_interstitial_refresh_enabled flag is true and the manager exists. After copying the backoff,
 * refresh interval and per-period cap, it cancels any pending countdown. It then checks the
 * manager's activity, its listener and the one-shot returnImmediately flag before reading the
 * stored start of the current backoff period. The decision compares the time elapsed against the
 * backoff period, and the stored count of ads shown against the cap.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.Date;

import lib.shared.config.AppState;
import ads.mopub.AdLog;
import ads.mopub.InterstitialRetryManager;
import ads.mopub.InterstitialRetryManager.RetryTarget;
import app.support.Logger;
import uk.co.teldera.isubway.ui.HomeActivity;

public final class InterstitialRefreshTask implements Runnable {
    /**
     * Each run reads the manager from this activity again; a null manager makes the run do
     * nothing.
     */
    public final HomeActivity activity;

    public InterstitialRefreshTask(@NonNull HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        boolean refreshEnabled = AppState.getInstance().remoteConfig.getBoolean("ad_interstitial_refresh_enabled");
        Logger.debug("HomeActivity", "interstitial refresh enabled? " + refreshEnabled);
        if (refreshEnabled) {
            InterstitialRetryManager manager = activity.interstitialManager;
            if (manager != null) {
                // Settings are re-read from remote config on every run, so changes take effect on
                // the next run; the backoff is in seconds, as the later multiplication by 1000
                // shows.
                manager.backoffPeriod = AppState.getInstance().remoteConfig.getLong("ad_interstitial_backoff_seconds");
                activity.interstitialManager.refreshIntervalSeconds = AppState.getInstance().remoteConfig.getLong("ad_interstitial_refresh_seconds");
                // The config value is a long cast to int, so a value beyond int range wraps.
                activity.interstitialManager.maxAdsPerPeriod = (int) AppState.getInstance().remoteConfig.getLong("ad_interstitial_max_count_per_backoff");
                InterstitialRetryManager retryManager = activity.interstitialManager;
                String tag = InterstitialRetryManager.TAG;
                AdLog.debug(tag, "onResume interstitialCountDownTimer startadvertising");
                CountDownTimer timer = retryManager.cd;
                if (timer != null) {
                    // Cancelling first means a countdown scheduled by an earlier run cannot fire
                    // alongside whatever is decided below.
                    timer.cancel();
                }
                AdLog.debug(tag, "checkRefreshState");
                WeakReference<Activity> activityRef = retryManager.activityRef;
                // The activity is held weakly; once it has been collected, the run only logs a
                // warning.
                if (activityRef != null && activityRef.get() != null) {
                    RetryTarget listener = retryManager.listener;
                    if (listener == null) {
                        AdLog.warn(tag, "checkRefreshState null listener");
                    } else if (!((FeatureGate) listener).isEnabled()) {
                        AdLog.warn(tag, "checkRefreshState permission to show declined");
                    } else if (retryManager.returnImmediately) {
                        AdLog.debug(tag, "checkRefreshState immediate return");
                        retryManager.returnImmediately = false;
                    } else {
                        AdLog.debug(tag, "checkRefreshState enabled");
                        long now = new Date().getTime();
                        long firstAdTime = retryManager.activityRef.get().getSharedPreferences("AdvertisingPreferences", Context.MODE_PRIVATE)
                                .getLong("DateOfPrimaryInterstitialForPeriod", -1L);
                        AdLog.debug(tag, "checkRefreshState adbackoff [" + retryManager.backoffPeriod + "]");
                        AdLog.debug(tag, "checkRefreshState admaxcount [" + retryManager.maxAdsPerPeriod + "]");
                        // -1 is the default when no period start is stored; the first run records
                        // a start just before now and a count of 1, without showing an ad or
                        // starting a timer.
                        if (firstAdTime == -1L) {
                            AdLog.debug(tag, "checkRefreshState First time user");
                            AdLog.debug(tag, "checkRefreshState Reset number of interstitials for backoff period");
                            retryManager.saveDateOfPrimaryInterstitial(retryManager.activityRef.get(), now - 5L);
                            retryManager.saveAdsShownThisPeriod(retryManager.activityRef.get(), 1L);
                            AdLog.debug(tag, "checkRefreshState return");
                        } else {
                            long timeSinceFirstAd = new Date().getTime() - firstAdTime;
                            AdLog.debug(tag, "checkRefreshState timeSinceFirstAdInBackoffPeriodSeen [" + timeSinceFirstAd + "]");
                            // Backoff seconds times 1000 are compared with elapsed milliseconds:
                            // with a backoff of 3600 the limit is 3,600,000 ms, so 4,000,000 ms
                            // elapsed resets the count to 1 and shows an ad at once.
                            if (timeSinceFirstAd >= retryManager.backoffPeriod * 1000L) {
                                AdLog.debug(tag,
                                        "checkRefreshState Time since first ad in backoff is >= the time of a single backoff period");
                                AdLog.debug(tag, "checkRefreshState Reset number of interstitials for backoff period");
                                retryManager.saveAdsShownThisPeriod(retryManager.activityRef.get(), 1L);
                                AdLog.debug(tag, "checkRefreshState Show ad");
                                retryManager.showCampaignNow();
                            } else {
                                AdLog.debug(tag,
                                        "checkRefreshState Time since first ad in backoff is <= the time of a single backoff period");
                                AdLog.debug(tag, "checkRefreshState No of views [" + retryManager.getAdsShownThisPeriod(retryManager.activityRef.get()) + "]");
                                // The test uses <=: with a cap of 3, a stored count of 3 still
                                // starts the next refresh timer, while 4 cancels the countdown so
                                // no refresh is scheduled from this run.
                                if (retryManager.getAdsShownThisPeriod(retryManager.activityRef.get()) <= retryManager.maxAdsPerPeriod) {
                                    AdLog.debug(tag,
                                            "checkRefreshState User has not seen max number of ads per backoff period");
                                    retryManager.startTimerToNextRefresh();
                                } else {
                                    AdLog.debug(tag,
                                            "checkRefreshState User has seen max number of ads per backoff period");
                                    CountDownTimer runningTimer = retryManager.cd;
                                    if (runningTimer != null) {
                                        runningTimer.cancel();
                                    }
                                }
                            }
                        }
                    }
                } else {
                    AdLog.warn(tag, "checkRefreshState null activity");
                }
            }
        }
    }
}
