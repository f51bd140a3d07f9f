/*
 * Sets up the main app process and tracks whether the app is in the foreground or background. The
 * static inBackground flag and activityState string are shared by the activity lifecycle
 * callbacks, the screen-off receiver and onTrimMemory, and every transition is reported to
 * AppLifecycleTracker. onCreate finds this process's name first, and only a process whose name
 * lacks "remote" runs the full setup. That setup covers singletons, the notification channel,
 * preference counters and background loading of route data. A one-time rewrite of stored
 * favourites follows in every case, then super.onCreate, the scheduler and the launch listener.
 */
package uk.co.teldera.isubway;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import n.a.a.analytics.Analytics;
import app.favourites.AdsReadyTask;
import app.favourites.ConfigManager;
import app.favourites.FavouriteManager;
import app.favourites.InstanceHolder;
import app.data.loader.RouteFinder;
import app.data.loader.MapCache;
import app.model.favourites.JourneyStations;
import app.support.AppLifecycleTracker;
import app.support.AppUtils;
import app.mobile.core.subway.support.LaunchListener;
import app.support.Logger;
import app.mobile.core.subway.support.Scheduler;
import app.support.SetupFlags;

import lib.shared.config.AppState;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/**
 * Registers itself as its own ActivityLifecycleCallbacks in onCreate, so the lifecycle methods
 * below run for every activity in the app process.
 */
