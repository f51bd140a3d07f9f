package uk.co.teldera.isubway.model;

/**
 * The user's current position as a route planner location (RoutePlannerFragment.locationFromLatLng).
 */
public class CurrentLocation extends Place {

    public CurrentLocation() {
    }

    @Override
    public SearchableLocation.Type getType() {
        return Type.CURRENT_LOCATION;
    }
}
