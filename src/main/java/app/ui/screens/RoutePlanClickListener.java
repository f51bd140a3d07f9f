/*
 * Click handler for the route planner's plan action. It plans a route only when both endpoints are
 * set and are not the same place; otherwise it shows a snackbar that gives the reason.
 */
package app.ui.screens;

import android.view.View;

import com.google.android.material.snackbar.Snackbar;

import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.tokyometro.R;

public final class RoutePlanClickListener implements View.OnClickListener {
    public final RoutePlannerFragment planner;

    @Override
    public final void onClick(View view) {
        SearchableLocation from = planner.fromLocation;
        if (from != null) {
            SearchableLocation to = planner.toLocation;
            if (to != null) {
                boolean duplicate = false;
                try {
                    // If isSameLocation throws, the exception is printed and the locations count
                    // as different, leaving the fallback check to decide.
                    duplicate = from.isSameLocation(to);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Fall back to comparing coordinates and keys
                if (!duplicate) {
                    // Both coordinates and both tags must be non-null and equal; for example, the
                    // same coordinates with different tags count as distinct places.
                    duplicate = from.getLocation() != null && to.getLocation() != null
                            && from.getLocation().equals(to.getLocation())
                            && from.getLocationTag() != null && to.getLocationTag() != null
                            && from.getLocationTag().equals(to.getLocationTag());
                }
                if (duplicate) {
                    Snackbar.make(planner.snackBarLayout, R.string.route_planner_duplicate_station, Snackbar.LENGTH_LONG).show();
                    return;
                }
                planner.planRoute();
                return;
            }
        }
        // Reached when either endpoint is missing; the missing fields are shaken before the
        // message is shown.
        planner.shakeMissingLocations();
        Snackbar.make(planner.snackBarLayout, R.string.route_planner_missing_station, Snackbar.LENGTH_LONG).show();
    }

    public RoutePlanClickListener(RoutePlannerFragment planner) {
        this.planner = planner;
    }
}
