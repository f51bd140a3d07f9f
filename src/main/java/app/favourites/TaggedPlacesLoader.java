/*
 * Handles a snapshot of a user's root data. If it has a taggedPlaces child, the tokyo entries are
 * imported into PlaceHelper; if not, each place PlaceHelper already holds is uploaded. The
 * callback's onComplete runs in both cases, but not when the read is cancelled.
 */
package app.favourites;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import app.support.PlaceHelper;

import uk.co.teldera.isubway.model.SearchableLocation;

public final class TaggedPlacesLoader implements ValueEventListener {

    public final FavouritesRepository.TaggedPlacesCallback callback;

    public TaggedPlacesLoader(FavouritesRepository.TaggedPlacesCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onDataChange(DataSnapshot dataSnapshot) {
        FavouritesRepository.TaggedPlacesCallback taggedPlacesCallback;
        String matchKey = null;
        for (DataSnapshot d : dataSnapshot.getChildren()) {
            if (d.getKey().equals("taggedPlaces")) {
                matchKey = "taggedPlaces";
                PlaceHelper.importTaggedPlaces(d.child("tokyo"));
                break;
            }
        }
        // Each upload reads the remote list and overwrites or pushes by tag, so repeated tags do
        // not pile up.
        if (matchKey == null) {
            for (int i = 0; i < PlaceHelper.getTaggedPlaces().size(); i++) {
                SearchableLocation place = PlaceHelper.getTaggedPlaces().get(i);
                FavouritesRepository.getInstance().addTaggedPlace(place);
            }
        }
        taggedPlacesCallback = callback;
        // callback must not be null.
        taggedPlacesCallback.onComplete();
    }

    @Override
    public final void onCancelled(DatabaseError databaseError) {
    }
}
