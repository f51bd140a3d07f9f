/*
 * Billing marker that logs a Welcome_Completed Firebase event with the given marker under
 * paid_state, for example "ads" from verifyPurchasesAndComplete. All callers share the single
 * INSTANCE.
 */
package app.onboarding;

import android.os.Bundle;

import n.a.a.analytics.Analytics;
import app.billing2.BillingHandler;

public final class WelcomeTracker implements BillingHandler.BillingMarker {
    public static final WelcomeTracker INSTANCE = new WelcomeTracker();

    @Override
    public final void onPaidState(String marker) {
        Bundle bundle = new Bundle();
        bundle.putString("paid_state", marker);
        Analytics.logFirebaseEventWithBundle("Welcome_Completed", bundle);
    }
}
