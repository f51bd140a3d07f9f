// Stand-in for the Ogury SDK (not served on Maven Central here): starts nothing; no ad is shown.
package com.ogury.sdk;

public class Ogury {

    public static void start(OguryConfiguration configuration) {
    }
}
