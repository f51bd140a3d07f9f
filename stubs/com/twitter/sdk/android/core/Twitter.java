// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core;

import android.util.Log;

/** Its logger logs INFO and above, as Twitter Kit's default. */
public class Twitter {

    private static final Logger DEFAULT_LOGGER = new Logger() {
        @Override
        public boolean isLoggable(int priority) {
            return priority >= Log.INFO;
        }
    };

    public static Logger getLogger() {
        return DEFAULT_LOGGER;
    }
}
