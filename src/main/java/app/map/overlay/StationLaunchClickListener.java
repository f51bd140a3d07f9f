/*
 * Opens details for one station when clicked: if the package named by a string resource is
 * installed, it launches a station intent, otherwise it offers a yes/no dialog whose buttons both
 * go to a MarketDialogListener.
 */
package app.map.overlay;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import app.data.loader.MapCache;
import app.data.loader.StationInfo;
import app.support.AppUtils;

import uk.co.teldera.tokyometro.R;

public final class StationLaunchClickListener implements View.OnClickListener {

    public final MXMapFragment fragment;
    public final StationInfo station;
    public final int stationId;

    @Override
    public final void onClick(View view) {
        StationInfo station = this.station;
        if (AppUtils.isPackageInstalled(fragment.getString(R.string.my_trains_package))) {
            // A VIEW intent carrying the station code is launched only if some activity resolves
            // it; otherwise the custom launch action below is used.
            Intent intent = new Intent("android.intent.action.VIEW", Uri.parse("mytrains://details?station=" + station.stationCode));
            if (intent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                fragment.startActivity(intent);
                return;
            }
            Intent fallback = new Intent("com.teldera.railplanner.LAUNCH_STATION");
            // The data joins display name and station code: name A and code X01 give
            // details:A,X01.
            fallback.setData(Uri.parse(String.format("details:%s,%s", MapCache.getMap(fragment.activeMap).getStationDisplayName(stationId), station.stationCode)));
            fragment.startActivity(fallback);
            return;
        }
        MarketDialogListener listener = new MarketDialogListener(fragment);
        if (fragment.getActivity() != null) {
            AlertDialog alertDialog = new AlertDialog.Builder(fragment.getActivity(), R.style.DialogTheme).setMessage(fragment.getString(R.string.launch_market_query)).setPositiveButton(fragment.getString(R.string.yes), listener).setNegativeButton(fragment.getString(R.string.no), listener).create();
            alertDialog.show();
            // Buttons are fetched after show() because an AlertDialog creates its buttons only
            // once shown; -1 and -2 are the positive and negative button ids.
            Button positive = alertDialog.getButton(-1);
            Button negative = alertDialog.getButton(-2);
            // Text colour is set to black only when the fragment still has a context.
            if (fragment.getContext() != null) {
                Context context = fragment.getContext();
                int color = ContextCompat.getColor(context, R.color.black);
                positive.setTextColor(color);
                negative.setTextColor(fragment.getContext().getColor(R.color.black));
            }
        }
    }

    public StationLaunchClickListener(MXMapFragment fragment, StationInfo station, int stationId) {
        this.fragment = fragment;
        this.station = station;
        this.stationId = stationId;
    }
}
