package app.ui.screens;

import app.support.AppUtils;

public final class AlertDialogRunnable implements Runnable {
    public final StationInfoFragment2 fragment;
    public final String title;
    public final String message;

    @Override
    public final void run() {
        StationInfoFragment2 host = this.fragment;
        String title = this.title;
        String message = this.message;

        if (host.getActivity() != null) {
            AppUtils.buildAlertDialog(host.getActivity(), title, message).create().show();
        }

    }

    public AlertDialogRunnable(StationInfoFragment2 fragment, String title, String message) {
        this.fragment = fragment;
        this.title = title;
        this.message = message;
    }
}
