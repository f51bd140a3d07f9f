/*
 * Click handler on the radio notification settings screen that opens the custom notification
 * settings fragment with no arguments and then logs the matching analytics event.
 */
package app.ui.screens;

import android.view.View;

import n.a.a.analytics.Analytics;

public final class NotificationCustomClickListener
    implements android.view.View.OnClickListener
{

    public final RadioNotificationSettingsFragment fragment;

    public NotificationCustomClickListener(RadioNotificationSettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.getHomeActivity().showFragment("NotificationCustomSettingsFragment", null, null);
        Analytics.logFirebaseEvent("LineStatus_Notifications_Options_Custom");
    }
}
