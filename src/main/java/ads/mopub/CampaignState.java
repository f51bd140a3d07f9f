package ads.mopub;

import android.content.Context;

import java.util.ArrayList;

/**
 * Process-wide ad state, created on first use by getInstance.
 */
public class CampaignState {

    public final static String TAG = "m";
    public static CampaignState instance;

    // flag to indicate we are pending showing an interstitial
    public boolean pendingInterstitial = false;

    /**
     * Set by in-app purchase state and checked before requesting and before showing an ad.
     */
    public boolean adsDisabled = false;

    /**
     * Set by a deep-link open. The next backoff check clears it instead of showing an ad.
     */
    public boolean suppressed = false;

    public final ArrayList<StateListener> listeners = new ArrayList<>();

    public interface StateListener {
        void onStateChanged();
    }

    // the app went to the background: a loaded interstitial waits instead of showing
    public void onAppInBackground() {
        pendingInterstitial = true;
    }

    public void onAppInForeground() {
        pendingInterstitial = false;
    }

    // the app was opened from a link: the next interstitial check is skipped
    public void onAppOpenedFromDeepLink() {
        suppressed = true;
    }

    // ads removed by an in-app purchase (or given back)
    public void setAdvertisingInAppPurchaseState(Context context, boolean adsRemoved, boolean pending) {
        // Both flags are updated before listeners run, so listeners see the new state.
        adsDisabled = adsRemoved;
        pendingInterstitial = pending;
        for (StateListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    public static CampaignState getInstance() {
        if (instance == null) {
            instance = new CampaignState();
        }
        return instance;
    }
}
