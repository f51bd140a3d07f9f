/*
 * Init callback that builds the MoPub banner view for a MelvovioBanner once the SDK is ready. It
 * creates the view in the banner container's context and sets the unit id, test mode, listener and
 * auto-refresh. It pins the view to the container's bottom centre and adds it, then either loads
 * an ad now or, without stored consent, queues the banner in GdprConsentManager's
 * pendingListeners. finishInit is called in every case, even when no banner unit id is set.
 */
package ads.mopub;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.melvovio.advertising.MelvovioBanner;
import com.mopub.mobileads.MoPubView;

import java.util.Objects;

import app.analytics.AnalyticsLogger;

public final class MelvovioBannerInitializer implements MopubInitializer.InitCallback {

    public final MelvovioBanner banner;

    public MelvovioBannerInitializer(MelvovioBanner banner) {
        this.banner = banner;
    }

    @Override
    public final void onReady() {
        Objects.requireNonNull(banner);
        AdLog.debug("MelvovioBanner", "initSdk");

        if (AdConfig.bannerAdUnitId == null) {
            AnalyticsLogger.logWarning("WARNING_mopub_banner_id_null");
        }else {
            AdLog.debug("MelvovioBanner", "initialiseView");
            banner.moPubView = new MoPubView(banner.container.getContext());
            banner.moPubView.setAdUnitId(AdConfig.bannerAdUnitId);
            if(AdConfig.testMode){
                banner.moPubView.setTesting(true);
            }
            banner.moPubView.setBannerAdListener(banner);
            banner.moPubView.setAutorefreshEnabled(true);
            // query the display metrics
            DisplayMetrics outMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) banner.moPubView.getContext().getSystemService(Context.WINDOW_SERVICE);
            Display display = null;
            if (wm != null) {
                display = wm.getDefaultDisplay();
            }
            if (display != null) {
                display.getMetrics(outMetrics);
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, RelativeLayout.TRUE);

            banner.moPubView.setLayoutParams(params);

            // Android throws when adding a view that already has a parent, so only an unattached
            // view is added and loaded.
            if (banner.moPubView != null && banner.moPubView.getParent() == null) {
                banner.container.addView(banner.moPubView);
                if(GdprConsentManager.getInstance().hasConsent(banner.moPubView.getContext())){
                    banner.loadAd();
                }else{
                    GdprConsentManager.getInstance().pendingListeners.add(banner);
                }
            }
        }
        // Runs whether or not a view was built, so the banner always learns that setup ended.
        banner.finishInit();
    }
}
