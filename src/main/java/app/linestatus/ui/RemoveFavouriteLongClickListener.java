/*
 * On a long press on a favourite row, builds and shows a removal confirmation dialog. Its positive
 * button runs ConfirmRemoveListener for the stored position, and its negative button uses
 * CancelClickListener.INSTANCE.
 */
package app.linestatus.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;

import java.util.Objects;

import uk.co.teldera.tokyometro.R;

public final class RemoveFavouriteLongClickListener implements View.OnLongClickListener {
    public final FavouritesAdapter owner;
    public final int position;

    public RemoveFavouriteLongClickListener(FavouritesAdapter adapter, int i) {
        this.owner = adapter;
        this.position = i;
    }

    @Override
    public final boolean onLongClick(View v) {
        Objects.requireNonNull(owner);
        AlertDialog dialog = new AlertDialog.Builder(owner.context)
                .setTitle(owner.context.getString(R.string.menu_remove_favourite))
                .setPositiveButton(owner.context.getString(R.string.remove), new ConfirmRemoveListener(owner, position))
                .setNegativeButton(owner.context.getString(R.string.cancel), CancelClickListener.INSTANCE).create();
        // The buttons are styled after show() because AlertDialog sets up its buttons when it is
        // shown; getButton before that can return null.
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Context context = owner.context;
        positiveButton.setBackgroundColor(context.getColor(R.color.transparent));
        positiveButton.setTextColor(owner.context.getColor(R.color.accent_colour));
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setBackgroundColor(owner.context.getColor(R.color.transparent));
        negativeButton.setTextColor(owner.context.getColor(R.color.accent_colour));
        // Returning false leaves the long press unconsumed, so the view may still deliver a click
        // when the press ends.
        return false;
    }
}
