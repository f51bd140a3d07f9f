/*
 * Binds the privacy fragment's two choices when run, doing nothing if the fragment has no context.
 * With the remote-config flag welcome_privacy_free_on_right set, the free choice goes onto the
 * VIP-side views and the subscription choice onto the free-side views. Otherwise each choice uses
 * its own views.
 */
package app.onboarding;

import lib.shared.config.AppState;

public final class PrivacyLayoutRunnable implements Runnable {
    public final OnboardingPrivacyFragment fragment;

    @Override
    public final void run() {
        if (this.fragment.getContext() == null) {
            return;
        }
        if (AppState.getInstance().remoteConfig.getBoolean("welcome_privacy_free_on_right")) {
            this.fragment.bindFreeButton(this.fragment.vipButton, this.fragment.vipMessage, this.fragment.subIcon);
            this.fragment.bindVipButton(this.fragment.freeButton, this.fragment.freeMessage, this.fragment.freeIcon);
            return;
        }
        this.fragment.bindFreeButton(this.fragment.freeButton, this.fragment.freeMessage, this.fragment.freeIcon);
        this.fragment.bindVipButton(this.fragment.vipButton, this.fragment.vipMessage, this.fragment.subIcon);
    }

    public PrivacyLayoutRunnable(OnboardingPrivacyFragment onboardingPrivacyFragment) {
        this.fragment = onboardingPrivacyFragment;
    }
}
