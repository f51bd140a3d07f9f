/*
 * Tracks app foreground and background changes to decide when a new health-check session begins.
 * setContext must run first: it hands a weak context to the shared HealthCheckReporter and creates
 * the session token, and setupComplete must also be true before onForeground acts. onBackground
 * stamps the session end time in the "healthcheck" preferences. onForeground compares that stamp
 * with the current time and the last start stamp; when a new session is due, it records the start
 * and then either fetches the advertising id on a background executor or sends a health check
 * directly.
 */
package app.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;

import app.telemetry.AdIdFetcher;
import app.telemetry.HealthCheckReporter;
import app.telemetry.LifecycleObserver;
import app.telemetry.SessionInitializer;
import app.telemetry.SetupCallback;

public class AppLifecycleTracker implements LifecycleObserver {

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static AppLifecycleTracker getInstance() {
        if (instance == null) {
            instance = new AppLifecycleTracker();
        }
        return instance;
    }

    public static AppLifecycleTracker instance;

    public String sessionToken;

    /**
     * Only read in this class; onForeground returns early until a caller sets it to true.
     */
    public boolean setupComplete = false;

    public static final String TAG = "n.a.a.b.m.i";

    // told the results of the health checks
    public static app.telemetry.HealthCheckListener healthCheckListener = new app.analytics.AnalyticsLogger();

    /**
     * The context is held weakly, so both lifecycle callbacks re-check it and skip their work once
     * it has been collected. Calling this again replaces the token.
     */
    public void setContext(Context context) {
        HealthCheckReporter.getInstance().contextRef = new WeakReference<>(context);
        // this process's tracking session: set up once the tracker has its context
        sessionToken = java.util.UUID.randomUUID().toString();
    }

    public void setAppName(String appName) {
        HealthCheckReporter.getInstance().appName = appName;
    }

    @Override
    public void onBackground() {
        Logger.debug(TAG, "onAppInBackground");
        HealthCheckReporter healthReporter = HealthCheckReporter.getInstance();
        WeakReference<Context> contextRef = healthReporter.contextRef;
        if(contextRef != null) {
            Context context = contextRef.get();
            if (context != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // onForeground measures its timeout from this end stamp; apply writes it
                // asynchronously.
                editor.putLong("lastsessionend", System.currentTimeMillis());
                editor.apply();
            }
        }
    }

    @Override
    public void onForeground() {
        Logger.debug(TAG, "onAppInForeground");
        if (sessionToken == null || !setupComplete) {
            Logger.debug(TAG, "onAppInForeground setup not complete");
            return;
        }
        HealthCheckReporter healthReporter = HealthCheckReporter.getInstance();
        WeakReference<Context> contextRef = healthReporter.contextRef;
        if(contextRef != null) {
            Context context = contextRef.get();
            if (context != null) {
                SharedPreferences sharedPreferences = context.getSharedPreferences("healthcheck", Context.MODE_PRIVATE);
                long endTime = sharedPreferences.getLong("lastsessionend", 0);
                // maxRetries is treated as seconds here. Example: an end at 10,000 ms and
                // maxRetries 30 give an expiry of 40,000 ms, so a return at 50,000 ms counts as
                // expired and one at 35,000 ms does not.
                long expiryTime = endTime + (healthReporter.maxRetries * 1000);
                boolean timeoutExpired = expiryTime < System.currentTimeMillis();
                // True when the last end stamp is not earlier than the last start stamp, meaning
                // onBackground ran after the previous session started.
                boolean endAfterStart = endTime - sharedPreferences.getLong("lastsessionstart", 0) >= 0;
                // With no end stamp yet, the start comparison is ignored. The expiry is then only
                // maxRetries seconds after the epoch, which has already passed, so a session
                // starts.
                if (endTime == 0) endAfterStart = true;
                if(timeoutExpired && endAfterStart) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("healthcheck", Context.MODE_PRIVATE).edit();
                    editor.putLong("lastsessionstart", System.currentTimeMillis());
                    editor.apply();
                    // With no session id yet, an ad id is fetched on the shared thread pool and
                    // SetupCallback carries the reporter and context onward. Otherwise a health
                    // check is sent, but only if an app name has been set.
                    String sessionId = SessionInitializer.sessionId;
                    if(sessionId == null) {
                        if(sessionId == null) {
                            SetupCallback setupCallback = new SetupCallback(healthReporter, context);
                            String adIdTag = AdIdFetcher.TAG;
                            AdIdFetcher.FetchAdIdTask fetchAdIdTask = new AdIdFetcher.FetchAdIdTask(context, setupCallback);
                            fetchAdIdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        } else {
                            SessionInitializer.init(context);
                            if(healthReporter.appName != null) {
                                healthReporter.sendHealthCheck();
                            }
                        }
                    } else if(healthReporter.appName != null) {
                        healthReporter.sendHealthCheck();
                    }

                }
            }
        }

    }
}
