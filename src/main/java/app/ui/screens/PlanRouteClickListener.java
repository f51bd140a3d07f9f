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
        StationInfoHoldFragment factory = this.fragment;
        if (factory.getHomeActivity() != null) {
            factory.getHomeActivity().selectDrawerItem(R.id.drawer_plan_route);
            RouteState.startLocation = null;
            RouteState.endLocation = null;
            Bundle bundle = new Bundle();
            bundle.putInt("from_station_id", factory.stationId);
            bundle.putInt("selected_timezone", StationInfoHoldFragment.activeMap);
            factory.getHomeActivity().closeDrawer();
            factory.getHomeActivity().showFragment(DialogHost.TAG, bundle, null);
            factory.getHomeActivity().closeDrawer();
            factory.getHomeActivity().stationPanel.hide();
            Analytics.logFirebaseEvent("MapView_StationInfo_Route");
        }

    }

}
