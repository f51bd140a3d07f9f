/*
 * Robolectric tests of when ads may show: an interstitial needs GDPR consent and a back-off time
 * since the last campaign, a failing interstitial retries up to a limit, each period counts the
 * ads shown, and a subscription turns interstitials off. The ad state lives in static singletons
 * and shared preferences, so each test starts from the reset in freshAdState. CountingCampaigns
 * stands in for the campaign manager and only counts calls. Work that may finish after the call
 * under test is awaited by polling up to 100 times at 10 ms, about one second.
 */
package ads.mopub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;

import com.android.billingclient.api.Purchase;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;

import app.billing2.BillingHandler;
import app.onboarding.OnboardingManager;
import app.ui.screens.FeatureGate;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /**
     * Replaces showCampaign with a counter, so a test sees how many campaigns the gate let through
     * without showing any.
     */
    static class CountingCampaigns extends CampaignManager {
        int shown;

        @Override
        public void showCampaign(Activity activity, CampaignCallback cb) {
            shown++;
        }
    }

    @Before
    public void freshAdState() {
        // the ad state is static: start each test from an app run with no purchase and no ad state yet
        CampaignState.instance = null;
        CampaignManager.instance = null;
        AdvertManager.adsRemoved = false;
        BillingHandler.getInstance().purchases = new java.util.ArrayList<>();
    }

    /**
     * Reads a named preferences file of the Robolectric application, the same store the ad code
     * writes to.
     */
    static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void interstitialWaitsForConsentAndTheBackoffPeriod() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CountingCampaigns campaigns = new CountingCampaigns();
        // The back-off is in seconds, as the stored times of 3500 s and 3601 s ago below show: one
        // falls just inside the hour and one just outside it.
        AdConfig.interstitialBackOff = 3600;

        // Without consent the thread neither shows a campaign nor records a campaign time.
        new InterstitialBackoffThread(campaigns, activity, null).run();
        assertEquals(0, campaigns.shown);
        assertEquals(0L, prefs(CampaignManager.PREFS_NAME).getLong("LAST_CAMPAIGN_TIME", 0L));

        GdprConsentManager.getInstance().saveConsentGrant(activity, false);
        new InterstitialBackoffThread(campaigns, activity, null).run();
        // first launch: the back-off starts now
        for (int i = 0; i < 100 && prefs(CampaignManager.PREFS_NAME).getLong("LAST_CAMPAIGN_TIME", 0L) == 0L; i++) {
            Thread.sleep(10);
        }
        assertTrue(prefs(CampaignManager.PREFS_NAME).getLong("LAST_CAMPAIGN_TIME", 0L) > 0L);
        assertEquals(0, campaigns.shown);

        long now = new Date().getTime();
        // 3500 s ago is under the 3600 s back-off, so the campaign is still held back.
        prefs(CampaignManager.PREFS_NAME).edit().putLong("LAST_CAMPAIGN_TIME", now - 3500 * 1000L).commit();
        new InterstitialBackoffThread(campaigns, activity, null).run();
        assertEquals(0, campaigns.shown);

        // 3601 s ago is past the back-off, so exactly one campaign goes through.
        prefs(CampaignManager.PREFS_NAME).edit().putLong("LAST_CAMPAIGN_TIME", now - 3601 * 1000L).commit();
        new InterstitialBackoffThread(campaigns, activity, null).run();
        assertEquals(1, campaigns.shown);
    }

    @Test
    public void homeScreenShowsTheBannerAndAsksTheGateForAnInterstitial() throws Exception {
        CountingCampaigns campaigns = new CountingCampaigns();
        // Installed as the singleton before the activity starts, so the home screen's gate uses
        // the counter.
        CampaignManager.instance = campaigns;
        // Logging is turned on so ShadowLog captures the CampaignManager message checked below,
        // and turned off again once it is found.
        AdLog.silent = false;
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ViewGroup container = activity.findViewById(R.id.banner_container);
        // The banner is the container's first child, loaded with the banner ad unit id.
        assertEquals("banner_ad_unit", ((MoPubView) container.getChildAt(0)).getAdUnitId());
        for (int i = 0; i < 100 && !ShadowLog.getLogsForTag(CampaignManager.TAG).toString()
                .contains("interstitial blocked because no GDPR consent granted"); i++) {
            Thread.sleep(10);
        }
        assertTrue(ShadowLog.getLogsForTag(CampaignManager.TAG).toString().contains("interstitial blocked because no GDPR consent granted"));
        AdLog.silent = true;

        // with consent, and the back-off since the last campaign over, the next start lets a campaign through
        GdprConsentManager.getInstance().saveConsentGrant(activity, false);
        // A last campaign time of 1 ms after the epoch puts any back-off long past.
        prefs(CampaignManager.PREFS_NAME).edit().putLong("LAST_CAMPAIGN_TIME", 1L).commit();
        ActivityController<HomeActivity> next = Robolectric.buildActivity(HomeActivity.class).setup();
        for (int i = 0; i < 100 && campaigns.shown == 0; i++) {
            Thread.sleep(10);
            // Runs the work posted to the main looper between sleeps, so the campaign request can
            // reach the counter.
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, campaigns.shown);

        // Pausing with the interstitial due marks it as pending, and resuming clears that mark.
        next.pause();
        assertTrue(CampaignState.getInstance().pendingInterstitial);
        next.resume();
        assertFalse(CampaignState.getInstance().pendingInterstitial);

        // Removing ads hides the banner container of the running activity.
        AdvertManager.removeAds(next.get());
        assertEquals(View.GONE, next.get().findViewById(R.id.banner_container).getVisibility());
    }

    @Test
    public void failedInterstitialsAreCountedUpToTheRetryLimit() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialRetryManager manager = new InterstitialRetryManager();
        manager.activityRef = new WeakReference<>(activity);
        manager.listener = FeatureGate.INSTANCE;
        manager.retryCount = 4;
        InterstitialSession session = new InterstitialSession(new CampaignManager());
        // The manager is the session's callback, so the failure that the handler reports reaches
        // the manager's retry count.
        session.callback = manager;

        new InterstitialAdHandler(session, activity).onInterstitialFailed(null, MoPubErrorCode.NO_FILL);

        // the fifth failure ends the retries: the next try waits for the refresh timer
        assertEquals(5, manager.retryCount);
        assertNotNull(manager.cd);
    }

    @Test
    public void noMoreInterstitialsAfterTheMaximumOfTheBackoffPeriod() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        InterstitialRetryManager manager = new InterstitialRetryManager();
        manager.activityRef = new WeakReference<>(activity);
        manager.listener = FeatureGate.INSTANCE;
        // One ad is already counted for this period, so the dismissal below makes the count two.
        prefs("AdvertisingPreferences").edit().putLong("NumberOfAdsForInterstitialPeriod", 1).commit();

        manager.onInterstitialDismissed(activity);
        assertEquals(2, manager.getAdsShownThisPeriod(activity));
        // The dismissal records the start date of the period and starts the cd timer.
        assertTrue(prefs("AdvertisingPreferences").getLong("DateOfPrimaryInterstitialForPeriod", 0) > 0);
        assertNotNull(manager.cd);

        // The timer is cancelled and cleared, so the next assertion shows whether the third ad of
        // the period starts a new one.
        manager.cd.cancel();
        manager.cd = null;
        manager.onInterstitialDismissed(activity);
        assertEquals(3, manager.getAdsShownThisPeriod(activity));
        assertNull(manager.cd);
    }

    @Test
    public void consentIsGrantedWhenOnboardingCompletes() {
        Context context = RuntimeEnvironment.getApplication();
        AdConfig.bannerAdUnitId = null; // no MoPub ad unit here: the SDK is not started
        assertFalse(GdprConsentManager.getInstance().hasConsent(context));

        // Completing onboarding with false for the purchase flag still records a consent grant and
        // its date.
        OnboardingManager.verifyPurchasesAndComplete(context, false);

        assertTrue(GdprConsentManager.getInstance().hasConsent(context));
        assertFalse(GdprConsentManager.getInstance().getConsentDate(context).isEmpty());
    }

    @Test
    public void subscribedUserGetsNoInterstitials() throws Exception {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Lets the work posted during setup finish before the ads-ready handler runs.
        ShadowLooper.idleMainLooper();
        activity.handleAdsReady(null);
        assertNotNull(activity.interstitialManager);
        assertTrue(FeatureGate.INSTANCE.isEnabled());

        // Purchase JSON for the v2_annual product, purchased and acknowledged, delivered through
        // the billing listener as if the store had reported it.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"uk.co.teldera.tokyometro\","
                + "\"productId\":\"v2_annual\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"t\","
                + "\"autoRenewing\":true,\"acknowledged\":true}", "");
        BillingHandler.getInstance().updatesListener.onPurchasesUpdated(Collections.singletonList(purchase));
        // Clears the manager, so the second ready call shows whether a new interstitial manager is
        // created for a subscriber.
        activity.interstitialManager = null;
        activity.handleAdsReady(null);

        try {
            assertNull(activity.interstitialManager);
            assertFalse(FeatureGate.INSTANCE.isEnabled());
        } finally {
            // Resets purchases even when an assertion fails, so the subscription does not carry
            // over to later tests.
            BillingHandler.getInstance().purchases = new java.util.ArrayList<>();
        }
    }
}
