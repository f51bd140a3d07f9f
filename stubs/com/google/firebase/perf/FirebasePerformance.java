// Stand-in for Firebase Performance Monitoring (not served on Maven Central here): traces measure and
// report nothing.
package com.google.firebase.perf;

import com.google.firebase.perf.metrics.Trace;

public class FirebasePerformance {

    public static Trace startTrace(String traceName) {
        return new Trace(traceName);
    }
}
