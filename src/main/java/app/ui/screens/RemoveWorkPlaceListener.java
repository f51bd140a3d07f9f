/*
 * Removes the work place on click. It clears the place in PlaceHelper and in the favourites
 * repository, updates the fragment's work row and logs a Favourite_place_edited event (remove,
 * work, profile).
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;

import app.support.PlaceHelper;

import n.a.a.analytics.Analytics;
import app.favourites.FavouritesRepository;
import app.util.StringUtils;
import uk.co.teldera.tokyometro.R;

public final class RemoveWorkPlaceListener
    implements android.view.View.OnClickListener
{

    public final SignInFragment fragment;

    public RemoveWorkPlaceListener(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        PlaceHelper.clearTaggedPlace("work");
        FavouritesRepository.getInstance().removeTaggedPlace("work");
        // The title is read back after clearing. If one is still returned, the row shows it with
        // the remove button; otherwise it shows the set-work-place prompt and hides the button.
        String place = PlaceHelper.getTaggedPlaceTitle("work");
        if (place != null)
        {
            fragment.workStop.setText(place);
            fragment.workRemove.setVisibility(View.VISIBLE);
        } else
        {
            fragment.workStop.setText(R.string.set_work_place);
            fragment.workRemove.setVisibility(View.GONE);
        }
        Bundle bundle = StringUtils.bundleOf("interaction", "remove", "place", "work");
        bundle.putString("source", "profile");
        Analytics.logFirebaseEventIfEnabled("Favourite_place_edited", bundle);
    }
}
