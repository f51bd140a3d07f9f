/*
 * Forwards every system UI visibility change to the activity's updateSystemUi, ignoring the new
 * visibility flags, so the activity recomputes its UI state itself.
 */
package app.onboarding.updates;

import android.view.View;

import uk.co.teldera.isubway.onboarding.updates.OnboardingUpdatesActivity;

public final class SystemUiVisibilityListener
implements View.OnSystemUiVisibilityChangeListener {
    public final OnboardingUpdatesActivity activity;

    public SystemUiVisibilityListener(OnboardingUpdatesActivity onboardingUpdatesActivity) {
        this.activity = onboardingUpdatesActivity;
    }

    @Override
    public final void onSystemUiVisibilityChange(int visibility) {
        this.activity.updateSystemUi();
    }
}
