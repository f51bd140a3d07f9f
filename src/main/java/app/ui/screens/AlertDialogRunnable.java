package app.ui.screens;

import app.support.AppUtils;

public final class AlertDialogRunnable implements Runnable {
    public final StationInfoHoldFragment fragment;
    public final String title;
    public final String message;

    @Override
    public final void run() {
        StationInfoHoldFragment host = this.fragment;
        String title = this.title;
        String message = this.message;

        if (host.getActivity() != null) {
            AppUtils.buildAlertDialog(host.getActivity(), title, message).create().show();
        }

    }

    public AlertDialogRunnable(StationInfoHoldFragment fragment, String title, String message) {
        this.fragment = fragment;
        this.title = title;
        this.message = message;
    }
}
