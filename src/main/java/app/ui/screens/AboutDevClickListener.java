/*
 * Handles a tap that, as its toast says, activates the dev server: it logs the click, sets the
 * shared static MpsUrlBuilder.environment to 1 and shows a short toast on the fragment's activity.
 */
package app.ui.screens;

import android.view.View;
import android.widget.Toast;


import app.support.Logger;
import app.support.MpsUrlBuilder;

public final class AboutDevClickListener implements View.OnClickListener {
    public final AboutFragment fragment;

    public AboutDevClickListener(AboutFragment aboutFragment) {
        this.fragment = aboutFragment;
    }

    @Override
    public final void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to set Dev");
        MpsUrlBuilder.environment = 1;
        Toast.makeText(fragment.getActivity(), "Dev Server Activated", Toast.LENGTH_SHORT).show();
    }
}
