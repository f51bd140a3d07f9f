// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core;

public class TwitterAuthToken extends AuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }
}
