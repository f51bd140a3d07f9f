/*
 * Click listener that forwards each click to the privacy fragment's finishWithFreeChoice; which
 * view was clicked makes no difference.
 */
package app.onboarding;

import android.view.View;

public final class ContinueClickListener implements View.OnClickListener {
    public final OnboardingPrivacyFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.finishWithFreeChoice();
    }

    public ContinueClickListener(OnboardingPrivacyFragment onboardingPrivacyFragment) {
        this.fragment = onboardingPrivacyFragment;
    }
}
