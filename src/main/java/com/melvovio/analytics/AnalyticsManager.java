package com.melvovio.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.AnalyticsInterface;

/**
 * Singleton to interact with Analytics
 */
public class AnalyticsManager {

    private static final String TAG = "com.melvovio.analytics.AnalyticsManager";
    /**
     * Created lazily by getInstance; also public, so callers can read or set it directly.
     */
    public static AnalyticsManager instance;
    /**
     * Static, so enableDebug on any instance turns debug logging on for all of them.
     */
    public static boolean debug;
    public boolean analyticsPaused;
    public boolean userOptedIn;
    public boolean firebaseInitialised;

    /**
     * Constructor
     * Sets initialised to false
     */
    public AnalyticsManager() {
        this.analyticsPaused = false;
        // Assumed opted in until initFirebase or isAnalyticsOptedIn reads the stored flag, whose
        // default is also true.
        this.userOptedIn = true;
        this.firebaseInitialised = false;
    }

    /**
     * Get the singleton instance
     *
     * @return instance
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            instance = new AnalyticsManager();
        }
        return instance;
    }

    public void pauseAnalytics() {
        analyticsPaused = true;
    }

    public void resumeAnalytics() {
        analyticsPaused = false;
    }

    public void enableDebug() {
        debug = true;
    }

    /**
     * Log an event
     *
     * @param eventName the name to log with the event
     */
    public void logEvent(String eventName) {
        logEventToFirebase(eventName);
    }

    /**
     * Log an event with a bundle of params
     *
     * @param eventName the name to log
     * @param params    bundle of parameters to log
     */
    public void logEvent(String eventName, Bundle params) {
        logEventToFirebase(eventName, params);
    }

    /**
     * Log an event with an associated string
     *
     * @param eventName    the name to log with the event
     * @param paramName    name of the parameter
     * @param paramContent the associated string
     */
    public void logEvent(String eventName, String paramName, String paramContent) {
        logEventToFirebase(eventName, paramName, paramContent);
    }

    /**
     * Update an existing user property
     *
     * @param propertyName  the name of the property to update
     * @param propertyValue the new value of the property
     */
    public void updateUserProperty(String propertyName, String propertyValue) {
        updateFirebaseUserProperty(propertyName, propertyValue);
    }

    /**
     * Log an event to firebase
     *
     * @param eventName the name to log with the event
     */
    public void logEventToFirebase(String eventName) {

        // Before initFirebase, or while paused or opted out, the event is dropped rather than
        // queued; the debug log below still runs.
        if (firebaseInitialised && canSendAnalytics()) {

            FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics;
            if (firebaseAnalytics != null && eventName != null) {

                // Firebase event name cannot contain spaces and must be 40 characters or less
                String firebaseEventName = eventName.replace(" ", "_");
                // Spaces become underscores first so they survive this pass. For example, "Level
                // Up! 2" becomes "Level_Up_2". A name made only of removed characters, such as
                // "!!!", becomes empty and is still sent.
                firebaseEventName = firebaseEventName.replaceAll("[^a-zA-Z0-9_]", "");

                // Names that share their first 40 characters end up as the same event.
                if(firebaseEventName.length() > 40) {
                    firebaseEventName = firebaseEventName.substring(0, 40);
                }

                // An empty bundle is sent rather than null.
                Bundle params = new Bundle();

                firebaseAnalytics.a.zza(firebaseEventName, params);
            }
        }

        // Logs the name as given, not the sanitised one, and logs whether or not anything was
        // sent.
        if(debug) {
            Log.d(TAG, "Analytics: Event[" + eventName + "]");
        }
    }

    /**
     * Log a screen name
     *
     * @param screenName the name of the screen
     * @param fragment   the fragment to log as being the current screen
     */
    public void logFirebaseScreenName(Fragment fragment, String screenName) {

        if (firebaseInitialised && canSendAnalytics()) {

            FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics;

            if (firebaseAnalytics != null && fragment != null) {

                Bundle bundle = new Bundle();

                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
                // The fully qualified class name is sent, so renaming or moving the fragment class
                // changes the reported screen class.
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, fragment.getClass().getName());

                firebaseAnalytics.a.zza(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }
        }

        if(debug) {
            Log.d(TAG, "Analytics: Screen Name[" + screenName + "] class[" + fragment.getClass().getName() + "]");
        }
    }

