/*
 * Shows a pending message dialog on the line status screen, using the mxd_title and mxd_body
 * strings from the fragment's arguments.
 */
package app.ui.screens;

import android.os.Bundle;

import app.support.AppUtils;

public final class TitleBodyDialogRunnable
    implements Runnable
{

    public final LineStatusFragment fragment;

    public TitleBodyDialogRunnable(LineStatusFragment fragmenti) {
        fragment = fragmenti;
    }

    @Override
    public final void run() {
        Bundle extras = fragment.arguments;
        // Show the pending title/body message once, then forget it
        if (extras != null && extras.getString("mxd_title") != null && fragment.arguments.getString("mxd_body") != null) {
            String title = fragment.arguments.getString("mxd_title");
            String body = fragment.arguments.getString("mxd_body");
            if (fragment.getActivity() != null) {
                AppUtils.buildAlertDialog(fragment.getActivity(), title, body).create().show();
            }
            // Cleared even when there is no activity to show the dialog, so a later run finds
            // nothing and the message is dropped.
            fragment.arguments = null;
        }
    }
}
