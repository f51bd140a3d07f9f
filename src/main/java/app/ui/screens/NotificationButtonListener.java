/*
 * Positive-button handler for the internal notification screen: a tap opens the "mx_deeplink"
 * entry of the extras map with the application context, logs an analytics event and finishes the
 * activity.
 */
package app.ui.screens;

import android.view.View;

import java.util.Map;

import n.a.a.analytics.Analytics;
import app.support.AppUtils;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.ui.InternalNotificationActivity;

public final class NotificationButtonListener implements View.OnClickListener {

    public final InternalNotificationActivity activity;
    public final Map extras;

    public NotificationButtonListener(InternalNotificationActivity activity, Map extras) {
        this.activity = activity;
        this.extras = extras;
    }

    @Override
    public final void onClick(View v) {

        // Because of the cast, extras must map "mx_deeplink" to a String or to nothing.
        AppUtils.openDeeplink(SubwayApplication.getAppContext(), (String) extras.get("mx_deeplink"));
        Analytics.logEvent("Internal Notification - Possitive button tapped");
        activity.finish();
    }
}
