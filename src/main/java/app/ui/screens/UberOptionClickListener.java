/*
 * Handles a choice in the ride price-list dialog. It logs a Flurry event and takes the price item
 * at the chosen position. It converts the planner's static origin and destination locations to
 * LatLng and asks the UberManager singleton to request a ride with those points and their titles.
 */
package app.ui.screens;

import android.content.DialogInterface;

import com.google.android.gms.maps.model.LatLng;

import app.support.PlaceHelper;

import n.a.a.analytics.Analytics;
import uk.co.teldera.isubway.model.UberManager;

public final class UberOptionClickListener implements DialogInterface.OnClickListener {
    public final RoutePlannerSelectFragment.UberPriceListDialog priceDialog;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Analytics.logFlurryEvent("Open Uber From Dialog");
        // which is the tapped row's position and is used directly as an index into the dialog's
        // prices list.
        UberManager.PriceItem priceItem = this.priceDialog.prices.get(which);
        // The locations are read from RoutePlannerSelectFragment's static fields at click time, so
        // a swap made while the dialog is open changes which points are sent.
        LatLng origin = PlaceHelper.toLatLng(RoutePlannerSelectFragment.originLocation);
        LatLng destination = PlaceHelper.toLatLng(RoutePlannerSelectFragment.destinationLocation);
        UberManager.getInstance().requestRide(priceItem, origin, RoutePlannerSelectFragment.originLocation.getTitle(), destination, RoutePlannerSelectFragment.destinationLocation.getTitle());
    }

    public UberOptionClickListener(RoutePlannerSelectFragment.UberPriceListDialog uberPriceListDialog) {
        this.priceDialog = uberPriceListDialog;
    }
}
