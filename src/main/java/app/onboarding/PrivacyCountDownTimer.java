/*
 * Fallback timer for OnboardingPrivacyFragment: ticks are ignored, and when time runs out it
 * refreshes the fragment's layout and unregisters the fragment's purchaseListener.
 */
package app.onboarding;

import android.os.CountDownTimer;

import app.billing2.BillingHandler;
import app.support.Logger;

public class PrivacyCountDownTimer extends CountDownTimer {

    public final OnboardingPrivacyFragment fragment;

    public PrivacyCountDownTimer(final OnboardingPrivacyFragment fragment, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.fragment = fragment;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // no-op
    }

    @Override
    public void onFinish() {
        // Errors are caught and printed, so a failure in this fallback does not propagate out of
        // the timer callback.
        try {
            Logger.debug(OnboardingPrivacyFragment.TAG, "CountDownTimer finish");

            fragment.updateVisibility();
            BillingHandler.getInstance().removeCallback(fragment.purchaseListener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
