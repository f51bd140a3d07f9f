/*
 * Swaps the route planner's origin and destination when the switch button is tapped. If neither
 * location is set, it shakes the empty fields and shows a snackbar instead. Otherwise it writes
 * the swapped pair into the static RouteState, pushes both back into the fragment, turns the
 * button a full rotation and slides the two station views in from each other's positions.
 */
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
        // Only the case where both locations are null is refused. With just one set, the swap
        // still runs: that location moves to the other field and leaves its own field empty.
        if (fragment.fromLocation == null && fragment.toLocation == null) {
            fragment.shakeMissingLocations();
            Snackbar.make(fragment.snackBarLayout, R.string.route_planner_missing_station, Snackbar.LENGTH_LONG).show();
            return;
        }
        Analytics.logFlurryEvent("Route Planner Switch Clicked");
        SearchableLocation searchableLocation = fragment.fromLocation;
        // RouteState is written first and the fragment setters then read from it, so both places
        // hold the same swapped pair.
        RouteState.startLocation = fragment.toLocation;
        RouteState.endLocation = searchableLocation;
        fragment.setFromLocation(RouteState.startLocation);
        fragment.setToLocation(RouteState.endLocation);
        // The target alternates between 360 and 0 degrees. From 0 the button turns to 360; on the
        // next tap 360 ≥ 180 sends it back to 0. Each tap is one full turn, in the opposite
        // direction from the last.
        float f = 360.0f;
        if (switchButton.getRotation() >= 180.0f) {
            f = 0.0f;
        }
        switchButton.animate().rotation(f).setInterpolator(new AccelerateDecelerateInterpolator());
        // The origin view starts one of its own heights lower and slides up to its resting place
        // in 200 ms. fillAfter keeps it at the end position once the animation is over.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, fragment.fromStationView.getHeight(), 0.0f);
        translateAnimation.setDuration(200);
        translateAnimation.setFillAfter(true);
        fragment.fromStationView.startAnimation(translateAnimation);
        fragment.fromStationView.bringToFront();
        // The destination view mirrors the origin view, starting one of its own heights higher. It
        // is brought to front last, so it is drawn over the origin view while they cross.
        TranslateAnimation translateAnimation2 = new TranslateAnimation(0.0f, 0.0f, -fragment.toStationView.getHeight(), 0.0f);
        translateAnimation2.setDuration(200);
        translateAnimation2.setFillAfter(true);
        fragment.toStationView.startAnimation(translateAnimation2);
        fragment.toStationView.bringToFront();
    }
}
