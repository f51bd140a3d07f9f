// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core;

public class TwitterCore {

    private static TwitterCore instance;

    private final PersistedSessionManager<TwitterSession> sessionManager = new PersistedSessionManager<>();

    public static synchronized TwitterCore getInstance() {
        // Needs no Twitter.initialize, unlike Twitter Kit.
        if (instance == null) {
            instance = new TwitterCore();
        }
        return instance;
    }

    public PersistedSessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }
}
