/*
 * Click handler that clears the place tagged "home" from both the place helper and the favourites
 * repository, then updates the sign-in screen's home row from whatever title is still stored. It
 * also logs a "remove" analytics event with the source set to "profile".
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;

import app.support.PlaceHelper;

import n.a.a.analytics.Analytics;
import app.favourites.FavouritesRepository;
import app.util.StringUtils;
import uk.co.teldera.tokyometro.R;

public final class HomePlaceClickListener implements View.OnClickListener {
    public final SignInFragment signInFragment;

    public HomePlaceClickListener(SignInFragment signInFragment) {
        this.signInFragment = signInFragment;
    }

    @Override
    public final void onClick(View view) {
        PlaceHelper.clearTaggedPlace("home");
        FavouritesRepository.getInstance().removeTaggedPlace("home");
        // The title is read back after both clears, so the row shows whatever the helpers still
        // report rather than assuming removal worked.
        String taggedPlace = PlaceHelper.getTaggedPlaceTitle("home");
        if (taggedPlace != null) {
            signInFragment.homeStop.setText(taggedPlace);
            signInFragment.homeRemove.setVisibility(View.VISIBLE);
        } else {
            // With no stored title, the row falls back to the "set home place" prompt and the
            // remove control is hidden.
            signInFragment.homeStop.setText(R.string.set_home_place);
            signInFragment.homeRemove.setVisibility(View.GONE);
        }

        // The helper pairs its arguments as key/value, giving interaction=remove and place=home;
        // source is added separately before logging.
        Bundle params = StringUtils.bundleOf("interaction", "remove", "place", "home");
        params.putString("source", "profile");
        Analytics.logFirebaseEventIfEnabled("Favourite_place_edited", params);
    }
}
