/*
 * A click handler that asks AboutFragment to send a test deep-link notification for the
 * routeplanner path on behalf of its host fragment.
 */
package app.ui.screens;

import android.view.View;

public class RoutePlannerClickListener implements View.OnClickListener {
    public final AboutFragment host;

    public RoutePlannerClickListener(AboutFragment fragment) {
        this.host = fragment;
    }

    @Override
    public void onClick(View v) {
        AboutFragment.sendTestDeeplinkNotification(this.host, "routeplanner");
    }
}
