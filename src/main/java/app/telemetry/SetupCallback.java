package app.telemetry;

import android.content.Context;

import app.support.Logger;

/** Told the advertising id once fetched: starts the session with it and sends the health check. */
public class SetupCallback implements AdIdFetcher.AdIdCallback {
    public final HealthCheckReporter reporter;
    public final Context context;

    public SetupCallback(HealthCheckReporter reporter, Context context) {
        this.reporter = reporter;
        this.context = context;
    }

    public void onFetchAdIdComplete(String adId) {
        Logger.debug(AdIdFetcher.TAG, "onFetchAdIdComplete [" + adId + "]");
        if (adId != null && adId.length() > 0) {
            SessionInitializer.sessionId = adId;
        }
        SessionInitializer.init(context);
        if (reporter.appName != null) {
            reporter.sendHealthCheck();
        }
    }
}
