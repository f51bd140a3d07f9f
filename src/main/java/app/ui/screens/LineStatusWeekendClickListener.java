/*
 * Handles a tap by calling AboutFragment's static helper to send a test deeplink notification for
 * the "linestatus/weekend" path.
 */
package app.ui.screens;

import android.view.View;

public class LineStatusWeekendClickListener implements View.OnClickListener {

    public final AboutFragment fragment;

    public LineStatusWeekendClickListener(AboutFragment aboutFragment) {
        this.fragment = aboutFragment;
    }

    @Override
    public void onClick(View view) {
        AboutFragment.sendTestDeeplinkNotification(this.fragment, "linestatus/weekend");
    }
}
