/*
 * Static settings read across the ad package: ad unit ids, network keys, the interstitial back-off
 * in seconds, test mode and location.
 */
package ads.mopub;

import android.location.Location;

public class AdConfig {

    public static String bannerAdUnitId;
    public static String interstitialAdUnitId;
    //fyber
    public static String fyberAppId;
    //ogury
    public static String oguryKey;

    public static int interstitialBackOff = 7200;

    public static boolean testMode = false;
    public static boolean oguryEnabled = true;

    public static Location location;
}
