/*
 * Reads the subscription_screen_format string from the app's remote config as a JSON object with
 * optional left, center and right tier entries. getRemoteItem wraps one tier in a RemoteItem.
 * isValidConfiguration accepts the format only when some tier carries an android_id. Each call
 * re-reads and re-parses the remote string.
 */
package app.subscription;

import app.support.Logger;

import lib.shared.config.AppState;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteConfig {
    public static final String TAG = "g0";

    /**
     * Returns null when the format is null or empty, is not a JSON object, or has no object under
     * key; parse errors are printed.
     */
    public static RemoteItem getRemoteItem(String key) {
        String remote = getRemoteFormat();
        if (remote != null && remote.length() > 0) {
            RemoteItem item = new RemoteItem();
            try {
                item.json = new JSONObject(remote).getJSONObject(key);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
            return item;
        }
        return null;
    }

    /**
     * True only if left, center or right parses to an object holding android_id. A tier that is
     * present but not an object gives null from getRemoteItem and is skipped.
     */
    public static boolean isValidConfiguration() {
        String remote = getRemoteFormat();
        if (remote != null && remote.length() > 0) {
            try {
                JSONObject object = new JSONObject(remote);
                if (object.has("left") || object.has("center") || object.has("right")) {
                    Logger.debug(TAG, "isValidConfiguration remotes are valid");
                    RemoteItem leftItem = RemoteConfig.getRemoteItem("left");
                    RemoteItem centerItem = RemoteConfig.getRemoteItem("center");
                    RemoteItem rightItem = RemoteConfig.getRemoteItem("right");

                    // any tier with an android id makes the configuration usable
                    if (leftItem != null && leftItem.hasAndroidId()) {
                        return true;
                    } else if (centerItem != null && centerItem.hasAndroidId()) {
                        return true;
                    } else if (rightItem != null && rightItem.hasAndroidId()) {
                        return true;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "isValidConfiguration failed");
        return false;
    }

    public static String getRemoteFormat() {
        return AppState.getInstance().remoteConfig.getString("subscription_screen_format");
    }

    /**
     * Thin view over one tier's JSON, and json must be set before any getter runs. Missing keys
     * give an empty string or false.
     */
    public static class RemoteItem {
        public JSONObject json;

        public String getAndroidId() {
            return json.optString("android_id");
        }

        public String getAnalyticProductId() {
            return json.optString("analytic_product_id");
        }

        public boolean isSelected() {
            return json.optBoolean("selected", false);
        }

        public boolean isShowPopular() {
            return json.optBoolean("show_popular", false);
        }

        public boolean isShowMonthlyBreakdown() {
            return json.optBoolean("show_monthly_breakdown", false);
        }

        /**
         * Checks presence only, so an empty android_id still counts.
         */
        public boolean hasAndroidId() {
            return json.has("android_id");
        }
    }

    public interface ConfigCallback {
    }
}
