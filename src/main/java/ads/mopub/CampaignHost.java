/*
 * Empty marker type for what owns an interstitial session; the handlers cast it to
 * CampaignManager.
 */
package ads.mopub;

public interface CampaignHost {
}
