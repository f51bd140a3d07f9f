// Stand-in for the Fyber Marketplace SDK (not served on Maven Central here): does nothing; no ad is shown.
package com.fyber.inneractive.sdk.external;

public class InneractiveAdManager {

    public static void setGdprConsent(boolean wasConsentGiven) {
    }

    public static void setLogLevel(int logLevel) {
    }
}
