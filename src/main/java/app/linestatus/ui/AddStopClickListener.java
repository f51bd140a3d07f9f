/*
 * Handles a tap on an add-stop placeholder row in the favourites list. It reaches the
 * FavouritesFragment through the adapter's listener field, so that field must hold one. It matches
 * the placeholder's text against the home-add and work-add strings. On a match it starts
 * SearchActivity for a result with the matching request code, so the fragment can tell which stop
 * the result belongs to.
 */
package app.linestatus.ui;

import android.content.Intent;
import android.view.View;

import java.util.Objects;

import app.model.favourites.ImagePlaceholder;

import app.ui.screens.FavouritesFragment;

import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.tokyometro.R;

/**
 * Opens a search for adding a home or work stop to the favourites
 */

public final class AddStopClickListener implements View.OnClickListener {
    public final FavouritesAdapter owner;
    public final ImagePlaceholder addType;

    public AddStopClickListener(FavouritesAdapter adapter, ImagePlaceholder addType) {
        this.owner = adapter;
        this.addType = addType;
    }

    @Override
    public final void onClick(View v) {
        FavouritesFragment fav = (FavouritesFragment) owner.listener;
        Objects.requireNonNull(fav);
        SearchActivity.SearchType SEARCH_TYPE_FIND = SearchActivity.SearchType.TYPE_FIND;
        // The text is compared with localized resource strings, so a placeholder whose text
        // matches neither starts nothing. Both branches send the same extras and differ only in
        // the request code.
        if (addType.placeholderText.equals(fav.getString(R.string.home_add))) {
            Intent searchIntent = new Intent(fav.getActivity(), (Class<?>) SearchActivity.class);
            searchIntent.putExtra("SEARCH_RESULT_TYPE", SEARCH_TYPE_FIND);
            searchIntent.putExtra("HIDE_FAV_HOME_WORK", true);
            fav.startActivityForResult(searchIntent, fav.getResources().getInteger(R.integer.ACTIVITY_RESULT_HOME_STOP));
        } else if (addType.placeholderText.equals(fav.getString(R.string.work_add))) {
            Intent searchIntent = new Intent(fav.getActivity(), (Class<?>) SearchActivity.class);
            searchIntent.putExtra("SEARCH_RESULT_TYPE", SEARCH_TYPE_FIND);
            searchIntent.putExtra("HIDE_FAV_HOME_WORK", true);
            fav.startActivityForResult(searchIntent, fav.getResources().getInteger(R.integer.ACTIVITY_RESULT_WORK_STOP));
        }
    }
}
