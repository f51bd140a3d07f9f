/*
 * Decides on a background task whether this device's Firebase token must be sent to the push
 * service, then sends it through an HttpRequest whose callbacks come back to this class.
 * checkRegistration compares the token hash, the time of the last confirmed send and the stored
 * app version, all kept in the "firebasecounters" preferences, against a backoff read from app
 * state. sendRegistration builds a parameter string and starts the request with a 30 second
 * timeout. Only onResponseReceived updates the stored counters, so after a failed request the same
 * condition still holds at the next check.
 */
package app.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;

import lib.shared.config.AppState;

import app.http.HttpRequest;
import app.support.Logger;
import app.support.MpsUrlBuilder;

import uk.co.teldera.isubway.SubwayApplication;

/**
 * Ensures that this device's push token is registered with the push service.
 */
public class PushRegistrar implements HttpRequest.Listener {
    /** A TAG for the logger. */
    public static final String TAG;
    /**
     * Shared instance, created lazily by getInstance.
     */
    public static PushRegistrar instance;

    static {
        TAG = "n.a.a.b.e.a";
    }

    /**
     * Get, or create an instance of the PushRegistrar.
     *
     * @return A PushRegistrar instance.
     */
    public static PushRegistrar getInstance() {
        if(instance == null) instance = new PushRegistrar();
        return instance;
    }

    /**
     * Do a check which decides whether or not the push service requires an update from this device.
     * If so, call {@link #sendRegistration()}.
     *
     * @see #sendRegistration()
     */
    public void checkRegistration() {
        // The whole check, including token reads and preference access, runs through
        // AppState.runAsync rather than on the calling thread.
        AppState.getInstance().runAsync(new Runnable() {
            @Override
            public void run() {
                String token = getFirebaseToken();
                Logger.debug(TAG, "shouldSendRegister id [" + FirebaseInstanceId.getInstance().getId() + "]");
                Logger.debug(TAG, "shouldSendRegister token [" + token + "]");
                boolean shouldSendRegister = false;
                if (token != null) {
                    SharedPreferences countersPrefs = SubwayApplication.getContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
                    // With nothing stored, last_check is 0, so the elapsed time exceeds any
                    // backoff and a send is requested even if the token hash matched the default.
                    long lastTime = countersPrefs.getLong("last_check", 0);
                    int lastToken = countersPrefs.getInt("hash", 0);
                    String lastVersion = countersPrefs.getString("last_app_version", "");
                    String backoffPref = AppState.getInstance().preferences.getString("firebase_register_backoff_hours");
                    int backoffHours = 4;
                    // Only an all-digit value replaces the default: "12" gives 12 hours, while
                    // "abc" or "-3" keep 4.
                    if (backoffPref != null && backoffPref.length() > 0 && backoffPref.matches("\\d+"))
                        backoffHours = Integer.valueOf(backoffPref);
                    // The multiplier is a long, so the product is computed in long arithmetic; 4
                    // hours gives 14,400,000 ms.
                    long backoffMilliseconds = backoffHours * 3600000L;
                    if (lastToken != token.hashCode()) {
                        Logger.debug(TAG, "shouldSendRegister Token hash has changed");
                        shouldSendRegister = true;
                    } else if (System.currentTimeMillis() - lastTime > backoffMilliseconds) {
                        Logger.debug(TAG, "shouldSendRegister Token hasn't been refreshed in more than " + backoffHours + " hours");
                        shouldSendRegister = true;
                    } else {
                        Logger.debug(TAG, "shouldSendRegister Token unchanged in last " + backoffHours + " hours");
                        // The version is compared only when the token is unchanged and still
                        // inside the backoff window. It is checked against the same literal that
                        // onResponseReceived stores, so a stored value from a different build
                        // triggers a send.
                        if (!lastVersion.equals("2.0.3")) {
                            Logger.debug(TAG, "shouldSendRegister User has changed app version since last token");
                            shouldSendRegister = true;
                        }
                    }
                } else {
                    Logger.error(TAG, "shouldSendRegister Token is null");
                }
                if (shouldSendRegister) {
                    Logger.debug(TAG, "checkRegistration would like to send an update");
                    SharedPreferences countersPrefs = SubwayApplication.getContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
                    boolean notificationTesting = countersPrefs.getString("notification_test_enabled", "f").equalsIgnoreCase("t");
                    // sendRegistration runs on this background task, and its request then starts
                    // its own thread.
                    sendRegistration();
                } else
                    Logger.debug(TAG, "checkRegistration did not send an update");
            }
        });
    }

    /**
     * Get the FirebaseInstanceId token.
     *
     * @return The FirebaseInstanceId token, as a string.
     */
    public String getFirebaseToken() {
        // Firebase may return null before a token has been generated, and checkRegistration treats
        // null as nothing to send.
        return FirebaseInstanceId.getInstance().getToken();
    }

    /**
     * Send this device's registration to the push service.
     */
    public final void sendRegistration() {
        String token = getFirebaseToken();

        SharedPreferences countersPrefs = SubwayApplication.getContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
        boolean notificationTesting = countersPrefs.getString("notification_test_enabled", "f").equalsIgnoreCase("t");

        // Parameters are semicolon-separated key:value pairs. String concatenation writes a null
        // token as the text "null".
        String params = "package:"+SubwayApplication.getContext().getPackageName()+";uid:"+FirebaseInstanceId.getInstance().getId()+";token:"+token+";version:"+"2.0.3"+";test:"+(notificationTesting ? "t" : "f")+";platform:android";
        String url = MpsUrlBuilder.buildUrl("push_register", params);
        Logger.debug(TAG, url);
        // Each send uses a fresh request with this object as listener, so the result comes back
        // through the two callbacks below; the timeout is 30,000 ms.
        HttpRequest req = new HttpRequest(this);
        req.start(url, 30000);
    }

    /**
     * Called when the registration request failed.
     *
     * @param req the failed HttpRequest.
     * @param ex The reason for the failure.
     */
    @Override
    public void onRequestFailed(HttpRequest req, Exception ex) {
        // The counters are left unchanged here, so the condition that triggered this send still
        // holds at the next check.
        Logger.error(TAG, "Firebase Token register with Beaconhub failed");
        ex.printStackTrace();
    }

    /**
     * Called when a response to the registration request is received.
     *
     * @param req The request which was successful.
     * @param response The response message.
     */
    @Override
    public void onResponseReceived(HttpRequest req, String response) {
        Logger.debug(TAG, "responseReceived [" + response + "]");
        // The hash is taken from the token read now, at response time.
        String token = getFirebaseToken();
        if (token != null) {
            SharedPreferences countersPrefs = SubwayApplication.getContext().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = countersPrefs.edit();
            // These three values are exactly what checkRegistration compares at its next run.
            editor.putLong("last_check", System.currentTimeMillis());
            editor.putString("last_app_version", "2.0.3");
            editor.putInt("hash", token.hashCode());
            editor.apply();
        } else {
            // Without a token nothing is stored, so the next check will not find a saved send
            // time.
            Logger.debug(TAG, "Token null for responseReceived");
        }
    }
}
