/*
 * Handles the cancel click on the custom notification settings screen. It logs an analytics event
 * and shows the fragment registered as NotificationSettings, passing along the bundle it was built
 * with.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;

import n.a.a.analytics.Analytics;

public final class CancelClickListener
    implements android.view.View.OnClickListener
{

    public final Bundle args;
    public final CustomNotificationSettingsFragment fragment;

    public CancelClickListener(CustomNotificationSettingsFragment fragment, Bundle bundle) {
        this.fragment = fragment;
        args = bundle;
    }

    @Override
    public final void onClick(View view) {
        Analytics.logFirebaseEvent("LineStatus_Notifications_Custom_Cancel");
        fragment.getHomeActivity().showFragment("NotificationSettings", args, null);
    }
}
