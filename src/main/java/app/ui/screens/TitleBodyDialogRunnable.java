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
        LineStatusFragment fragment1 = fragment;
        Bundle extras = fragment1.arguments;
        // Show the pending title/body message once, then forget it
        if (extras != null && extras.getString("mxd_title") != null && fragment1.arguments.getString("mxd_body") != null) {
            String title = fragment1.arguments.getString("mxd_title");
            String body = fragment1.arguments.getString("mxd_body");
            if (fragment1.getActivity() != null) {
                AppUtils.buildDialog(fragment1.getActivity(), title, body).create().show();
            }
            fragment1.arguments = null;
        }
    }
}
