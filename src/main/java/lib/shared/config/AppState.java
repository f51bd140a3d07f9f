package lib.shared.config;

import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

import app.support.Logger;
import uk.co.teldera.isubway.SubwayApplication;

/**
 * The app's remote-config holder. Its values are the defaults of R.xml.remote_config_defaults
 * (a {@code <defaultsMap>} of {@code <entry><key/><value/></entry>}); there is no remote fetch, so the
 * config is ready as soon as the defaults are read.
 */
public class AppState {
    private static final String TAG = "AppState";

    /** Resource id of the defaults xml, set by SubwayApplication before first use. */
    public static int remoteConfigDefaults;

    private static AppState instance;

    /** The config values; callers reach them under several names. */
    public final Values remoteConfig;
    public final Values config;
    public final Values preferences;
    public final Values prefs;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private AppState() {
        Values values = new Values(readDefaults(remoteConfigDefaults));
        remoteConfig = values;
        config = values;
        preferences = values;
        prefs = values;
    }

    public static synchronized AppState getInstance() {
        if (instance == null) {
            instance = new AppState();
        }
        return instance;
    }

    /** Runs the task on the main thread once the config is loaded (at once when called there). */
    public void ready(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    public void runWhenReady(Runnable task) {
        ready(task);
    }

    public void runAfterFetch(Runnable task) {
        ready(task);
    }

    /** Runs the task off the main thread. */
    public void runAsync(Runnable task) {
        new Thread(task, "AppState-async").start();
    }

    /** Shows the promoted apps: the listener reads apps_promotion_menu once the config is ready. */
    public void requestPromotionalApps(Runnable listener) {
        ready(listener);
    }

    /** The JSON of one promoted app, stored in the config under its reference key. */
    public String getPromoJson(String promoRef) {
        return remoteConfig.getString(promoRef.trim());
    }

    private static Map<String, String> readDefaults(int resId) {
        Map<String, String> map = new HashMap<>();
        if (resId == 0 || SubwayApplication.instance == null) {
            return map;
        }
        try (XmlResourceParser parser = SubwayApplication.instance.getResources().getXml(resId)) {
            String key = null;
            String value = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.TEXT && tag != null) {
                    if ("key".equals(tag)) key = parser.getText().trim();
                    else if ("value".equals(tag)) value = parser.getText();
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        map.put(key, value == null ? "" : value);
                    }
                    tag = null;
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "cannot read the remote config defaults: " + e);
        }
        return map;
    }

    /** Config values, typed like Firebase Remote Config: a missing key gives "", false or 0. */
    public static class Values {
        private final Map<String, String> values;

        Values(Map<String, String> values) {
            this.values = values;
        }

        public String getString(String key) {
            String value = values.get(key);
            return value == null ? "" : value;
        }

        public boolean getBoolean(String key) {
            String value = getString(key).trim().toLowerCase();
            return value.equals("true") || value.equals("1") || value.equals("t")
                    || value.equals("yes") || value.equals("y") || value.equals("on");
        }

        public long getLong(String key) {
            try {
                return Long.parseLong(getString(key).trim());
            } catch (NumberFormatException e) {
                return 0;
            }
        }
    }
}
