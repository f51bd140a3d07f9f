// Stand-in for Firebase Realtime Database (not served on Maven Central here): a small in-memory
// database in this process. Values written through references can be read back, and listeners fire
// on the main looper, as Firebase does. Nothing is sent to a server and nothing outlives the process.
package com.google.firebase.database;

import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The whole tree: a TreeMap per node (children in key order), leaves are String/Long/Double/Boolean. */
    final TreeMap<String, Object> root = new TreeMap<>();

    public static synchronized FirebaseDatabase getInstance() {
        // Needs no FirebaseApp, unlike Firebase, which then throws.
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.split(path));
    }
}
