/*
 * Contract for a subscription offer screen: attach binds views and the purchase overlay,
 * inflateInto adds its layout, bindClicks wires input, and showFailure and trackSuccess report
 * purchase outcomes.
 */
package app.subscription;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public interface SubscriptionScreen {
    void attach(SubscriptionFragment fragment, View v, PurchaseOverlayController animationView);

    void inflateInto(Activity activity, final ViewGroup layout, boolean fromOnboarding);

    void bindClicks();

    void showFailure(boolean wasFromBillingFlow, boolean wasCancelled);

    void trackSuccess();
}
