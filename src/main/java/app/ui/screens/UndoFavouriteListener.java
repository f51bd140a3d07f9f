package app.ui.screens;

import android.view.View;

/**
 * The "undo" action of the favourite snackbar of the route result: toggles the favourite back.
 */
public final class UndoFavouriteListener implements View.OnClickListener {
    public final RoutePlannerResultFragment fragment;

    @Override
    public final void onClick(View view) {
        this.fragment.toggleFavourite(true);
    }

    public UndoFavouriteListener(RoutePlannerResultFragment routePlannerResultFragment) {
        this.fragment = routePlannerResultFragment;
    }
}
