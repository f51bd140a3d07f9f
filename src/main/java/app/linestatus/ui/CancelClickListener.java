package app.linestatus.ui;

import android.content.DialogInterface;

/**
 * Negative button of the favourites confirmation dialogs: closes the dialog and keeps the favourite.
 */
public final class CancelClickListener implements DialogInterface.OnClickListener {
    public static final CancelClickListener INSTANCE = new CancelClickListener();

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
