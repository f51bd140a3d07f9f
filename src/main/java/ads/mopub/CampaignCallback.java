/*
 * Callbacks a caller passes to showCampaign to hear that an interstitial was shown, failed or
 * dismissed.
 */
package ads.mopub;

import android.app.Activity;
import android.content.Context;

public interface CampaignCallback {
    void onInterstitialShown(Context context);

    void onInterstitialFailed(Activity activity, CampaignManager.CampaignListener listener);

    void onInterstitialDismissed(Context context);
}
