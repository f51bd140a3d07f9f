/*
 * On each click, asks its AboutFragment to send a test deep-link notification for "linestatus".
 */
package app.ui.screens;

import android.view.View;

public class LineStatusClickListener implements View.OnClickListener {
    public final AboutFragment owner;

    public LineStatusClickListener(final AboutFragment owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        AboutFragment.sendTestDeeplinkNotification(this.owner, "linestatus");
    }
}
