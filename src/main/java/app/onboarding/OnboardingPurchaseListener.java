/*
 * Billing callback that runs when purchases update. It stores whether any purchase exists in
 * OnboardingManager.hasSubscription, then tells the callback, cast to
 * HomeActivity.OnboardingHandler, whether onboarding is complete or required. The seen flags it
 * reads are static fields that shouldShowOnboarding loads from preferences. Until that method runs
 * they are false, so onboarding is required.
 */
package app.onboarding;

import com.android.billingclient.api.Purchase;

import java.util.List;

import app.billing2.BillingHandler;
import uk.co.teldera.isubway.ui.HomeActivity;

public class OnboardingPurchaseListener implements BillingHandler.BillingCallback {
    public final OnboardingManager.OnboardingCallback callback;

    @Override
    public void onSetupFinished(boolean success) {

    }

    @Override
    public void onPurchasesUpdated(List<Purchase> purchases) {
        OnboardingManager.hasSubscription = BillingHandler.getInstance().hasPurchases();

        // Checks run in this order: a completed session wins, and a user never shown the GDPR
        // onboarding must see it. A former subscriber now without purchases is sent back with
        // isConsentUpdating set, and anyone else is complete.
        if (OnboardingManager.hasOnboardingComplete) {
            ((HomeActivity.OnboardingHandler) this.callback).onOnboardingComplete();
        }
        else if (!OnboardingManager.hasSeenWithGdprTokyo) {
            ((HomeActivity.OnboardingHandler) this.callback).onRequireOnboarding();
        }
        else if (!OnboardingManager.hasSubscription && OnboardingManager.hasSeenAsSubscriber) {
            OnboardingManager.isConsentUpdating = true;
            ((HomeActivity.OnboardingHandler) this.callback).onRequireOnboarding();
        }
        else {
            ((HomeActivity.OnboardingHandler) this.callback).onOnboardingComplete();
        }

    }

    @Override
    public void onConsumeResult(boolean available) {

    }

    @Override
    public void onPurchaseError(int errorCode) {

    }

    @Override
    public void onUserCancelled() {

    }

    public OnboardingPurchaseListener(final OnboardingManager onboardingManager, final OnboardingManager.OnboardingCallback onboardingCallback) {
        this.callback = onboardingCallback;
    }
}