    /**
     * Log an event to firebase
     *
     * @param eventName the name to log with the event
     * @param params    bundle of parameters to log
     */
    public void logEventToFirebase(String eventName, Bundle params) {

        if (firebaseInitialised && canSendAnalytics()) {

            FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics;
            if (firebaseAnalytics != null && eventName != null) {

                // Firebase event name cannot contain spaces and must be 40 characters or less
                String firebaseEventName = eventName.replace(" ", "_");
                firebaseEventName = firebaseEventName.replaceAll("[^a-zA-Z0-9_]", "");

                if(firebaseEventName.length() > 40) {
                    firebaseEventName = firebaseEventName.substring(0, 40);
                }

                // Only the event name is sanitised; parameter keys and values in the bundle are
                // passed on unchanged.
                firebaseAnalytics.a.zza(firebaseEventName, params);
            }
        }

        if(debug) {
            Log.d(TAG, "Analytics: Event[" + eventName + "] Param[" + params.toString() + "]");
        }
    }

    /**
     * Log a screen name
     *
     * @param screenName the name of the screen
     * @param activity   the activity to log as being the current screen
     */
    public void logFirebaseScreenName(Activity activity, String screenName) {

        if (firebaseInitialised && canSendAnalytics()) {

            FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics;

            if (firebaseAnalytics != null && activity != null) {

                Bundle bundle = new Bundle();

                bundle.putString(FirebaseAnalytics.Param.SCREEN_NAME, screenName);
                bundle.putString(FirebaseAnalytics.Param.SCREEN_CLASS, activity.getClass().getName());

                firebaseAnalytics.a.zza(FirebaseAnalytics.Event.SCREEN_VIEW, bundle);
            }
        }

        if(debug) {
            Log.d(TAG, "Analytics: Screen Name[" + screenName + "] class[" + activity.getClass().getName() + "]");
        }
    }

    /**
     * Log an event with a string to firebase
     *
     * @param eventName    the name to log with the event
     * @param paramName    name of the Parameter
     * @param paramContent the associated string
     */
    public void logEventToFirebase(String eventName, String paramName, String paramContent) {

        if (firebaseInitialised && canSendAnalytics()) {

            Bundle params = new Bundle();
            params.putString(paramName, paramContent);

            FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics;
            // The bundle is built before this check, but nothing is sent when eventName is null.
            if (firebaseAnalytics != null && eventName != null) {

                // Firebase event name cannot contain spaces and must be 40 characters or less
                String firebaseEventName = eventName.replace(" ", "_");
                firebaseEventName = firebaseEventName.replaceAll("[^a-zA-Z0-9_]", "");

                if(firebaseEventName.length() > 40) {
                    firebaseEventName = firebaseEventName.substring(0, 40);
                }

                firebaseAnalytics.a.zza(firebaseEventName, params);
            }
        }

        if(debug) {
            Log.d(TAG, "Analytics: Event[" + eventName + "] Param[" + paramName + "," + paramContent + "]");
        }
    }

    /**
     * Log an event with a boolean to firebase
     *
     * @param eventName    the name to log with the event
     * @param paramName    name of the Parameter
     * @param paramContent the associated boolean
     */
    public void logEventToFirebase(String eventName, String paramName, boolean paramContent) {

        if (firebaseInitialised && canSendAnalytics()) {

            Bundle params = new Bundle();
            params.putBoolean(paramName, paramContent);

            FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics;
            if (firebaseAnalytics != null && eventName != null) {

                // Firebase event name cannot contain spaces and must be 40 characters or less
                String firebaseEventName = eventName.replace(" ", "_");
                firebaseEventName = firebaseEventName.replaceAll("[^a-zA-Z0-9_]", "");

                if(firebaseEventName.length() > 40) {
                    firebaseEventName = firebaseEventName.substring(0, 40);
                }

                firebaseAnalytics.a.zza(firebaseEventName, params);
            }
        }

        if(debug) {
            Log.d(TAG, "Analytics: Event[" + eventName + "] Param[" + paramName + "," + paramContent + "]");
        }
    }

