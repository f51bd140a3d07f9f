// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core.identity;

import java.util.concurrent.atomic.AtomicReference;

/** The authorization in progress: never any here, since authorize() fails at once. */
public class AuthState {

    public final AtomicReference<AuthHandler> authHandlerRef = new AtomicReference<>(null);
}
