/*
 * Shared listener that, when MoPub finishes initialising, runs every queued InitCallback in order
 * and then empties MopubInitializer's pendingCallbacks so that none runs twice.
 */
package ads.mopub;

import com.mopub.common.SdkInitializationListener;

public final class SdkInitListener implements SdkInitializationListener {

    public static final SdkInitListener INSTANCE = new SdkInitListener();

    @Override
    public final void onInitializationFinished() {
        AdLog.debug(MopubInitializer.TAG, "Mopub SDK onInitializationFinished");
        for(MopubInitializer.InitCallback callback : MopubInitializer.pendingCallbacks){
            callback.onReady();
        }
        MopubInitializer.pendingCallbacks.clear();
    }
}
