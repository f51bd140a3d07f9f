package app.ui.screens;

import android.app.Activity;
import android.view.View;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.tagmanager.DataLayer;
import com.google.android.gms.tagmanager.TagManager;

import n.a.a.analytics.Analytics;

public class AnalyticsDrawerToggle extends e.b.c.b {

    public final BaseDrawerActivity activity;

    public AnalyticsDrawerToggle(BaseDrawerActivity activity, Activity activity1, DrawerLayout drawerLayout, int i, int i1) {
        super(activity1, drawerLayout, i, i1);

        this.activity = activity;
    }

    @Override
    public void a(View drawerView) {
        // Drawer closed
        TagManager.getInstance(activity.getApplicationContext()).getDataLayer().pushEvent("DrawerClosed", DataLayer.mapOf());

        Analytics.logFlurryTimedEvent("Drawer", true);

        this.f(1.0F);

        if (this.f_4) {
            int descriptionRes = this.h;
            this.a_4.e(descriptionRes);
        }
    }

    @Override
    public void b(View drawerView) {
        TagManager.getInstance(activity.getApplicationContext()).getDataLayer().pushEvent("DrawerOpen", DataLayer.mapOf());

        Analytics.endTimedEvent("Drawer");

        this.f(0.0F);

        if (this.f_4) {
            int descriptionRes = this.g;
            this.a_4.e(descriptionRes);
        }

        activity.hideBadgeOnTop();
    }
}
