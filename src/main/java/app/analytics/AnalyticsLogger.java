package app.analytics;

import android.os.Bundle;

import app.support.Logger;
import app.telemetry.HealthCheckListener;
import n.a.a.analytics.Analytics;

/** Analytics events and warnings of the ad and telemetry code, sent through the app's Analytics. */
public class AnalyticsLogger implements HealthCheckListener {
    private static final String TAG = "AnalyticsLogger";

    public static void logEvent(String name, Bundle data) {
        Analytics.logFirebaseEventWithBundle(name, data);
    }

    /** A warning: logged, and sent as an event of that name. */
    public static void logWarning(String name) {
        Logger.error(TAG, name);
        Analytics.logFirebaseEvent(name);
    }
}
