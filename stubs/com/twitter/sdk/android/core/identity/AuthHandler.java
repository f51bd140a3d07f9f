// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core.identity;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.TwitterSession;

public abstract class AuthHandler {

    public final int requestCode;
    public final Callback<TwitterSession> callback;

    AuthHandler(int requestCode, Callback<TwitterSession> callback) {
        this.requestCode = requestCode;
        this.callback = callback;
    }
}
