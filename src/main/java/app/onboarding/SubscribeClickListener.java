/*
 * Click listener for the subscribe choice. A user whose onboarding preferences have has_been_sub
 * set skips the paywall and finishes with the free choice. That key is written as true by
 * completeOnboarding when onboarding completes as a subscriber. Anyone else gets
 * ShowPaywallRunnable queued through AppState.runWhenReady.
 */
package app.onboarding;

import android.content.Context;
import android.view.View;

import lib.shared.config.AppState;

public final class SubscribeClickListener implements View.OnClickListener {
    public final OnboardingPrivacyFragment fragment;

    @Override
    public final void onClick(View view) {
        OnboardingPrivacyFragment onboardingPrivacyFragment = this.fragment;
        OnboardingManager.getInstance();
        Context lifecycleActivity = onboardingPrivacyFragment.getActivity();
        // Mode 0 is Context.MODE_PRIVATE, the same mode and file that completeOnboarding writes
        // to.
        if (lifecycleActivity.getSharedPreferences(OnboardingManager.getPrefsName(), 0).getBoolean("has_been_sub", false)) {
            onboardingPrivacyFragment.finishWithFreeChoice();
            return;
        }
        AppState.getInstance().runWhenReady(new ShowPaywallRunnable(onboardingPrivacyFragment));
    }

    public SubscribeClickListener(OnboardingPrivacyFragment onboardingPrivacyFragment) {
        this.fragment = onboardingPrivacyFragment;
    }
}
