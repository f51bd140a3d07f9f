package ads.mopub;

import java.util.ArrayList;

public class CampaignState {

    public final static String TAG = "m";
    public static CampaignState instance;

    // flag to indicate we are pending showing an interstitial
    public boolean pendingInterstitial = false;

    public boolean adsDisabled = false;

    public boolean suppressed = false;

    public final ArrayList<StateListener> listeners = new ArrayList<>();

    public interface StateListener {
        void onStateChanged();
    }

    public static CampaignState getInstance() {
        if (instance == null) {
            instance = new CampaignState();
        }
        return instance;
    }
}
