/*
 * Window-insets listener for the onboarding activity that logs the top and bottom system window
 * insets on every call. Once either inset is non-zero, it publishes the top inset to the view
 * model's primary index and the bottom inset to its secondary index. A pass with both at zero
 * leaves the earlier values in place. The insets are returned unchanged, so they are not consumed
 * here.
 */
package app.onboarding;

import android.view.View;
import android.view.WindowInsets;

import app.support.Logger;
import uk.co.teldera.isubway.onboarding.OnboardingActivity;

public final class InsetsListener implements View.OnApplyWindowInsetsListener {
    public final OnboardingActivity activity;

    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
        String tag = OnboardingActivity.TAG;
        Logger.debug(tag, new StringBuilder("setOnApplyWindowInsetsListener [").append(insets.getSystemWindowInsetTop()).append("] [")
                .append(insets.getSystemWindowInsetBottom()).append("]").toString());
        // forward the insets only once the system has reported them
        if (insets.getSystemWindowInsetTop() != 0 || insets.getSystemWindowInsetBottom() != 0) {
            Logger.debug(tag, "setOnApplyWindowInsetsListener set");
            activity.viewModel.getPrimaryIndex().setValue(insets.getSystemWindowInsetTop());
            activity.viewModel.getSecondaryIndex().setValue(insets.getSystemWindowInsetBottom());
        }
        return insets;
    }

    public InsetsListener(OnboardingActivity onboardingActivity) {
        this.activity = onboardingActivity;
    }
}
