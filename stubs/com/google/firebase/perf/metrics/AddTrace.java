// Stand-in for Firebase Performance Monitoring (not served on Maven Central here): the @AddTrace
// annotation (no plugin reads it here).
package com.google.firebase.perf.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface AddTrace {

    String name();
}
