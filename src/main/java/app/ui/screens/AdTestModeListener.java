/*
 * Shared click handler that turns on the ads' test mode by setting a static flag on AdConfig and
 * confirms it with a short toast; nothing here turns it off.
 */
package app.ui.screens;

import android.view.View;
import android.widget.Toast;

import ads.mopub.AdConfig;
import app.support.Logger;

/** About debug panel: switches the ads to test mode. */
public final class AdTestModeListener implements View.OnClickListener {
    public static final AdTestModeListener instance = new AdTestModeListener();

    @Override
    public final void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to set ad test mode");
        AdConfig.testMode = true;
        Toast.makeText(view.getContext(), "Ad Test Mode Activated", Toast.LENGTH_SHORT).show();
    }
}
