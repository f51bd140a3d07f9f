package uk.co.teldera.isubway.utils;

import android.os.SystemClock;

/** Lets one tap through and ignores the taps that follow it within a short time. */
public class InteractionHandler {
    public static final long INTERVAL_MS = 1000L;

    private long lastInteraction = -INTERVAL_MS;

    public boolean canInteract() {
        return SystemClock.elapsedRealtime() - lastInteraction >= INTERVAL_MS;
    }

    public void registerInteraction() {
        lastInteraction = SystemClock.elapsedRealtime();
    }
}
