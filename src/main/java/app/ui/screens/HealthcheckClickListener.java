/*
 * Forces an immediate health-check report when clicked. It first requires the lifecycle tracker
 * singleton to exist, then logs a debug line and asks the reporter singleton to send.
 */
package app.ui.screens;

import android.view.View;

import java.util.Objects;

import app.support.AppLifecycleTracker;
import app.support.Logger;
import app.telemetry.HealthCheckReporter;

public class HealthcheckClickListener implements View.OnClickListener
{
    public HealthcheckClickListener(final AboutFragment aboutFragment)
    {
    }

    @Override
    public void onClick(View v)
    {
        // Throws NullPointerException before anything is logged or sent if the tracker instance is
        // missing.
        Objects.requireNonNull(AppLifecycleTracker.getInstance());
        Logger.debug(AppLifecycleTracker.TAG, "sendForcedHealthcheckRequest");
        HealthCheckReporter.getInstance().sendHealthCheck();
    }
}