    /**
     * Update an existing user property in firebase
     *
     * @param propertyName  the name of the property to update
     * @param propertyValue the new value of the property
     */
    public void updateFirebaseUserProperty(String propertyName, String propertyValue) {

        if (firebaseInitialised && canSendAnalytics()) {

            FirebaseAnalytics firebaseAnalytics = (FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics;
            if (firebaseAnalytics != null) {

                // Call Firebase to update the property
                firebaseAnalytics.a.zzb(propertyName, propertyValue);

                // Logged whenever the property is sent, regardless of debug, and under the tag
                // "Analytics" rather than TAG.
                Log.d("Analytics", "firebaseAnalytics.setUserProperty(" + propertyName + "," + propertyValue + ")");
            }
        }

        if(debug) {
            Log.d(TAG, "Analytics: User Property[" + propertyName + "] value[" + propertyValue + "]");
        }
    }

    /**
     * Opt-in is persisted in preferences; pause is held in memory only and resets when a new
     * instance is created.
     */
    public final boolean canSendAnalytics() {
        return userOptedIn && !analyticsPaused;
    }

    /**
     * Must run before any logging call sends data. It may be called again to apply a changed
     * opt-in choice.
     */
    public void initFirebase(Context context) {

        // With a null context the stored preference is not read, and the current in-memory flag is
        // kept.
        if (context != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
            userOptedIn = sharedPrefs.getBoolean("UserOptedIn", true);
        }

        AnalyticsInterface analyticsInterface = AnalyticsInterface.getInstance();
        // Replaces the shared instance on AnalyticsInterface on every call.
        analyticsInterface.firebaseAnalytics = FirebaseAnalytics.getInstance(context);

        // Decided by opt-in and the pause state at this moment; pauseAnalytics and resumeAnalytics
        // do not rerun this step.
        if (canSendAnalytics()) {
            Log.d(TAG, "initFirebase canSendAnalytics? true");
            ((FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics).a.zza(Boolean.TRUE);
        } else {
            Log.d(TAG, "initFirebase canSendAnalytics? false");
            ((FirebaseAnalytics) AnalyticsInterface.getInstance().firebaseAnalytics).a.zza(Boolean.FALSE);
        }

        // Set last, so the logging methods start sending only after the instance and consent flag
        // are in place.
        firebaseInitialised = true;
    }

    /**
     * Refreshes the cached userOptedIn from storage as a side effect; with a null context it
     * returns the cached value.
     */
    public boolean isAnalyticsOptedIn(Context context) {

        if (context != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
            userOptedIn = sharedPrefs.getBoolean("UserOptedIn", true);
        }

        return userOptedIn;
    }

    public void optUserIn(Context context) {

        if (context != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
            // apply writes asynchronously, so the in-memory flag set next is what takes effect
            // immediately.
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("UserOptedIn", true);
            editor.apply();
            userOptedIn = true;
        }

        // Runs even with a null context, in which case neither the stored nor the in-memory flag
        // has changed.
        initFirebase(context);
    }

    public void optUserOut(Context context) {

        if (context != null) {
            SharedPreferences sharedPrefs = context.getSharedPreferences("Analytics", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("UserOptedIn", false);
            editor.apply();
            userOptedIn = false;
        }

        // Rerun so the new choice reaches Firebase; after opting out, canSendAnalytics is false
        // and later events are dropped.
        initFirebase(context);
    }

    public boolean isFirebaseInitialised() {return firebaseInitialised;}

    @Deprecated
    public boolean isInitialised() {
        return isFirebaseInitialised();
    }
}
