package ext.helpers;

import android.os.Bundle;

import java.util.Map;

import n.a.a.analytics.Analytics;

/** Code the build outlined from the station screens' click listeners. */
public final class Outlined {
    private Outlined() {
    }

    /** Logs the event with its parameters and returns a new Bundle for the next screen's arguments. */
    public static Bundle bundleForEvent(String event, Map<String, String> params) {
        Analytics.logFlurryEventWithParams(event, params);
        return new Bundle();
    }
}
