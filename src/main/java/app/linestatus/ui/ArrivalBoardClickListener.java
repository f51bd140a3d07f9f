/*
 * Handles a tap on a station row on the arrival board selection screen. It copies the fragment's
 * station id and status response, plus this row's favourite key, into a Bundle, then asks the home
 * activity to navigate to the arrival board screen. The adapter's listener must be an
 * ArrivalBoardSelectionFragment.
 */
package app.linestatus.ui;

import android.os.Bundle;
import android.view.View;

import app.favourites.SavedFavourite;

import app.ui.screens.ArrivalBoardSelectionFragment;

import java.util.Objects;

public final class ArrivalBoardClickListener implements View.OnClickListener {
    public final ArrivalBoardSelectAdapter owner;

    public ArrivalBoardClickListener(ArrivalBoardSelectAdapter adapter, SavedFavourite station) {
        this.owner = adapter;
        this.station = station;
    }

    public final SavedFavourite station;

    @Override
    public final void onClick(View v) {
        ArrivalBoardSelectionFragment fragment = (ArrivalBoardSelectionFragment) owner.listener;
        Objects.requireNonNull(fragment);
        Bundle bundle = new Bundle();
        bundle.putInt("station-id", fragment.stationId);
        bundle.putString("mxd_station-id", station.key);
        bundle.putSerializable("station-status-response", fragment.statusResponse);
        fragment.getHomeActivity().navigateTo("ArrivalBoardFragment", bundle, null);
    }
}
