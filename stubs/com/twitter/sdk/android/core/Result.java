// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core;

public class Result<T> {

    public final T data;
    /** retrofit2.Response in Twitter Kit (retrofit is not on the classpath here). */
    public final Object response;

    public Result(T data, Object response) {
        this.data = data;
        this.response = response;
    }
}
