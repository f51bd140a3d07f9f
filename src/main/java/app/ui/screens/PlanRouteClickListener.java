/*
 * Opens the route planner from a station panel. It selects the plan-route drawer item, clears the
 * stored start and end, passes this station and the active map in a bundle, hides the panel and
 * logs an event.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;

import n.a.a.analytics.Analytics;
import app.data.loader.RouteState;
import uk.co.teldera.tokyometro.R;

public final class PlanRouteClickListener implements View.OnClickListener {

    public final StationInfoHoldFragment fragment;

    public PlanRouteClickListener(StationInfoHoldFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // Does nothing when the fragment has no home activity.
        if (fragment.getHomeActivity() != null) {
            fragment.getHomeActivity().selectDrawerItem(R.id.drawer_plan_route);
            // The start and end are reset so the planner begins from the station in the bundle.
            RouteState.startLocation = null;
            RouteState.endLocation = null;
            Bundle bundle = new Bundle();
            bundle.putInt("from_station_id", fragment.stationId);
            bundle.putInt("selected_timezone", StationInfoHoldFragment.activeMap);
            fragment.getHomeActivity().closeDrawer();
            fragment.getHomeActivity().showFragment(DialogHost.TAG, bundle, null);
            fragment.getHomeActivity().closeDrawer();
            fragment.getHomeActivity().stationPanel.hide();
            Analytics.logFirebaseEvent("MapView_StationInfo_Route");
        }

    }

}
