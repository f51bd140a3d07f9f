/*
 * Shows a one-time alert dialog built from the "mxd_title" and "mxd_body" strings in a
 * PlannedChangesFragment's arguments field. Nothing happens unless both strings are present.
 */
package app.ui.screens;

import app.support.AppUtils;

public final class ShowPendingAlertRunnable implements Runnable {

    public final PlannedChangesFragment fragment;

    public ShowPendingAlertRunnable(final PlannedChangesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {

        if (fragment.arguments != null
            && fragment.arguments.getString("mxd_title") != null
            && fragment.arguments.getString("mxd_body") != null) {

            // get title and body from arguments
            String alertTitle = fragment.arguments.getString("mxd_title");
            String alertBody = fragment.arguments.getString("mxd_body");

            // The arguments are cleared even when no activity is attached. The alert is therefore
            // shown at most once, and it is dropped if the fragment is detached when this runs.
            if (fragment.getActivity() != null) {
                // display the default alert
                AppUtils.buildAlertDialog(fragment.getActivity(), alertTitle, alertBody).create()
                    .show();
            }

            // clear the arguments once opened
            fragment.arguments = null;
        }

    }
}
