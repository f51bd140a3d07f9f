/*
 * Stateless click handler, shared through its single INSTANCE, that writes a debug log line and
 * fires two Firebase warning events for null ad unit IDs so those events can be triggered from a
 * click.
 */
package app.ui.screens;

import android.view.View;

import n.a.a.analytics.Analytics;
import app.support.Logger;

public final class TestWarningClickListener implements View.OnClickListener {
    public static final TestWarningClickListener INSTANCE = new TestWarningClickListener();

    @Override
    public final void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to test warning analytics");
        Analytics.logFirebaseEvent("WARNING_mopub_banner_id_null");
        Analytics.logFirebaseEvent("WARNING_mopub_interstitial_id_null");
    }
}
