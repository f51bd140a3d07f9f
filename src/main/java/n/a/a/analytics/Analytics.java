/*
 * Static gateway for analytics: each logging method first checks isEnabled, then forwards to
 * Flurry or Firebase. isEnabled combines the build flag, the stored user opt-in and a check on a
 * fixed version name. init loads the opt-in from the "Analytics" preferences and starts Flurry and
 * Firebase only when enabled; unless the build flag is off, it then updates Crashlytics
 * collection. Firebase calls are dropped until initFirebase sets firebaseAnalytics.
 */
package n.a.a.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.favourites.ConfigManager;
import app.support.Logger;

import com.flurry.android.FlurryAgent;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import app.support.PlaceHelper;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.tokyometro.R;

/**
 * Handles logging of analytics events to Flurry and Firebase.
 */

public final class Analytics {
    private static final String AnalyticsShared = "Analytics";
    private static final String AnalyticsEnabledKey = "AnalyticsEnabled";

    /**
     * Both flags must be true for isEnabled. enabledByUser is overwritten by
     * loadAnalyticsPreference; isBuildEnabled is only read in this class.
     */
    public static boolean isBuildEnabled = true;
    public static boolean enabledByUser = true;

    /**
     * Stays empty until init gets past the build flag check.
     */
    public static String flurryKey = "";

    /**
     * Null until initFirebase runs; while it is null, Firebase events are silently dropped.
     */
    public static FirebaseAnalytics firebaseAnalytics;

    /**
     * The version name is a fixed literal, so the dev and ca- check gives the same answer on every
     * call. The literal here contains neither, so the result reduces to enabledByUser &&
     * isBuildEnabled.
     */
    public static boolean isEnabled() {
        try {
            String versionName = "2.0.3";
            if (versionName.toLowerCase(Locale.ROOT).contains("dev") || versionName.toLowerCase(Locale.ROOT).contains("ca-")) {
                Logger.error("Analytics", "Analytics disabled for Dev or CA release build (version name is " + versionName + ")");
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabledByUser && isBuildEnabled;
    }

    public static void endTimedEvent(String event) {
        if (isEnabled()) {
            FlurryAgent.endTimedEvent(event);
        }
    }

    /**
     * Sets up Flurry and Firebase analytics when analytics are enabled.
     *
     * @param application The application the Analytics SDK should report on.
     */
    public static void init(Context application) {
        if (!isBuildEnabled) {
            return;
        }

        // Throws before any SDK starts if the ConfigManager singleton is null.
        Objects.requireNonNull(ConfigManager.getInstance());
        flurryKey = SubwayApplication.instance.getApplicationContext().getString(R.string.flurry_key);

        // The opt-in must be loaded before isEnabled is checked; otherwise a stale enabledByUser
        // would decide whether the SDKs start.
        loadAnalyticsPreference(application);
        if (isEnabled()) {
            new FlurryAgent.Builder()
                    .withLogEnabled(false)
                    .withCaptureUncaughtExceptions(false)
                    .build(application, flurryKey);

            if (!PlaceHelper.isLocationEnabled(application, true)) {
                FlurryAgent.setReportLocation(false);
            }

            Analytics.initFirebase(application);
        }
        updateCrashlytics();
    }

    public static void updateCrashlytics() {
        if (!isEnabled()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        } else {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }
    }

    /**
     * Sends to Flurry only, not Firebase.
     */
    public static void logEvent(String event) {
        logFlurryEvent(event);
    }

    public static void logFlurryEvent(String event) {
        if (isEnabled()) {
            FlurryAgent.logEvent(event);
        }
    }

    public static void logFlurryEventWithParams(String event, Map<String, String> parameters) {
        if (isEnabled()) {
            FlurryAgent.logEvent(event, parameters);
        }
    }

    public static void logFlurryEventWithParamsTimed(String event, Map<String, String> parameters, boolean timed) {
        if (isEnabled()) {
            FlurryAgent.logEvent(event, parameters, timed);
        }
    }

    public static void logFlurryTimedEvent(String event, boolean timed) {
        if (isEnabled()) {
            FlurryAgent.logEvent(event, timed);
        }
    }

    public static void logFirebaseEvent(String eventName) {
        if (!isEnabled()) {
            return;
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, new Bundle());
        }
    }

    public static void logFirebaseEventWithBundle(String eventName, Bundle parameter) {
        if (!isEnabled()) {
            return;
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, parameter);
        }
    }

