/*
 * Shows an alert dialog with a fixed title and message on the fragment's activity, once run, and
 * only if the fragment is still attached.
 */
package app.ui.screens;

import app.support.AppUtils;

public final class AlertDialogRunnable implements Runnable {
    public final StationInfoHoldFragment fragment;
    public final String title;
    public final String message;

    @Override
    public final void run() {

        if (fragment.getActivity() != null) {
            AppUtils.buildAlertDialog(fragment.getActivity(), title, message).create().show();
        }

    }

    public AlertDialogRunnable(StationInfoHoldFragment fragment, String title, String message) {
        this.fragment = fragment;
        this.title = title;
        this.message = message;
    }
}
