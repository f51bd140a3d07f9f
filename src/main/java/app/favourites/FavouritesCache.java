/*
 * Shared static map from an integer stop key to its list of arrivals.
 */
package app.favourites;

import java.util.ArrayList;
import java.util.HashMap;

import uk.co.teldera.isubway.model.Arrival;

public class FavouritesCache {

    public static final HashMap<Integer, ArrayList<Arrival>> arrivalsByStop = new HashMap<>();

}
