/*
 * Singleton retry target that is disabled while onboarding is in progress or once the billing
 * handler reports purchases, and enabled otherwise.
 */
package app.ui.screens;

import app.billing2.BillingHandler;
import app.onboarding.OnboardingManager;
import ads.mopub.InterstitialRetryManager.RetryTarget;
import uk.co.teldera.isubway.ui.HomeActivity;

public final class FeatureGate implements RetryTarget {
    public static final FeatureGate INSTANCE = new FeatureGate();

    @Override
    public final boolean isEnabled() {
        boolean flag = HomeActivity.foreground;
        if (OnboardingManager.onboardingInProgress)
            return false;
        return !BillingHandler.getInstance().hasPurchases();
    }
}
