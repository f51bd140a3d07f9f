/*
 * Click handler on the about screen that logs the tap and starts RateAppActivity from the home
 * activity.
 */
package app.ui.screens;

import android.content.Intent;
import android.view.View;

import app.support.Logger;
import uk.co.teldera.isubway.ui.RateAppActivity;

public final class RateAppClickListener implements View.OnClickListener {
    public final AboutFragment fragment;

    public RateAppClickListener(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to show Rating");
        Intent intent = new Intent();
        intent.setClass(fragment.getHomeActivity(), RateAppActivity.class);
        // The "eventLocation" extra tells the rating activity that it was opened from the about
        // screen.
        intent.putExtra("eventLocation", "AboutFragment");
        fragment.getHomeActivity().startActivity(intent);
    }
}
