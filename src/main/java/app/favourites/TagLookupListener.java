/*
 * Listens for a single read of the tagged places and finds the first child whose tag equals the
 * given tag. It then reports to the TagCallback, with the key when a child matches and with only
 * the tag when none does.
 */
package app.favourites;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

public class TagLookupListener implements ValueEventListener {

    public final String tag;
    public final FavouritesRepository.TagCallback callback;

    public TagLookupListener(FavouritesRepository repository, String tag, FavouritesRepository.TagCallback callback) {
        this.tag = tag;
        this.callback = callback;
    }

    @Override
    public void onDataChange(DataSnapshot dataSnapshot) {
        String matchKey = null;
        for (DataSnapshot d : dataSnapshot.getChildren()) {
            // equals is called on the stored value, so every child must have a tag field.
            if (d.child("tag").getValue().equals(TagLookupListener.this.tag)) {
                matchKey = d.getKey();
                break;
            }
        }
        // One of the two callbacks runs for each snapshot, and a cancelled read calls neither.
        if (matchKey != null) {
            callback.onTagMatch(matchKey, TagLookupListener.this.tag);
        } else {
            callback.onTagFound(TagLookupListener.this.tag);
        }
    }

    @Override
    public void onCancelled(DatabaseError databaseError) {
    }
}
