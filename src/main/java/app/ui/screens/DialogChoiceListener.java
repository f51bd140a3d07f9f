/*
 * Forwards the index of the item chosen in a dialog straight to the host RoutePlannerFragment's
 * applyTimezone, without checking the value.
 */
package app.ui.screens;

import android.content.DialogInterface;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
    public final RoutePlannerFragment dialogHost;

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.dialogHost.applyTimezone(which);
    }

    public  DialogChoiceListener(RoutePlannerFragment host) {
        this.dialogHost = host;
    }
}
