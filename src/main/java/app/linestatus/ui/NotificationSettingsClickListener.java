/*
 * Opens the notification settings screen, passing the adapter's notificationSummary under
 * "set_alerts". Nothing happens when the adapter has no listener; a non-null listener must be a
 * LineStatusFragment.
 */
package app.linestatus.ui;

import android.os.Bundle;
import android.view.View;

import app.ui.screens.LineStatusFragment;

public final class NotificationSettingsClickListener implements View.OnClickListener {
    public final LineStatusAdapter owner;

    public NotificationSettingsClickListener(LineStatusAdapter adapter) {
        this.owner = adapter;
    }

    @Override
    public final void onClick(View v) {
        LineStatusAdapter.StatusListener listener = owner.listener;
        if (listener != null) {
            LineStatusFragment ls = (LineStatusFragment) listener;
            Bundle bundle = new Bundle();
            bundle.putString("set_alerts", ls.adapter.notificationSummary);
            ls.getHomeActivity().navigateTo("NotificationSettings", bundle, null);
        }
    }
}
