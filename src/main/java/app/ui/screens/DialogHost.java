package app.ui.screens;

/**
 * Screen names the route planner is opened with: the station popup's plan-route button (TAG) and the way back
 * from the route results (ROUTE_PLANNER, through HomeActivity.showScreen). Both are the RoutePlannerFragment.
 */
public final class DialogHost {
    public static final String TAG = RoutePlannerFragment.TAG;
    public static final String ROUTE_PLANNER = RoutePlannerFragment.TAG;
}
