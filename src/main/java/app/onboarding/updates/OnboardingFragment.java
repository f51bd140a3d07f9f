/*
 * Base for onboarding pages, adding hooks for hiding a page and showing the indicator.
 */
package app.onboarding.updates;

import android.app.Fragment;

public abstract class OnboardingFragment
extends Fragment {
    public abstract void onPageHidden();

    public abstract void showPageIndicator();
}
