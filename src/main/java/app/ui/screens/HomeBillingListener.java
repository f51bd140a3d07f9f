/*
 * Receives billing callbacks for the home activity. Setup, cancel and error callbacks only log,
 * and a consume result appears as a short toast. When purchases update, ads are removed and the
 * view refreshed if any purchase exists, otherwise ads are hidden. After that the lifecycle
 * tracker is marked set up, the health check reporter gets the purchase flag and the drawer items
 * are rebuilt.
 */
package app.ui.screens;

import android.widget.Toast;

import com.android.billingclient.api.Purchase;

import java.util.List;

import app.billing2.BillingHandler;
import app.support.AppLifecycleTracker;
import app.support.Logger;
import app.telemetry.HealthCheckReporter;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.ui.HomeActivity;

public class HomeBillingListener
    implements BillingHandler.BillingCallback
{

    public final HomeActivity activity;

    public HomeBillingListener(final HomeActivity homeactivity)
    {
        activity = homeactivity;
    }

    @Override
    public void onConsumeResult(boolean flag)
    {
        // Duration 0 is Toast.LENGTH_SHORT; the text reads, for example, "Consumed [true]".
        Toast.makeText(activity, (new StringBuilder("Consumed [")).append(flag).append("]").toString(), 0).show();
    }

    @Override
    public void onSetupFinished(boolean flag)
    {
        Logger.debug("HomeActivity", "onBillingSetup");
    }

    @Override
    public void onUserCancelled()
    {
        Logger.debug("HomeActivity", "onUserCancelled");
    }

    @Override
    public void onPurchaseError(int i)
    {
        Logger.debug("HomeActivity", "onPurchaseError");
    }

    @Override
    public void onPurchasesUpdated(List<Purchase> list)
    {
        Logger.debug("HomeActivity", "onPurchasesUpdated");
        if (BillingHandler.getInstance().hasPurchases())
        {
            AdvertManager.removeAds(activity);
            activity.refreshView();
        } else
        {
            HomeActivity homeactivity = activity;
            homeactivity.setAdsVisible(false);
        }
        AppLifecycleTracker tracker = AppLifecycleTracker.getInstance();
        String s = AppLifecycleTracker.TAG;
        Logger.debug(s, "setIapStatus");
        // Set on every update, whatever the purchase state.
        tracker.setupComplete = true;
        HealthCheckReporter reporter = HealthCheckReporter.getInstance();
        boolean flag = BillingHandler.getInstance().hasPurchases();
        reporter.hasBulkIap = false;
        // hasAdsIap copies hasPurchases(); the other two flags are always cleared here.
        reporter.hasAdsIap = flag;
        reporter.isSubscriber = false;
        Logger.debug(s, "sendHealthcheck? setup not complete");
        BaseDrawerActivity drawerActivity = activity;
        drawerActivity.drawerMenu.refreshDrawerItems();
    }
}
