/*
 * On click, asks the AdvertManager singleton to show its campaign in the owning fragment's
 * activity, passing null as the second argument, and logs the request first.
 */
package app.ui.screens;

import android.view.View;

import app.support.Logger;
import uk.co.teldera.isubway.model.AdvertManager;

public class InterstitialClickListener implements View.OnClickListener {
    public final AboutFragment owner;

    public InterstitialClickListener(final AboutFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to show interstitial ");
        AdvertManager.getInstance().showCampaign(this.owner.getActivity(), null);
    }
}
