// Stand-in for Firebase Performance Monitoring (not served on Maven Central here): returns the
// connection unchanged, without measuring it.
package com.google.firebase.perf.network;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) {
        return connection;
    }
}
