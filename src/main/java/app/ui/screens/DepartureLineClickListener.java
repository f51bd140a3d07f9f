/*
 * Opens the departure results screen for a tapped line by packing the host fragment's station id,
 * the line at the tapped position, the stored status response and the active map into a Bundle for
 * the home activity.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

public final class DepartureLineClickListener implements AdapterView.OnItemClickListener {

    public final DepartureSelectorFragment host;

    public DepartureLineClickListener(DepartureSelectorFragment host) {
        this.host = host;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        Bundle args = new Bundle();
        args.putInt("station-id", host.stationId);
        // The line is taken from the host's line adapter at the tapped position, so the adapter's
        // order must match the list on screen.
        args.putParcelable("extra-line", host.lineAdapter.getItem(position));
        args.putString("extra-status_response", host.statusResponse);
        args.putInt("active-map", host.activeMap);
        host.getHomeActivity().showFragment("DepartureResultsFragment", args, null);
    }
}
