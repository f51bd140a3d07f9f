/*
 * Observer that calls the privacy fragment's applyMargins on every change of the observed value.
 * Any value that is not an Integer throws ClassCastException first.
 */
package app.onboarding;

import androidx.lifecycle.Observer;

public final class SubscriptionObserver implements Observer {
    public final OnboardingPrivacyFragment fragment;

    @Override
    public final void onChanged(Object t) {

        OnboardingPrivacyFragment onboardingPrivacyFragment = this.fragment;
        Integer num = (Integer) t;
        onboardingPrivacyFragment.applyMargins();

    }

    public SubscriptionObserver(OnboardingPrivacyFragment onboardingPrivacyFragment) {
        this.fragment = onboardingPrivacyFragment;
    }
}
