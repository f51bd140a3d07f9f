/*
 * On click, writes 3 into the static MpsUrlBuilder.environment field, so every later reader of
 * that field in the process sees the change. It then shows a short toast through the given
 * AboutFragment's activity.
 */
package app.ui.screens;

import android.view.View;
import android.widget.Toast;

import app.support.Logger;
import app.support.MpsUrlBuilder;

/**
 * Switches the app to the production server.
 */
public final class ProductionServerClickListener implements View.OnClickListener {

    /**
     * The fragment.
     */
    public final AboutFragment fragment;

    public ProductionServerClickListener(final AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        Logger.debug("AboutFragment", "User clicked to set Prd");
        MpsUrlBuilder.environment = 3;
        Toast.makeText(fragment.getActivity(), "Production Server Activated", Toast.LENGTH_SHORT)
            .show();
    }
}
