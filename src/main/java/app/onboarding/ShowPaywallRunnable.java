/*
 * Runnable that opens the privacy fragment's subscriptions with true. It is skipped when the
 * fragment has no context, as happens once the fragment is detached.
 */
package app.onboarding;

public final class ShowPaywallRunnable implements Runnable {
    public final OnboardingPrivacyFragment fragment;

    @Override
    public final void run() {
        if (this.fragment.getContext() == null) {
            return;
        }
        this.fragment.openSubscriptions(true);
    }

    public ShowPaywallRunnable(OnboardingPrivacyFragment onboardingPrivacyFragment) {
        this.fragment = onboardingPrivacyFragment;
    }
}