    public static void logFirebaseEventWithParam(String eventName, String key, String value) {
        if (!isEnabled() || firebaseAnalytics == null) {
            return;
        }
        Bundle parameter = new Bundle();
        parameter.putString(key, value);
        firebaseAnalytics.logEvent(eventName, parameter);
    }

    /**
     * Passes through logFirebaseEventWithBundle, which repeats the enabled check and also needs
     * firebaseAnalytics set.
     */
    public static void logJourneyResultSelect(String searchTime, int selected, String ticketType) {
        if (!isEnabled()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("result_time", searchTime);
        bundle.putInt("select", selected);
        bundle.putString("selected_result", ticketType);
        logFirebaseEventWithBundle("JourneyPlan_Result_Select", bundle);
    }

    /**
     * Sets the current screen in Firebase analytics.
     *
     * @param sender   sender fragment
     * @param category screen name
     */
    public static void logScreenView(Fragment sender, String category) {
        if (!isEnabled() || firebaseAnalytics == null) {
            return;
        }

        // A fragment that is not attached to an activity logs no screen view.
        if (firebaseAnalytics != null && sender.getActivity() != null) {
            firebaseAnalytics.setCurrentScreen(sender.getActivity(), category, category);
        }
    }

    /**
     * Same as logFirebaseEventWithBundle, but also writes a debug log line when the event is sent.
     */
    public static void logFirebaseEventIfEnabled(String eventName, Bundle eventPropertiesIfAny) {
        if (!isEnabled()) {
            return;
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent(eventName, eventPropertiesIfAny);
            Logger.debug("Analytics", "firebaseAnalytics.logEvent(" + eventName + ")");
        }
    }

    /**
     * Defaults to true when the key was never written, so analytics start opted in; the value is
     * also stored in enabledByUser.
     */
    public static boolean loadAnalyticsPreference(Context application) {
        SharedPreferences sharedPreferences = application.getSharedPreferences(AnalyticsShared, Context.MODE_PRIVATE);
        return enabledByUser = sharedPreferences.getBoolean(AnalyticsEnabledKey, true);
    }

    /**
     * apply() writes to disk asynchronously but updates the in-memory preferences at once, so the
     * reload below already sees optIn.
     */
    public static void setOptIn(Context appContext, boolean optIn) {
        SharedPreferences.Editor editPreferences = appContext.getSharedPreferences(AnalyticsShared, Context.MODE_PRIVATE).edit();
        editPreferences.putBoolean(AnalyticsEnabledKey, optIn);
        editPreferences.apply();
        loadAnalyticsPreference(appContext);
        updateCrashlytics();
        // Firebase collection follows optIn directly and ignores the build flag that isEnabled
        // also checks.
        FirebaseAnalytics.getInstance(appContext).setAnalyticsCollectionEnabled(optIn);
    }

    /**
     * Opting in first makes init's preference reload see enabledByUser as true.
     */
    public static void enableAnalytics(Context appContext) {
        setOptIn(appContext, true);
        init(appContext);
    }

    public static void initFirebase(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public static void logUserProperty(String eventName, String eventValue) {
        if (!isEnabled()) {
            return;
        }
        if (firebaseAnalytics != null) {
            firebaseAnalytics.setUserProperty(eventName, eventValue);
            Logger.debug("Analytics", "firebaseAnalytics.setUserProperty(" + eventName + "," + eventValue + ")");
        }
    }

    /**
     * Granted permission is reported as in_use on Android 10 and later, and as always before that.
     * When the rationale check returns false, which Android also does before the first request,
     * the state is reported as denied_always.
     */
    public static void logLocationPermission(Activity act) {
        String in_use = null;
        if (PlaceHelper.hasLocationPermission()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                in_use = "in_use";
            } else in_use = "always";
        } else {
            if (!act.shouldShowRequestPermissionRationale("android.permission.ACCESS_FINE_LOCATION")) {
                in_use = "denied_always";
            } else in_use = "denied";
        }
        logUserProperty("Location_Permission", in_use);
    }

}
