/*
 * On click, stores a fresh parameter map holding the station's display name in the station info
 * fragment, builds an analytics-event bundle from it and adds the station id. The onward travel
 * screen then opens only if the fragment allows the click.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;

import ext.helpers.Outlined;

import java.util.HashMap;
import java.util.Objects;

public final class OnwardTravelClickListener implements View.OnClickListener {
    public final StationInfoFragment stationInfoFragment;

    public OnwardTravelClickListener(final StationInfoFragment stationInfoFragment) {
        this.stationInfoFragment = stationInfoFragment;
    }

    @Override
    public final void onClick(final View v) {
        Objects.requireNonNull(stationInfoFragment);
        final HashMap<String, String> params = new HashMap<>();
        // Replacing screenParams on each click keeps values from earlier clicks out of the bundle.
        stationInfoFragment.screenParams = params;
        params.put("station-name", stationInfoFragment.station.getStationDisplayName(stationInfoFragment.stationId));
        final Bundle bundle = Outlined.bundleForEvent("Station Information Onward Travel", stationInfoFragment.screenParams);
        bundle.putInt("station-id", stationInfoFragment.stationId);
        // The parameters are stored and the bundle is built even when the click is then refused.
        if (stationInfoFragment.isClickAllowed()) {
            stationInfoFragment.getHomeActivity().showFragment("OnwardTravelFragment", bundle, null);
        }
    }
}
