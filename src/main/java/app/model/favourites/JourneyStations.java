/*
 * Groups a starting and an ending SearchableLocation; both fields are public and not final, so
 * callers can replace either after construction.
 */
package app.model.favourites;

import uk.co.teldera.isubway.model.SearchableLocation;

public class JourneyStations {
    public SearchableLocation fromStation;
    public SearchableLocation toStation;

    public JourneyStations(SearchableLocation fromStation, SearchableLocation toStation) {
        this.fromStation = fromStation;
        this.toStation = toStation;
    }
}
