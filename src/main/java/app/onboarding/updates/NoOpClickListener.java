/*
 * Click listener that takes no action; INSTANCE is one shared instance, so no new object is needed
 * per view.
 */
package app.onboarding.updates;

import android.view.View;

import uk.co.teldera.isubway.onboarding.updates.OnboardingUpdatesActivity;

public final class NoOpClickListener
implements View.OnClickListener {
    public static final NoOpClickListener INSTANCE = new NoOpClickListener();

    @Override
    public final void onClick(View view) {
        int state = OnboardingUpdatesActivity.clickState;
    }
}
