package app.onboarding;

import e.r.r;

public final class SubscriptionObserver implements r {
    public final OnboardingPrivacyFragment fragment;

    @Override
    public final void a(Object t) {

        OnboardingPrivacyFragment onboardingPrivacyFragment = this.fragment;
        Integer num = (Integer) t;
        onboardingPrivacyFragment.applyMargins();

    }

    public SubscriptionObserver(OnboardingPrivacyFragment onboardingPrivacyFragment) {
        this.fragment = onboardingPrivacyFragment;
    }
}
