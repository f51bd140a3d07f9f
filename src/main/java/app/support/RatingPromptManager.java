/*
 * Decides when to open the rating screen, using counters and flags kept in the
 * "AppRatingPreferences" preferences. maybeShowRatingPrompt runs a staged flow: an initial prompt
 * from HomeActivity after enough sessions, then a second prompt from the subscription screen or
 * the route planner, then a final one from the subscription screen or favourites that marks the
 * whole flow seen. Each prompt updates the stored counters through the small helpers and ends in
 * showRatingActivity. All stages stop once three prompts have been counted.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;

import n.a.a.analytics.Analytics;
import app.ixtevo.IxteVoHelper;
import app.favourites.FavouriteManager;
import app.subscription.SubscriptionFragment;

import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.ui.RateAppActivity;

public class RatingPromptManager {

    /**
     * When true, maybeShowRatingPrompt returns at once; this class only reads it.
     */
    public static boolean ratingShown = false;

    public static long getAppUseCount(Context context)
    {
        return context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).getLong("NumberAppUses", 0);
    }

    public static void resetIntermediateSessions(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Resets the count of sessions between prompts, so the next stage waits again until the
        // count reaches 2.
        editor.putInt("numberIntermediateSessions", 0);
        editor.apply();
    }

    public static void incrementOverallRatingShows(Context context)
    {
        SharedPreferences sharedPreferences = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        int numberOverallRatingShows = sharedPreferences.getInt("numberOverallRatingShows", 0);

        // Saturates at 3: a stored 2 becomes 3 and a stored 3 stays 3, matching the cutoff in
        // maybeShowRatingPrompt.
        if (numberOverallRatingShows < 3)
        {
            numberOverallRatingShows++;
        }
        editor.putInt("numberOverallRatingShows", numberOverallRatingShows);
        editor.apply();
    }

    public static void markStepTwoSeen(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("stepTwoHasBeenSeen", true);
        editor.apply();
    }

    public static void showRatingActivity(Context context, String displayedFrom)
    {
        Analytics.logFlurryEvent("MXRatingPromptShown");

        SharedPreferences preferences = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Written before the launch attempt, so the initial stage counts as seen even if starting
        // the activity throws.
        editor.putBoolean("hasSeenInitialRating", true);
        editor.apply();

        try
        {
            // These flags are set before startActivity and stay set even if the launch fails.
            IxteVoHelper.paused = true;
            RatingFlags.enabled = true;
            AdvertManager.onDeepLinkOpened();
            Intent intent = new Intent();
            intent.setClass(context, RateAppActivity.class);
            // Needed because the context may not be an activity, and starting an activity from a
            // non-activity context requires a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("eventLocation", displayedFrom);
            context.startActivity(intent);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public static void maybeShowRatingPrompt(final Context context, String where)
    {
        if(ratingShown || !IxteVoHelper.isNotPaused(context)) return;
        SharedPreferences preferences = context
                .getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);

        int ratingPromptCount = preferences.getInt("ratingPromptSessionCount", 0);
        int intermediateSessionCount = preferences.getInt("numberIntermediateSessions", 0);
        int overallRatingShows = preferences.getInt("numberOverallRatingShows", 0);

        long lastShownDateTimestamp = preferences.getLong("dateActionedPlusOneYear", System.currentTimeMillis());
        long actualShownDateTimestamp = preferences.getLong("ratingPromptSessionDate", 0);

        boolean hasActionedRating = preferences.getBoolean("hasActionedRating", false);
        boolean hasSeenFullRatingFlow = preferences.getBoolean("hasSeenFullRatingFlow", false);
        boolean hasSeenInitialRating = preferences.getBoolean("hasSeenInitialRating", false);
        boolean stepTwoHasBeenSeen = preferences.getBoolean("stepTwoHasBeenSeen", false);
        boolean hasDismissedIAPRating = preferences.getBoolean("hasDismissedIAPRating", false);

        // This is ratingPromptSessionDate plus one hour. With the default of 0 it falls one hour
        // after the epoch, so the hour condition always holds until a date is stored.
        Date lastShownDate = new Date(actualShownDateTimestamp);
        Calendar c = Calendar.getInstance();
        c.setTime(lastShownDate);
        c.add(Calendar.HOUR, 1);
        Date lastShownDatePlusOneHour = c.getTime();

        // After three counted prompts, or once the flow is complete, nothing more is shown.
        // Example: a HomeActivity prompt (1), a subscription prompt (2) and a route planner prompt
        // (3) end the flow before the favourites stage.
        if(hasSeenFullRatingFlow == true || overallRatingShows >= 3)
        {
            // user has seen full flow, we can stop here.
            return;
        }

        // While hasActionedRating is set and the current time has not passed the stored date, no
        // prompt is shown. Once the date has passed, the flag is cleared in preferences, though
        // this call still uses the value read above.
        if(hasActionedRating && System.currentTimeMillis() <= lastShownDateTimestamp) return;

        if(System.currentTimeMillis() > lastShownDateTimestamp)
        {
            SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
            editor.putBoolean("hasActionedRating", false);
            editor.apply();
        }

        Date now = new Date();
        // The initial stage needs at least 5 prompt sessions, the hour after the stored session
        // date to have passed, and a call from HomeActivity (case-insensitive); any other caller
        // gets nothing in this call.
        if(!hasSeenInitialRating && ratingPromptCount >= 5 && now.getTime() >= lastShownDatePlusOneHour.getTime())
        {
            // At least 5 sessions, initial prompt not seen yet, and at least an hour after the prompt session date.
            if (where.equalsIgnoreCase("HomeActivity")) {
                resetIntermediateSessions(context);
                incrementOverallRatingShows(context);

                showRatingActivity(context, "HomeActivity");
                Analytics.logFlurryEvent("MXRatingActionFlowShortTerm");
            }
        }
        else if(hasSeenInitialRating && intermediateSessionCount >= 2)
        {
            // Initial prompt has been seen and at least 2 further sessions have passed
            if(!stepTwoHasBeenSeen)
            {
                // The subscription screen can show the second prompt while it has not been
                // dismissed there. This path does not mark step two seen, so the route planner can
                // still show it later.
                if ( !hasDismissedIAPRating )
                {
                    if (where.equalsIgnoreCase(SubscriptionFragment.TAG)) {
                        Analytics.logFlurryEvent("MXRatingActionFlowInAppPurchase");
                        resetIntermediateSessions(context);
                        incrementOverallRatingShows(context);

                        showRatingActivity(context, SubscriptionFragment.TAG);
                    }
                }

                // The condition is true whenever where is "RoutePlannerSelectFragment", whatever
                // hasDismissedIAPRating holds. Showing here marks step two seen and clears the
                // dismissal flag.
                if ((hasDismissedIAPRating && where.equalsIgnoreCase("RoutePlannerSelectFragment")) || where.equalsIgnoreCase("RoutePlannerSelectFragment")) // if we didn't show it from the IAP page, try again in Route Planner
                {
                    Analytics.logFlurryEvent("MXRatingActionFlowRoutePlan");
                    resetIntermediateSessions(context);
                    markStepTwoSeen(context);
                    incrementOverallRatingShows(context);

                    SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("hasDismissedIAPRating", false);
                    editor.apply();

                    showRatingActivity(context, "RoutePlannerSelectFragment");
                }
            }
            else
            {
                // This is the final stage, reached after step two; the subscription screen path
                // works as in step two.
                if ( !hasDismissedIAPRating )
                {
                    if (where.equalsIgnoreCase(SubscriptionFragment.TAG)) {
                        Analytics.logFlurryEvent("MXRatingActionFlowInAppPurchase");
                        resetIntermediateSessions(context);
                        incrementOverallRatingShows(context);

                        showRatingActivity(context, SubscriptionFragment.TAG);
                    }
                }

                // Shown from FavouritesFragment only when at least one favourite exists. Unlike
                // the other paths, it does not reset the intermediate session count.
                if (FavouriteManager.loadFavourites().size() != 0 && ((hasDismissedIAPRating && where.equalsIgnoreCase("FavouritesFragment")) || where.equalsIgnoreCase("FavouritesFragment"))) // if we didn't show it from the IAP page, try again in Favourites
                {
                    Analytics.logFlurryEvent("MXRatingActionFlowFavourite");
                    markStepTwoSeen(context);
                    incrementOverallRatingShows(context);

                    SharedPreferences.Editor editor = context.getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE).edit();
                    editor.putBoolean("hasDismissedIAPRating", false);
                    editor.apply();

                    showRatingActivity(context, "FavouritesFragment");

                    // Set after the launch, so any later call returns at the full-flow check.
                    SharedPreferences.Editor fullFlowEditor = preferences.edit();
                    fullFlowEditor.putBoolean("hasSeenFullRatingFlow", true);
                    fullFlowEditor.apply();
                }
            }

        }
    }
}
