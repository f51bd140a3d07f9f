// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {

    public final TwitterAuthConfig authConfig = new TwitterAuthConfig();
    public final AuthState authState = new AuthState();

    /** No Twitter app and no OAuth service: authorization cannot begin, so it fails at once. */
    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        callback.failure(new TwitterAuthException("Authorize failed."));
    }

    /** No Twitter service to ask: the request fails. */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        callback.failure(new TwitterException("Email request failed: no Twitter service"));
    }
}
