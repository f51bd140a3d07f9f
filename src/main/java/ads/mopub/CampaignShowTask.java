/*
 * Runnable that InterstitialBackoffThread posts to the UI thread, so that showCampaign runs there
 * with the thread's manager, activity and callback rather than on the background check thread.
 */
package ads.mopub;

import android.app.Activity;

public final class CampaignShowTask implements Runnable {
    public final InterstitialBackoffThread thread;
    public final Activity activity;
    public final CampaignCallback callback;

    public CampaignShowTask(
        InterstitialBackoffThread thread,
        Activity activity,
        CampaignCallback callback
    ) {
        this.thread = thread;
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public final void run() {
        thread.campaignManager.showCampaign(activity, callback);
    }
}
