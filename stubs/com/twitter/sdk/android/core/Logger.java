// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core;

public interface Logger {

    boolean isLoggable(int priority);
}
