/*
 * Wraps android.util.Log so that every level is dropped while silent is true, which is its
 * default; clear silent to let debug, info, warn and error reach Logcat.
 */
package ads.mopub;

import android.util.Log;

public class AdLog {

    public static boolean silent = true;

    public static void debug(String tag, String catalogueItem) {
        if (!silent) {
            Log.d(tag, catalogueItem);
        }
    }

    public static void info(String tag, String catalogueItem) {
        if (!silent) {
            Log.i(tag, catalogueItem);
        }
    }

    public static void warn(String tag, String catalogueItem) {
        if (!silent) {
            Log.w(tag, catalogueItem);
        }
    }

    public static void error(String tag, String catalogueItem) {
        if (!silent) {
            Log.e(tag, catalogueItem);
        }
    }
}
