// Stand-in for Twitter Kit (twitter-core, not served on Maven Central here): no Twitter session;
// every login or e-mail request fails through its callback.
package com.twitter.sdk.android.core;

import java.util.concurrent.atomic.AtomicReference;

/** Holds no session: nothing ever signs in to Twitter here. */
public class PersistedSessionManager<T extends Session> {

    public final AtomicReference<T> activeSessionRef = new AtomicReference<>();

    /**
     * Restores nothing: no sessions are persisted here.
     */
    public void restoreAllSessionsIfNecessary() {
    }

    public T getActiveSession() {
        return activeSessionRef.get();
    }

    public void clearSession(long id) {
        T session = activeSessionRef.get();
        if (session != null && session.getId() == id) {
            activeSessionRef.set(null);
        }
    }
}
