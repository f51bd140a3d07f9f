// Stand-in for Firebase Realtime Database (not served on Maven Central here): the error type of
// ValueEventListener.onCancelled (the in-memory database never cancels a listener).
package com.google.firebase.database;

public class DatabaseError {
}
