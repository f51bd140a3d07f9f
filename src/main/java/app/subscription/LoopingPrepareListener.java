/*
 * Stateless prepared-listener, shared through INSTANCE, that sets any MediaPlayer it is attached
 * to to loop once prepared.
 */
package app.subscription;

import android.media.MediaPlayer;

public final class LoopingPrepareListener implements MediaPlayer.OnPreparedListener {
    public static final LoopingPrepareListener INSTANCE = new LoopingPrepareListener();

    @Override
    public final void onPrepared(MediaPlayer mp) {
        String tag = SubscriptionFragment.TAG;
        mp.setLooping(true);
    }
}
