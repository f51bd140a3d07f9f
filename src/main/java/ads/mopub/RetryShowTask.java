/*
 * Runnable that InterstitialRetryManager's retry timer posts to the UI thread to request a new
 * interstitial through showCampaignNow.
 */
package ads.mopub;

public final class RetryShowTask implements Runnable {
    public final InterstitialRetryManager retryManager;

    public RetryShowTask(InterstitialRetryManager retryManager) {
        this.retryManager = retryManager;
    }

    @Override
    public final void run() {
        retryManager.showCampaignNow();
    }
}
