/*
 * Positive-button handler for the remove-favourite dialog: it removes the favourite at the stored
 * position, has the FavouritesFragment refresh its list, then dismisses the dialog.
 */
package app.linestatus.ui;

import android.content.DialogInterface;

import app.ui.screens.FavouritesFragment;

public final class ConfirmRemoveListener implements DialogInterface.OnClickListener {
    public final FavouritesAdapter owner;
    public final int position;

    public ConfirmRemoveListener(FavouritesAdapter adapter, int i) {
        this.owner = adapter;
        this.position = i;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        owner.removeFavourite(position);
        ((FavouritesFragment) owner.listener).refreshFavourites();
        dialogInterface.dismiss();
    }
}