public class SubwayApplication
    extends Application
    implements Application.ActivityLifecycleCallbacks
{
    /**
     * Set only in onCreate, and only in a process whose name lacks "remote"; getContext
     * dereferences it, so calling it before that point, or in such a process, fails.
     */
    public static SubwayApplication instance;
    public Handler handler;
    /**
     * Set true by a screen-off broadcast or by a memory trim after a Stop, and cleared by create,
     * resume and destroy; onActivityResumed reads it to detect a return to the foreground.
     */
    public static boolean inBackground = false;
    /**
     * Records the name of the most recent lifecycle callback; onTrimMemory acts only when it
     * equals "Stop".
     */
    public static String activityState = "";
    /**
     * Registered for ACTION_SCREEN_OFF in onCreate and unregistered when HomeActivity is
     * destroyed.
     */
    public ScreenOffReceiver screenOffReceiver;

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static Context getAppContext() {
        return getContext();
    }

    @Override
    public void onActivityCreated(
        final Activity activity,
        final Bundle savedInstanceState) {
        inBackground = false;
        activityState = "Create";
    }

    @Override
    public void onActivityDestroyed(final Activity activity)
    {
        inBackground = false;
        activityState = "Destroy";

        // Destroying HomeActivity counts as leaving the app: the receiver and these callbacks are
        // removed, so inBackground and activityState get no further lifecycle updates, and
        // background is reported.
        if (activity instanceof HomeActivity) {
            if (screenOffReceiver != null) {
                unregisterReceiver(screenOffReceiver);
            }
            unregisterActivityLifecycleCallbacks(this);
            AppLifecycleTracker.getInstance().onBackground();
        }
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        activityState = "Pause";
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // Foreground is reported only on a transition: after a screen-off sets the flag, the next
        // resume logs and fires onForeground once, then the flag is cleared so later resumes fire
        // nothing.
        if (inBackground) {
            Logger.debug("SubwayApplication", "app in foreground");
            AppLifecycleTracker.getInstance().onForeground();
        }
        inBackground = false;
        activityState = "Resume";
    }
    @Override
    public void onActivitySaveInstanceState(
        final Activity activity,
        final Bundle outState)
    {
        // Do nothing.
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        activityState = "Start";
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        activityState = "Stop";
    }

    @Override
    public void onCreate() {
        // If no running process matches this pid, or the list is null, processName keeps its
        // initial value and the app-process branch below still runs.
        String processName = "";
        int myPid = android.os.Process.myPid();
        ActivityManager manager = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);

        if (manager != null && manager.getRunningAppProcesses() != null) {
            // Every process checked before this one is logged; the loop stops at the entry whose
            // pid matches this process.
            for (ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses()) {
                if (processInfo.pid == myPid) {
                    processName = processInfo.processName;
                    Logger.debug(
                        "SubwayApplication",
                        "process** = " + processInfo.processName);
                    break;
                }
                Logger.debug(
                    "SubwayApplication",
                    "process = " + processInfo.processName);
            }
            Logger.debug("SubwayApplication", "current process = " + processName);
        } else {
            // running processes is null
            Logger.error("SubwayApplication", "running processes is null");
            Analytics.logFlurryEvent("null running processes");
        }

        // A process whose name contains "remote" skips everything in this branch and only runs the
        // favourites rewrite and the calls that follow it.
        if (!processName.contains("remote")) {
            // init stuff just for the App Process
            SubwayApplication.instance = this;
            this.handler = new Handler();
            AppState.remoteConfigDefaults = R.xml.remote_config_defaults;
            AppLifecycleTracker.getInstance().setContext(this);
            AppLifecycleTracker.getInstance().setAppName(getString(R.string.healthcheck_id));

            InstanceHolder instanceHolder = InstanceHolder.getInstance();
            instanceHolder.logVersion(getApplicationContext());
            ConfigManager.getInstance();

            // Registered after instance and handler are set, so callbacks never see them unset.
            registerActivityLifecycleCallbacks(this);

            screenOffReceiver = new ScreenOffReceiver();
            IntentFilter screenOffFilter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
            registerReceiver(screenOffReceiver, screenOffFilter);


            // Create the NotificationChannel, but only on API 26+
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    NotificationChannel channel = new NotificationChannel(
                        "main_notification_channel",
                        getString(R.string.main_notification_channel),
                        importance);
                    channel.setDescription(getString(R.string.main_notification_channel));
                    channel.enableLights(true);
                    channel.enableVibration(true);
                    channel.setShowBadge(true);
                    if (notificationManager != null) {
                        notificationManager.createNotificationChannel(channel);
                    }
                }
            }

            // Use counter for rating prompts: read with default 0, incremented and written back on
            // each app-process start, so a stored 4 becomes 5; apply writes asynchronously.
            SharedPreferences ratingSharedPreferences = getSharedPreferences("AppRatingPreferences", Context.MODE_PRIVATE);
            Long numberOfAppUses = ratingSharedPreferences.getLong("NumberAppUses", 0);
            int updatedAppUses = numberOfAppUses.intValue() + 1;
            SharedPreferences.Editor ratingEditor = ratingSharedPreferences.edit();
            ratingEditor.putLong("NumberAppUses", updatedAppUses);
            ratingEditor.apply();

            // Builds one RouteFinder per configured map, for indices 0 through maps.length()-1,
            // and appends them in order, so MapCache.maps position i holds map i; with three maps
            // it holds 0, 1, 2. This runs alongside the rest of onCreate, so the list may still be
            // filling when onCreate returns.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    synchronized ("") {
                        int mapCount = ConfigManager.getInstance().maps.length();
                        int i = 0;

                        long start = System.currentTimeMillis();

                        while (i < mapCount) {
                            RouteFinder d = new RouteFinder(i);
                            MapCache.maps.add(d);
                            Logger.debug("SUBWAYAPP", "Loading DataManager; " +
                                " stations: " + d.stations.size());
                            i++;
                        }

                        long end = System.currentTimeMillis();
                        Logger.debug("SUBWAYAPP", "Loading DataManager; Start: " + start);
                        Logger.debug("SUBWAYAPP", "Loading DataManager;   End: " + end);
                        // Elapsed load time in milliseconds, as the difference of the two
                        // wall-clock readings.
                        Logger.debug("SUBWAYAPP", "Loading DataManager;  Time: " + (end - start));
                    }
                }
            });
            t.start();

            FavouriteManager.migrateFromOldFormat();

            Context context = getApplicationContext();
            // touching AdvertManager makes sure its static state is set up
            String advertTag = AdvertManager.TAG;
            // The advert setup task is handed to AppState.ready together with the application
            // context.
            AppState.getInstance().ready(new AdsReadyTask(context));

            SharedPreferences prefs = getSharedPreferences("firebasecounters", MODE_PRIVATE);
            Long addedValue = prefs.getLong("dateInstalled", 0);
            // A stored 0 means no value yet, so the install time, in milliseconds since the epoch,
            // is written on the first launch only and kept on later launches.
            if (addedValue == 0) {
                SharedPreferences.Editor editor = prefs.edit();
                Date today = new Date();
                editor.putLong("dateInstalled", today.getTime());
                editor.apply();
            }

            // Same write-once pattern as dateInstalled, in the same preferences file as
            // NumberAppUses.
            SharedPreferences nextRatingPrefs = getSharedPreferences("AppRatingPreferences", MODE_PRIVATE);
            Long ratingAddedValue = nextRatingPrefs.getLong("ratingPromptSessionDate", 0);
            if (ratingAddedValue == 0) {
                SharedPreferences.Editor editor = nextRatingPrefs.edit();
                Date today = new Date();
                editor.putLong("ratingPromptSessionDate", today.getTime());
                editor.apply();
            }
        } else {
            Logger.debug("SubwayApplication", "presage SDK is starting SubwayApplication, ignore all processing");
        }

        // swap stored favourites that use the current location for the nearest station, once
        SharedPreferences fixFavouritesWithCurrentLocation = getSharedPreferences("handleCurrentLocationInFavourites", MODE_PRIVATE);
        boolean hasBeenRun = fixFavouritesWithCurrentLocation.getBoolean("swapForNearestStation", false);
        // The flag is set after the rewrite even if writing the file throws, so the swap is
        // attempted once per install unless the preferences are cleared.
        if (!hasBeenRun) {
            ArrayList<JourneyStations> faves = FavouriteManager.loadFavourites();
            for (JourneyStations station : faves) {
                // Titles are compared case-insensitively with the localized current-location
                // label; a matching endpoint is replaced by the station resolved from its stored
                // location string.
                if (station.fromStation.getTitle().equalsIgnoreCase(getContext().getResources().getString(R.string.current_location))) {
                    station.fromStation = FavouriteManager.stationFromLatLng(
                        FavouriteManager.parseLatLng(station.fromStation.getLocation()));
                }
                if (station.toStation.getTitle().equalsIgnoreCase(getContext().getResources().getString(R.string.current_location))) {
                    station.toStation = FavouriteManager.stationFromLatLng(
                        FavouriteManager.parseLatLng(station.toStation.getLocation()));
                }
            }
            // The whole list is serialised and overwrites favourites.json, even when no entry was
            // changed.
            String json = FavouriteManager.buildFavouriteJson(faves);
            try {
                AppUtils.writeString(getContext().openFileOutput("favourites.json", Context.MODE_PRIVATE), json);
            } catch (IOException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = fixFavouritesWithCurrentLocation.edit();
            editor.putBoolean("swapForNearestStation", true);
            editor.apply();
        }

        // The framework onCreate is called only after all the setup above has finished.
        super.onCreate();

        Scheduler.getScheduler();

        // The launch listener is registered with AppState after the scheduler is created.
        AppState.getInstance().ready(LaunchListener.instance);
    }

    /**
     * A screen-off broadcast counts as going to the background: setting inBackground makes the
     * next onActivityResumed report foreground, and SetupFlags.enabled is turned off.
     */
    public class ScreenOffReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            inBackground = true;
            Logger.debug("SubwayApplication", "app in background");
            SetupFlags.enabled = false;
            AppLifecycleTracker.getInstance().onBackground();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // A trim counts as backgrounding only when the last lifecycle event was Stop; after a
        // Pause, for example, nothing changes. The steps match ScreenOffReceiver.
        if (activityState.equals("Stop")) {
            inBackground = true;
            Logger.debug("SubwayApplication", "app in background");
            SetupFlags.enabled = false;
            AppLifecycleTracker.getInstance().onBackground();
        }
        super.onTrimMemory(level);
    }
}
