/*
 * Logs a terms-tap event, with a different name when the fragment came from onboarding, and then
 * opens SubscriptionTermsActivity from the fragment.
 */
package app.subscription;

import android.content.Intent;
import android.view.View;

import n.a.a.analytics.Analytics;

import uk.co.teldera.isubway.subscription.SubscriptionTermsActivity;

public final class TermsClickListener implements View.OnClickListener {
    public final SubscriptionFragment fragment;

    @Override
    public final void onClick(View v) {
        SubscriptionFragment fragment = this.fragment;
        if (fragment.fromOnboarding) {
            Analytics.logFirebaseEvent("Welcome_Privacy_Subscribe_Terms");
        } else {
            Analytics.logFirebaseEvent("Sub_PurchaseScreen_Terms");
        }
        // The event is sent before the launch, so it is recorded even if starting the activity
        // fails.
        fragment.startActivity(new Intent(fragment.getActivity(), SubscriptionTermsActivity.class));
    }

    public TermsClickListener(SubscriptionFragment fragment) {
        this.fragment = fragment;
    }
}
