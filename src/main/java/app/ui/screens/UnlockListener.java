package app.ui.screens;

import android.view.View;

/** About debug panel: test notification with the "unlock" deep link. */
public class UnlockListener implements View.OnClickListener {
    public final AboutFragment host;

    public UnlockListener(AboutFragment fragment) {
        this.host = fragment;
    }

    @Override
    public void onClick(View v) {
        AboutFragment.sendTestDeeplinkNotification(this.host, "unlock");
    }
}
