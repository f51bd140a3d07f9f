package app.ui.screens;

import android.view.View;

/** About debug panel: test notification with the "plannedservice" deep link. */
public class PlannedChangesListener implements View.OnClickListener {
    public final AboutFragment host;

    public PlannedChangesListener(AboutFragment fragment) {
        this.host = fragment;
    }

    @Override
    public void onClick(View v) {
        AboutFragment.sendTestDeeplinkNotification(this.host, "plannedservice");
    }
}
