/*
 * Campaign listener with no behaviour of its own, set by AdsReadyTask.
 */
package app.favourites;

import ads.mopub.CampaignManager;

public final class NoOpCallback implements CampaignManager.CampaignListener {
    // No-op implementation
}
