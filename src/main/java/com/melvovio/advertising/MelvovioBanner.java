/*
 * Wraps a container view and an optional ad view for one banner: loadAd asks the ad view for a new
 * ad, and each consent change triggers that same load. The ad callbacks only write debug log
 * lines; none of them retries or changes any state.
 */
package com.melvovio.advertising;

import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import ads.mopub.AdLog;
import ads.mopub.GdprConsentManager;

/**
 * The app's MoPub banner: a container that MelvovioBannerInitializer fills with a MoPubView once the SDK
 * is ready. The banner loads when consent is granted.
 */
public class MelvovioBanner implements MoPubView.BannerAdListener, GdprConsentManager.ConsentListener {

    public final ViewGroup container;
    /**
     * Null until assigned from outside; loadAd checks it on each call.
     */
    public MoPubView moPubView;
    public boolean initialised = false;

    public MelvovioBanner(ViewGroup container) {
        this.container = container;
    }

    public void loadAd() {
        AdLog.debug("MelvovioBanner", "loadAd");
        // Until an ad view is assigned, loads and consent changes do nothing.
        if (moPubView != null) {
            moPubView.loadAd();
        }
    }

    public void finishInit() {
        AdLog.debug("MelvovioBanner", "finishInit");
        initialised = true;
    }

    @Override
    public void onConsentChanged() {
        // Every consent change reloads, whichever way the consent went.
        loadAd();
    }

    @Override
    public void onBannerLoaded(MoPubView banner) {
        AdLog.debug("MelvovioBanner", "onBannerLoaded");
    }

    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode errorCode) {
        AdLog.debug("MelvovioBanner", "onBannerFailed [" + errorCode + "]");
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        AdLog.debug("MelvovioBanner", "onBannerClicked");
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        AdLog.debug("MelvovioBanner", "onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        AdLog.debug("MelvovioBanner", "onBannerCollapsed");
    }
}
