/*
 * Shows an alert dialog built from the "mxd_title" and "mxd_body" strings in a
 * RoutePlannerFragment's pending arguments, and does nothing unless both are present.
 */
package app.ui.screens;

import android.os.Bundle;

import app.support.AppUtils;

public final class AlertDialogTask implements Runnable {
    public final RoutePlannerFragment fragment;

    @Override
    public final void run() {
        Bundle pendingArguments = fragment.pendingArguments;
        if (pendingArguments != null && pendingArguments.getString("mxd_title") != null && fragment.pendingArguments.getString("mxd_body") != null) {
            String nonNullTitle = fragment.pendingArguments.getString("mxd_title");
            String nonNullMessage = fragment.pendingArguments.getString("mxd_body");
            if (fragment.getActivity() != null) {
                AppUtils.buildAlertDialog(fragment.getActivity(), nonNullTitle, nonNullMessage).create().show();
            }
            // Cleared even when no activity is attached, so a given set of arguments is shown at
            // most once and never retried.
            fragment.pendingArguments = null;
        }

    }

    public AlertDialogTask(RoutePlannerFragment fragment) {
        this.fragment = fragment;
    }
}
