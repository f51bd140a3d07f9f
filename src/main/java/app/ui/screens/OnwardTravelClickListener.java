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
        final StationInfoFragment fragment = this.stationInfoFragment;
        Objects.requireNonNull(fragment);
        final HashMap<String, String> params = new HashMap<>();
        fragment.screenParams = params;
        params.put("station-name", fragment.station.getStationDisplayName(fragment.stationId));
        final Bundle bundle = Outlined.bundleForEvent("Station Information Onward Travel", fragment.screenParams);
        bundle.putInt("station-id", fragment.stationId);
        if (fragment.isClickAllowed()) {
            fragment.getHomeActivity().showFragment("OnwardTravelFragment", bundle, null);
        }
    }
}
