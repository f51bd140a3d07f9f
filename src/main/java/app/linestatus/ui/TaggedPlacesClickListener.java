/*
 * Opens TaggedPlacesActivity for a saved location. It passes the location plus three flags:
 * whether it matches the stored home place, whether it matches the stored work place, and whether
 * the tapped row is the home stop row. The activity is started for a result from the fragment's
 * activity, not from the fragment, with the favourite stops request code.
 */
package app.linestatus.ui;

import android.content.Intent;
import android.os.Parcelable;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.support.PlaceHelper;

import app.ui.screens.FavouritesFragment;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.ui.TaggedPlacesActivity;
import uk.co.teldera.tokyometro.R;

public final class TaggedPlacesClickListener implements View.OnClickListener {
    public final FavouritesAdapter owner;
    public final SearchableLocation location;
    public final boolean isHomeRow;

    @Override
    public final void onClick(View v) {
        FavouritesFragment fav = (FavouritesFragment) owner.listener;
        if (fav.getActivity() != null) {
            // Each flag is false when no such place is stored; the null check comes first, so
            // isSameLocation is not called in that case.
            Boolean isHome = PlaceHelper.getHomePlace() != null && location.isSameLocation(PlaceHelper.getHomePlace());
            Boolean isWork = PlaceHelper.getWorkPlace() != null && location.isSameLocation(PlaceHelper.getWorkPlace());
            Intent intent = new Intent();
            intent.setClass(fav.getActivity(), TaggedPlacesActivity.class);
            intent.putExtra("stationSearchResult", (Parcelable) location);
            intent.putExtra("requestFragment", 0);
            intent.putExtra("home", isHome);
            intent.putExtra("work", isWork);
            intent.putExtra("selectedRowIsHomeStop", isHomeRow);
            fav.getActivity().startActivityForResult(intent,
                    fav.getResources().getInteger(R.integer.ACTIVITY_RESULT_FAVOURITE_STOPS));
        }
    }

    public TaggedPlacesClickListener(FavouritesAdapter adapter, SearchableLocation location, boolean isHomeRow) {
        this.owner = adapter;
        this.location = location;
        this.isHomeRow = isHomeRow;
    }
}
