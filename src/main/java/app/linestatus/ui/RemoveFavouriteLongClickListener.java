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
        FavouritesAdapter adapter = owner;
        Objects.requireNonNull(adapter);
        AlertDialog dialog = new AlertDialog.Builder(adapter.context)
                .setTitle(adapter.context.getString(R.string.menu_remove_favourite))
                .setPositiveButton(adapter.context.getString(R.string.remove), new ConfirmRemoveListener(adapter, position))
                .setNegativeButton(adapter.context.getString(R.string.cancel), CancelClickListener.INSTANCE).create();
        dialog.show();
        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Context context = adapter.context;
        positiveButton.setBackgroundColor(context.getColor(R.color.transparent));
        positiveButton.setTextColor(adapter.context.getColor(R.color.accent_colour));
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        negativeButton.setBackgroundColor(adapter.context.getColor(R.color.transparent));
        negativeButton.setTextColor(adapter.context.getColor(R.color.accent_colour));
        return false;
    }
}
