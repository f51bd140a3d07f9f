/*
 * Click listener that finishes the subscription terms activity it was built with, so any view
 * wired to it acts as a close button.
 */
package app.subscription;

import android.view.View;

import uk.co.teldera.isubway.subscription.SubscriptionTermsActivity;

public final class TermsCloseClickListener implements View.OnClickListener {
    public final SubscriptionTermsActivity activity;

    public TermsCloseClickListener(SubscriptionTermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.finish();
    }
}
