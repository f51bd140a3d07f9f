package app.ui.screens;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import com.google.android.material.snackbar.Snackbar;

import n.a.a.analytics.Analytics;
import app.data.loader.RouteState;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.tokyometro.R;

public final class RoutePlannerSwitchListener implements View.OnClickListener {
    public final RoutePlannerFragment fragment;
    public final ImageButton switchButton;

    public RoutePlannerSwitchListener(RoutePlannerFragment routePlannerFragment, ImageButton imageButton) {
        this.fragment = routePlannerFragment;
        this.switchButton = imageButton;
    }

    @Override
    public final void onClick(View view) {
        RoutePlannerFragment routePlannerFragment = this.fragment;
        ImageButton imageButton = this.switchButton;
        if (routePlannerFragment.fromLocation == null && routePlannerFragment.toLocation == null) {
            routePlannerFragment.shakeMissingLocations();
            Snackbar.make(routePlannerFragment.snackBarLayout, R.string.route_planner_missing_station, Snackbar.LENGTH_LONG).show();
            return;
        }
        Analytics.logFlurryEvent("Route Planner Switch Clicked");
        SearchableLocation searchableLocation = routePlannerFragment.fromLocation;
        RouteState.startLocation = routePlannerFragment.toLocation;
        RouteState.endLocation = searchableLocation;
        routePlannerFragment.setFromLocation(RouteState.startLocation);
        routePlannerFragment.setToLocation(RouteState.endLocation);
        float f = 360.0f;
        if (imageButton.getRotation() >= 180.0f) {
            f = 0.0f;
        }
        imageButton.animate().rotation(f).setInterpolator(new AccelerateDecelerateInterpolator());
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, routePlannerFragment.fromStationView.getHeight(), 0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        routePlannerFragment.fromStationView.startAnimation(translateAnimation);
        routePlannerFragment.fromStationView.bringToFront();
        TranslateAnimation translateAnimation2 = new TranslateAnimation(0.0f, 0.0f, -routePlannerFragment.toStationView.getHeight(), 0.0f);
        translateAnimation2.setDuration(200);
        translateAnimation2.setFillAfter(true);
        routePlannerFragment.toStationView.startAnimation(translateAnimation2);
        routePlannerFragment.toStationView.bringToFront();
    }
}
