/*
 * Click listener that forwards each click to the privacy fragment's openSubscriptions with false,
 * whereas ShowPaywallRunnable passes true.
 */
package app.onboarding;

import android.view.View;

public final class DismissClickListener implements View.OnClickListener {
    public final OnboardingPrivacyFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.openSubscriptions(false);
    }

    public DismissClickListener(OnboardingPrivacyFragment onboardingPrivacyFragment) {
        this.fragment = onboardingPrivacyFragment;
    }
}
