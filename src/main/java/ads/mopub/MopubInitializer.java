/*
 * Starts the MoPub SDK and queues work until it is ready. A caller's InitCallback runs at once if
 * the SDK is already up. Otherwise the callback joins pendingCallbacks, the Ogury, AppLovin and
 * optional Fyber networks are set up, and MoPub is initialised with SdkInitListener, which runs
 * and clears the queue. The banner unit id is also the SDK configuration's unit id, so without it
 * nothing starts and the callback never runs.
 */
package ads.mopub;

import android.content.Context;

import com.applovin.sdk.AppLovinSdk;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.ogury.sdk.Ogury;
import com.ogury.sdk.OguryConfiguration;

import app.analytics.AnalyticsLogger;
import app.mediation.FyberAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MopubInitializer {

    public static final String TAG = "s";

    public static ArrayList<InitCallback> pendingCallbacks = new ArrayList<>();

    public interface InitCallback {
        void onReady();
    }

    static public void initialise(Context context, InitCallback callback) {
        if (AdConfig.bannerAdUnitId == null) {
            AnalyticsLogger.logWarning("WARNING_mopub_banner_id_null_init");
            return; // if no ad unit id is set there's no point in initing, exit
        }
        AdLog.debug(TAG, "initialiseMopub");
        if (MoPub.isSdkInitialized()) {
            AdLog.debug(TAG, "Mopub SDK already initialised");
            callback.onReady();
            return;
        }

        AdLog.debug(TAG, "Mopub SDK not initialised");
        // Every call made before initialisation finishes adds its callback here and also reaches
        // the SDK initialisation below.
        pendingCallbacks.add(callback);

        SdkConfiguration.Builder sdkConfiguration = new SdkConfiguration.Builder(AdConfig.bannerAdUnitId);

        // Mediation
        {
            AdLog.debug(TAG, "initialiseMediation");
        }

        // Initialize Ogury SDK
        {
            AdLog.debug(TAG, "initialiseOgury");
            // A missing or empty Ogury key only logs a warning; Ogury starts only when the key is
            // non-empty and oguryEnabled is true.
            if (AdConfig.oguryKey == null || AdConfig.oguryKey.length() == 0) {
                AdLog.error(TAG, "initialiseOgury NO OGURY KEY SET");
                AnalyticsLogger.logWarning("WARNING_ogury_id_null_init");
            }

            if (AdConfig.oguryEnabled && AdConfig.oguryKey != null && AdConfig.oguryKey.length() != 0) {
                OguryConfiguration configuration = new OguryConfiguration.Builder(context, AdConfig.oguryKey).build();
                Ogury.start(configuration);
            }
        }

        // AppLovin ad network
        {
            AdLog.debug(TAG, "initialiseAppLovin");
            AppLovinSdk.initializeSdk(context);
        }

        // Add Fyber to the list of network adapters
        {
            AdLog.debug(TAG, "initaliseFan");
            // Fyber is registered as an extra mediated network, with its id under the "appID" key,
            // only when a non-empty Fyber id is set.
            if (AdConfig.fyberAppId != null && AdConfig.fyberAppId.length() > 0) {
                AdLog.debug(TAG, "Mopub SDK adding Fyber");
                Map<String, String> fyberConfig = new HashMap<String, String>();
                fyberConfig.put("appID", AdConfig.fyberAppId);
                sdkConfiguration.withAdditionalNetwork(FyberAdapter.class.getName());
                sdkConfiguration.withMediatedNetworkConfiguration(FyberAdapter.class.getName(), fyberConfig);
            }
        }

        MoPub.initializeSdk(context, sdkConfiguration.build(), SdkInitListener.INSTANCE);
    }
}
