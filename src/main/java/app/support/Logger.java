/*
 * Thin gate over android.util.Log: each method forwards its tag and message at the matching level
 * only while the global enabled flag is true.
 */
package app.support;

import android.util.Log;

public class Logger {

    /**
     * Off by default, so all logging is silent until a caller switches it on.
     */
    public static boolean enabled = false;

    public static void debug(String tag, String message) {
        if(enabled) {
            Log.d(tag, message);
        }
    }

    public static void error(String tag, String message) {
        if(enabled) {
            Log.e(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if(enabled) {
            Log.i(tag, message);
        }
    }

    public static void verbose(String tag, String message) {
        if(enabled) {
            Log.v(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        if(enabled) {
            Log.w(tag, message);
        }
    }
}
