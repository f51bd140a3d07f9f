/*
 * Once non-zero insets arrive, pads the terms activity's content view by the system top inset and
 * then detaches itself.
 */
package app.subscription;

import android.view.View;
import android.view.WindowInsets;

import app.support.Logger;

import uk.co.teldera.isubway.subscription.SubscriptionTermsActivity;

public final class TermsWindowInsetsListener implements View.OnApplyWindowInsetsListener {
    public final SubscriptionTermsActivity activity;

    public TermsWindowInsetsListener(SubscriptionTermsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final WindowInsets onApplyWindowInsets(View v, WindowInsets windowInsets) {
        Logger.debug(SubscriptionTermsActivity.TAG, "setOnApplyWindowInsetsListener [" + windowInsets.getSystemWindowInsetTop() + "] [" + windowInsets.getSystemWindowInsetBottom() + "]");
        // A pass with both insets zero is ignored, and the listener stays attached for the next
        // one.
        if (windowInsets.getSystemWindowInsetTop() != 0 || windowInsets.getSystemWindowInsetBottom() != 0) {
            activity.contentView.setPadding(0, windowInsets.getSystemWindowInsetTop(), 0, 0);

            Logger.debug(SubscriptionTermsActivity.TAG, "setOnApplyWindowInsetsListener set");
            // Detaching makes the padding a one-time step; the bottom inset only acts as a trigger
            // and is never applied.
            activity.contentView.setOnApplyWindowInsetsListener(null);
        }
        // The insets are returned as received, not consumed.
        return windowInsets;
    }
}
