/*
 * On click, sets the static MpsUrlBuilder.environment to 2 and shows a short toast naming the
 * staging server.
 */
package app.ui.screens;

import android.view.View;
import android.widget.Toast;

import app.support.Logger;
import app.support.MpsUrlBuilder;

public final class StagingServerClickListener implements View.OnClickListener {
    public final AboutFragment owner;

    public StagingServerClickListener(AboutFragment aboutFragment) {
        this.owner = aboutFragment;
    }

    @Override
    public final void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to set Stg");
        // The value lives only in this static field, so it lasts for the life of the process and
        // is not written to storage here.
        MpsUrlBuilder.environment = 2;
        Toast.makeText(this.owner.getActivity(), "Staging Server Activated", Toast.LENGTH_SHORT).show();
    }
}
