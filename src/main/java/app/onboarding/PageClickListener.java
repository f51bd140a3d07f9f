/*
 * Click listener that sends each click to the terms fragment's goBack; its field is that fragment,
 * not the clicked view.
 */
package app.onboarding;

import android.view.View;

public final class PageClickListener implements View.OnClickListener {
    public final OnboardingTermsFragment view;

    @Override
    public final void onClick(View view) {
        this.view.goBack();
    }

    public PageClickListener(OnboardingTermsFragment onboardingTermsFragment) {
        this.view = onboardingTermsFragment;
    }
}
