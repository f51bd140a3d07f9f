/*
 * Decline-button handler that defers entirely to FreeTrialScreen.completeTrial, which drops
 * repeated taps through its interaction guard.
 */
package app.subscription;

import android.view.View;

public final class TrialDeclineListener implements View.OnClickListener {
    public final FreeTrialScreen screen;

    @Override
    public final void onClick(View v) {
        this.screen.completeTrial();
    }

    public TrialDeclineListener(FreeTrialScreen screen) {
        this.screen = screen;
    }
}
