/*
 * Init callback that, once MoPub is ready, creates the interstitial for the configured unit id and
 * stores it in the session. It marks the ad as a test ad in test mode, wires InterstitialAdHandler
 * and starts loading; the handler's onInterstitialLoaded then decides whether to show it.
 */
package ads.mopub;

import android.app.Activity;

import com.mopub.mobileads.MoPubInterstitial;

import java.util.Objects;

public final class InterstitialLoader implements MopubInitializer.InitCallback {

    public final InterstitialSession session;
    public final Activity activity;

    public InterstitialLoader(InterstitialSession session, Activity activity) {
        this.session = session;
        this.activity = activity;
    }

    @Override
    public final void onReady() {
        Objects.requireNonNull(session);
        MoPubInterstitial interstitial = new MoPubInterstitial(activity, AdConfig.interstitialAdUnitId);
        session.interstitial = interstitial;
        if (AdConfig.testMode) {
            interstitial.setTesting(true);
        }
        session.interstitial.setInterstitialAdListener(new InterstitialAdHandler(session, activity));
        session.interstitial.load();
    }
}
