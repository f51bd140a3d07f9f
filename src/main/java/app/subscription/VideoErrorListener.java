/*
 * Handles a MediaPlayer error by logging its what code to analytics and pausing the fragment;
 * returning true marks the error handled, so the player does not call its completion listener.
 */
package app.subscription;

import android.media.MediaPlayer;
import android.os.Bundle;

import java.util.Objects;

import n.a.a.analytics.Analytics;
import app.support.Logger;

public final class VideoErrorListener implements MediaPlayer.OnErrorListener {
    public final SubscriptionFragment fragment;

    @Override
    public final boolean onError(MediaPlayer mp, int what, int extra) {
        SubscriptionFragment fragment = this.fragment;
        // Fails fast if the listener was built with a null fragment.
        Objects.requireNonNull(fragment);
        Logger.debug(SubscriptionFragment.TAG, "video setOnErrorListener what [" + what + "]");
        Bundle bundle = new Bundle();
        // Only the what code is logged; extra is ignored.
        bundle.putInt("errorcode", what);
        Analytics.logFirebaseEventWithBundle("Sub_PurchaseScreen_VideoError", bundle);
        fragment.paused = true;
        return true;
    }

    public VideoErrorListener(SubscriptionFragment fragment) {
        this.fragment = fragment;
    }
}
