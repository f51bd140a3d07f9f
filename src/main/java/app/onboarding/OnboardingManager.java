package app.onboarding;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.Purchase;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.firebase.database.annotations.NotNull;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import ads.mopub.AdLog;
import ads.mopub.ConsentGranter;
import ads.mopub.GdprConsentManager;
import ads.mopub.MopubInitializer;

import app.billing2.BillingHandler;
import app.billing2.SkuListenerAdapter;

import java.util.ArrayList;
import java.util.List;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.tokyometro.R;

// load and save onboarding progress
public class OnboardingManager {

   public interface OnboardingCallback
    {
    }

    /**
     * Created lazily and never reset. Nearly all state lives in the static fields below.
     */
    public static OnboardingManager instance;
    public static boolean hasOnboardingComplete = false;
    public static boolean hasSeenWithGdprTokyo = false;
    public static boolean hasSeenAsSubscriber = false;
    public static boolean isConsentUpdating = false;
    /**
     * Kept in step with billing by OnboardingPurchaseListener. shouldShowOnboarding reads it, so
     * billing must report first.
     */
    public static boolean hasSubscription = false;
    public static BillingHandler.BillingCallback purchaseListener;

    public static boolean hasConsentGiven = false;

    // the onboarding screen is showing
    public static boolean onboardingInProgress = false;

    // the user declined the free trial and goes on with ads
    public static boolean freeTrialSkipped = false;

    // keep one copy of this class
    public static OnboardingManager getInstance() {
        if (instance == null) {
            instance = new OnboardingManager();
        }
        return instance;
    }

    public static String getPrefsName() {
        return SubwayApplication.instance.getString(R.string.onboarding_prefs_path);
    }

    // true when onboarding was already completed and needs no update
    public static boolean shouldShowOnboarding(final Context context) {

        // Side effect: refreshes the two static "seen" flags from prefs on every call.
        final SharedPreferences prefs = context.getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
        hasSeenAsSubscriber = prefs.getBoolean("seen_as_sub", false);
        hasSeenWithGdprTokyo = prefs.getBoolean("seen_with_gdpr_tokyo", false);

        // onboarding with GDPR consent not completed yet
        if (hasSeenWithGdprTokyo == false) {
            return false;
        }

        // no subscription now but last session was a subscriber: consent has to be updated
        else if (hasSubscription == false && hasSeenAsSubscriber == true) {
            // Set here and cleared at the end of completeOnboarding. While it is set,
            // completeOnboarding grants consent again even if consent already exists.
            isConsentUpdating = true;
            return false;
        }

        // onboarding completed with free ads or as sub
        return true;
    }

    // used for both "consent update" or "accept terms" flows
    public static void completeOnboarding(final Context context, boolean isSub)
    {
        // if no app context, dont write
        if (context == null) {
            return;
        }

        boolean userWithoutConsent = false;

        // if not subscriber, check consent is granted
        if (isSub == false) {
            // A pending consent update forces a fresh grant even when consent is already stored.
            if (GdprConsentManager.getInstance().hasConsent(context) == false || OnboardingManager.isConsentUpdating) {
                userWithoutConsent = true;
            }
        }

        // non-subscriber without consent: grant it in all ad SDKs
        if (userWithoutConsent) {

            GdprConsentManager consentManager = GdprConsentManager.getInstance();
            boolean consentUpdating = OnboardingManager.isConsentUpdating;
            String tag = GdprConsentManager.TAG;
            AdLog.debug(tag, "grantConsent");
            consentManager.saveConsentGrant(context, consentUpdating);
            AdLog.debug(tag, "grantConsentInSdks");
            PersonalInfoManager personalInformationManager = MoPub.getPersonalInformationManager();
            if (personalInformationManager != null) {
                personalInformationManager.grantConsent();
            } else {
                // When MoPub has no personal info manager yet, consent is granted through
                // initialisation with ConsentGranter instead.
                MopubInitializer.initialise(context, ConsentGranter.INSTANCE);
            }
            ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
            InneractiveAdManager.setGdprConsent(true);

            // notify listeners, ignoring their failures
            for (GdprConsentManager.ConsentListener listener : consentManager.pendingListeners) {
                if (listener != null) {
                    // One listener's failure does not stop the others or skip the prefs write
                    // below.
                    try {
                        listener.onConsentChanged();
                    } catch (Exception ignored) {}
                }
            }
        }

        // subscriber
        // record for future checks that user has consent
        else if (isSub) {

            GdprConsentManager.getInstance().saveConsentGrant(context, OnboardingManager.isConsentUpdating);
        }

        AdvertManager.onDeepLinkOpened();

        // store record of our onboarding completion
        SharedPreferences prefs = SubwayApplication.instance.getSharedPreferences(OnboardingManager.getPrefsName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SubwayApplication.instance.getString(R.string.onboarding_prefs_key), true);
        editor.putBoolean("seen_with_gdpr_tokyo", true);
        // Completion time in epoch milliseconds.
        editor.putLong("date", System.currentTimeMillis());
        editor.putString("versionName", "2.0.3");
        editor.putInt("versionNo", 26);
        // Read on the next launch: true here followed by no subscription triggers the
        // consent-update flow.
        editor.putBoolean("seen_as_sub", isSub);

        if (isSub) {
            // Only ever set to true here, never cleared. SubscribeClickListener reads it to skip
            // the paywall.
            editor.putBoolean("has_been_sub", true);
        }

        // apply() writes asynchronously, so a read straight after may come from the in-memory
        // copy.
        editor.apply();

        // clear flag in all cases
        if (OnboardingManager.isConsentUpdating) {
            OnboardingManager.isConsentUpdating = false;
        }
    }

    // onboarding is complete, track this state
    public static void verifyPurchasesAndComplete(final @NotNull Context context, final boolean isSub) {

        // consent is saved to device and the GDPR types set
        completeOnboarding(context, isSub);

        BillingHandler billingHandler = BillingHandler.getInstance();
        BillingHandler.BillingMarker tracker = WelcomeTracker.INSTANCE;
        List<Purchase> purchases = billingHandler.purchases;

        ArrayList<String> skuList = new ArrayList<>();

        for (Purchase item : purchases) {
            // collect the sku of every purchase
            skuList.addAll(item.getSkus());
        }

        if(skuList.size() > 0)
        {
            // query details of the purchased skus
            billingHandler.querySubscriptionDetails(new SkuListenerAdapter(billingHandler, tracker), skuList);
        }
        // no purchases, user stays on ads
        else
        {
            // Logs "ads" as the paid state straight away, without querying billing.
            tracker.onPaidState("ads");
        }
    }
}
