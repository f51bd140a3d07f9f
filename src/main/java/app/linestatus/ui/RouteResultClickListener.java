package app.linestatus.ui;

import android.view.View;

import app.model.favourites.JourneyStations;

import app.ui.screens.FavouritesFragment;
import app.client.core.main.screens.RoutePlannerFragment;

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
        if (fav.getLifecycleActivity() != null) {
            RoutePlannerFragment planner = new RoutePlannerFragment();
            planner.setOrigin(routeResult.origin);
            planner.setDestination(routeResult.destination);
            planner.setEnterTransition(new e.c0.c());
            planner.setExitTransition(new e.c0.c());
            // hide the favourites screen and add the route result on top of it
            e.o.a.p transaction = fav.getLifecycleActivity().getSupportFragmentManager().b();
            transaction.j(fav);
            transaction.h(R.id.home_fragment_holder, planner, "route-result", 1);
            transaction.c();
            fav.getNavigator().setSelectedItem(-1);
        }
    }
}
