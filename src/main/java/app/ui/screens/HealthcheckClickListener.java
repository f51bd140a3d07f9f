package app.ui.screens;

import android.view.View;

import java.util.Objects;

import app.support.AppLifecycleTracker;
import app.support.Logger;

public class HealthcheckClickListener implements View.OnClickListener
{
    public HealthcheckClickListener(final RoutePlannerFragment routePlannerFragment)
    {
    }

    @Override
    public void onClick(View v)
    {
        Objects.requireNonNull(AppLifecycleTracker.getInstance());
        Logger.debug(AppLifecycleTracker.TAG, "sendForcedHealthcheckRequest");
        f.h.c.c.a().b();
    }
}
