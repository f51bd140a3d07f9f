package app.map.overlay;

import android.content.DialogInterface;

import app.support.AppUtils;

import uk.co.teldera.tokyometro.R;

/** Answer to "MyTrains is not installed, get it?": yes opens MyTrains in the store. */
public final class MarketDialogListener implements DialogInterface.OnClickListener {

    public final MXMapFragment fragment;

    public MarketDialogListener(MXMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only the positive button acts. A detached fragment has no activity and its getString
        // would throw, so nothing is launched then.
        if (which == DialogInterface.BUTTON_POSITIVE && fragment.getActivity() != null) {
            AppUtils.launchPackage(fragment.getActivity(), fragment.getString(R.string.my_trains_package), null, null);
        }
    }
}
