/*
 * Holds one interstitial request: the MoPub ad that InterstitialLoader creates later, the caller's
 * callback and the owning host.
 */
package ads.mopub;

import com.mopub.mobileads.MoPubInterstitial;

public class InterstitialSession implements CampaignManager.CampaignListener {
    public static final String TAG = "u";
    public MoPubInterstitial interstitial;
    public CampaignCallback callback;
    public CampaignHost host;

    public InterstitialSession(CampaignHost host) {
        this.host = host;
    }
}
