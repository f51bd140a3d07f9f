// Stand-in for Firebase Realtime Database (not served on Maven Central here): the listener interface.
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot snapshot);

    void onCancelled(DatabaseError error);
}
