/*
 * Cancel handler for the radio notification settings screen: it returns the home activity to the
 * line-status fragment with no extra arguments, then logs a Firebase cancel event.
 */
package app.ui.screens;

import android.view.View;

import n.a.a.analytics.Analytics;

public final class LineStatusCancelListener implements View.OnClickListener {
    public final RadioNotificationSettingsFragment fragment;

    public LineStatusCancelListener( RadioNotificationSettingsFragment radioNotificationSettingsFragment) {
        this.fragment = radioNotificationSettingsFragment;
    }

    @Override
    public final void onClick(View view) {
        this.fragment.getHomeActivity().showFragment("LineStatusFragment", null, null);
        Analytics.logFirebaseEvent("LineStatus_Notifications_Options_Cancel");
    }
}
