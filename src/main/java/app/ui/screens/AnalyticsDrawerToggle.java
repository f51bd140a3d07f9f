/*
 * Forwards drawer open and close callbacks into analytics: each transition pushes a Tag Manager
 * data-layer event and starts or ends the timed "Drawer" event, then hands off to the base toggle;
 * closing also asks the owning drawer activity to hide its top badge.
 */
package app.ui.screens;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import n.a.a.analytics.Analytics;

public class AnalyticsDrawerToggle extends ActionBarDrawerToggle {

    /**
     * Owning activity; supplies the application context for Tag Manager and receives the
     * badge-hide call once the drawer has closed.
     */
    public final BaseDrawerActivity activity;

    public AnalyticsDrawerToggle(BaseDrawerActivity activity, Activity activity1, DrawerLayout drawerLayout, int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(activity1, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);

        this.activity = activity;
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Drawer closed
        TagManager.getInstance(activity.getApplicationContext()).getDataLayer().pushEvent("DrawerClosed", DataLayer.mapOf());

        // The timed event opened here is closed by the endTimedEvent call in onDrawerClosed under
        // the same "Drawer" name.
        Analytics.logFlurryTimedEvent("Drawer", true);

        super.onDrawerOpened(drawerView);
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        TagManager.getInstance(activity.getApplicationContext()).getDataLayer().pushEvent("DrawerOpen", DataLayer.mapOf());

        Analytics.endTimedEvent("Drawer");

        super.onDrawerClosed(drawerView);

        // Runs after the base close handling, so the badge hides only once the drawer has finished
        // closing.
        activity.hideBadgeOnTop();
    }
}
