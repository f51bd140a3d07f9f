/*
 * Runs once ads may be shown: it loads remote config, sets a no-op campaign listener and sets
 * AdvertManager.adsAllowed. Any waiting listener is told that ads are ready and then cleared.
 * Last, it asks the fused location provider for the last known location, but only when location is
 * on and permitted.
 */
package app.favourites;

import android.content.Context;

import com.google.android.gms.location.LocationServices;

import app.support.PlaceHelper;

import ads.mopub.CampaignManager;
import app.location.LastLocationListener;
import app.support.Logger;
import uk.co.teldera.isubway.model.AdvertManager;
import uk.co.teldera.isubway.ui.HomeActivity;

public final class AdsReadyTask implements Runnable {

    public final Context context;

    public AdsReadyTask(Context context) {
        this.context = context;
    }

    @Override
    public final void run() {
        AdvertManager.loadRemoteConfig(context);
        CampaignManager.campaignListener = new NoOpCallback();
        Logger.debug(AdvertManager.TAG, "calling onAdsReady if possible");
        AdvertManager.adsAllowed = true;
        AdvertManager.AdvertListener listener = AdvertManager.listener;
        if (listener != null) {
            try {
                // The listener is cast to HomeActivity. Any other type throws here, the error is
                // only printed, and no ready call is made.
                HomeActivity activity = (HomeActivity) listener;
                Logger.debug("HomeActivity", "onAdsReady called");
                activity.handleAdsReady(activity.pendingIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This is cleared even when the call above failed, so the same listener is never told
        // twice.
        AdvertManager.listener = null;
        Logger.debug("LocationHelper", "getLastKnownLocation");
        if (context != null) {
            if (PlaceHelper.isLocationEnabled(context, true) && PlaceHelper.hasLocationPermission()) {
                // The listener gets no callback, so a found location is only stored in
                // LocationHolder.
                LocationServices.getFusedLocationProviderClient(context).getLastLocation().addOnSuccessListener(new LastLocationListener(null));
            }
        }
    }
}
