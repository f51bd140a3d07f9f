/*
 * Handles a snapshot of a user's data. It imports the favourites/tokyo/route child through
 * FavouriteManager, then sends each loaded route favourite back through FavouritesRepository. A
 * read that is cancelled does nothing.
 */
package app.favourites;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.data.loader.MapCache;
import app.model.favourites.JourneyStations;
import app.ui.screens.StationInfoFragment;

public final class FavouritesLoader implements ValueEventListener {

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot)   {
        String KEY_FAVOURITES = "favourites";
        for (DataSnapshot d : dataSnapshot.getChildren()) {
            if (d.getKey().equals(KEY_FAVOURITES)) {
                FavouriteManager.importFromSnapshot(d.child("tokyo").child("route"));
            }
        }
        for (int i = 0; i < FavouriteManager.loadFavourites().size(); i++) {
            MapCache.getMap(StationInfoFragment.activeMap);
            JourneyStations favourite = FavouriteManager.loadFavourites().get(i);
            // addRouteFavourite writes only when no stored route has the same two ends and the
            // user is signed in, so favourites that were just imported are not duplicated.
            FavouritesRepository.getInstance().addRouteFavourite(favourite.fromStation, favourite.toStation);
        }
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }
}
