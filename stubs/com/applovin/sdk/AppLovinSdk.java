// Stand-in for the AppLovin SDK (not served on Maven Central here): initialises nothing; no ad is shown.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdk {

    public static void initializeSdk(Context context) {
    }
}
