/*
 * Opens the route planner for a saved journey. A new RoutePlannerFragment gets the journey's from
 * and to stations and fade transitions. It is added over the hidden favourites fragment in the
 * home holder under the tag "route-result", and the home activity's menu selection is set to -1.
 */
package app.linestatus.ui;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;

import app.model.favourites.JourneyStations;

import app.ui.screens.FavouritesFragment;
import app.ui.screens.RoutePlannerFragment;

import uk.co.teldera.tokyometro.R;

public final class RouteResultClickListener implements View.OnClickListener {
    public final FavouritesAdapter owner;

    public RouteResultClickListener(FavouritesAdapter adapter, JourneyStations routeResult) {
        this.owner = adapter;
        this.routeResult = routeResult;
    }

    public final JourneyStations routeResult;

    @Override
    public final void onClick(View v) {
        FavouritesFragment fav = (FavouritesFragment) owner.listener;
        // Without an attached activity there is no fragment manager to use, so the tap is ignored.
        if (fav.getActivity() != null) {
            RoutePlannerFragment planner = new RoutePlannerFragment();
            planner.setFromLocation(routeResult.fromStation);
            planner.setToLocation(routeResult.toStation);
            planner.setEnterTransition(new Fade());
            planner.setExitTransition(new Fade());
            // hide the favourites screen and add the route result on top of it
            FragmentTransaction transaction = fav.getActivity().getSupportFragmentManager().beginTransaction();
            transaction.hide(fav);
            transaction.add(R.id.home_fragment_holder, planner, "route-result");
            transaction.commit();
            fav.getHomeActivity().selectMenuItem(-1);
        }
    }
}
