/*
 * Crashes the app on purpose when clicked: it logs the request, then throws an unchecked
 * RuntimeException out of the click handler.
 */
package app.ui.screens;

import android.view.View;

import app.support.Logger;

public final class CrashTestClickListener implements View.OnClickListener {
    /**
     * The listener has no fields, so one static instance can be shared by every view that uses it.
     */
    public static final CrashTestClickListener instance = new CrashTestClickListener();

    @Override
    public final void onClick(View view) {
        Logger.debug("AboutFragment", "User clicked to Crash App");
        throw new RuntimeException("Test Crash");
    }
}
