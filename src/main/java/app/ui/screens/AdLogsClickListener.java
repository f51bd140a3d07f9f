/*
 * On click, turns on ad logging by clearing the static AdLog.silent flag and setting the
 * Inneractive SDK log level to 2, after logging the click.
 */
package app.ui.screens;

import android.view.View;

import ads.mopub.AdLog;
import app.support.Logger;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;

public class AdLogsClickListener implements View.OnClickListener {
    public AdLogsClickListener(final AboutFragment fragment) {}

    @Override
    public void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to enable logs in ad");
        AdLog.silent = false;
        InneractiveAdManager.setLogLevel(2);
    }
}
