/*
 * Thread that writes the current time in milliseconds as LAST_CAMPAIGN_TIME in the
 * CampaignManager.PREFS_NAME preferences, which InterstitialBackoffThread reads to measure the
 * back-off.
 */
package ads.mopub;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public final class LastCampaignTimeSaver extends Thread {
    public final Context context;

    public LastCampaignTimeSaver(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        final SharedPreferences prefs = context.getSharedPreferences(CampaignManager.PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putLong("LAST_CAMPAIGN_TIME", new Date().getTime()).apply();
    }
}
