// Stand-in for Firebase Performance Monitoring (not served on Maven Central here): a trace that
// measures and reports nothing.
package com.google.firebase.perf.metrics;

public class Trace {

    public Trace(String name) {
    }

    public void stop() {
    }
}
