/*
 * Static helpers that read and update counters and flags kept in the private "IxteVoPreferences"
 * store. isNotPaused compares the app use count from RatingPromptManager with a stored pause
 * counter. The increment and mark methods record line status visits, notification setups and
 * station info views. shouldShowLineStatusNudge works on a caller-supplied preferences object and
 * on the remote app state preferences instead.
 */
package app.ixtevo;

import android.content.Context;
import android.content.SharedPreferences;

import lib.shared.config.AppState;

import app.support.Logger;
import app.support.RatingPromptManager;

public class IxteVoHelper {
    public static boolean paused = false;

    public static boolean isNotPaused(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
        // A missing pause counter defaults to 0, so any non-negative use count passes; with a
        // stored counter of 8, a use count of 5 gives false and 8 gives true.
        boolean result = RatingPromptManager.getAppUseCount(context) >= prefs.getLong("IxteVoPauseCounter", 0);
        String debugString = "ixteVoIsNotPaused uses[" + RatingPromptManager.getAppUseCount(context) + "] [" + result + "]";
        Logger.debug("IxteVoHelper", debugString);
        return result;
    }

    public static void incrementLineStatusVisits(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
        // A missing key starts at 0, so the first call stores 1.
        int value = prefs.getInt("UserVisitedLineStatus", 0);
        value++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("UserVisitedLineStatus", value);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    public static void incrementNotificationCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
        int value = prefs.getInt("UserSetNotifications", 0);
        value++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("UserSetNotifications", value);
        editor.apply();
    }

    public static void markStationInfoViewed(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("IxteVoPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("HasUserViewedStationInfo", true);
        editor.apply();
    }

    // Reads the nudge settings, but currently never asks for the nudge to be shown.
    public static boolean shouldShowLineStatusNudge(final SharedPreferences prefs) {
        boolean hasUserSetLineStatusNotifications = prefs.getBoolean("HasUserSetLineStatusNotifications", false);
        String lastAddedFragment = prefs.getString("LastAddedFragment", "");
        String lastVisitedLine = prefs.getString("LastLineVisited", "");
        // The visit count is stored under the line's own name, not under a fixed key.
        int visitCount = prefs.getInt(lastVisitedLine, 0);

        // Only a departure results screen as the last added fragment, with line status
        // notifications not yet set, gets past these checks.
        if (!lastAddedFragment.equals("DepartureResultsFragment")) return false;
        if (hasUserSetLineStatusNotifications) return false;

        AppState state = AppState.getInstance();
        // The display pattern comes from the shared app state preferences, and a null or empty
        // value ends the check with false.
        String homeLineDisplayPattern = state.preferences.getString("user_nudges_line_status_location_based_display_pattern");

        if (homeLineDisplayPattern == null) return false;
        if (homeLineDisplayPattern.length() <= 0) return false;

        String[] lines = homeLineDisplayPattern.split(",");
        return false;
    }
}
