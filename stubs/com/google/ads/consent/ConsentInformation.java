// Stand-in for the Google Mobile Ads consent library (com.google.ads.consent, not served on Maven
// Central here): no consent service is reached; it only keeps the status the app sets.
package com.google.ads.consent;

import android.content.Context;

public class ConsentInformation {

    private static ConsentInformation instance;

    private ConsentStatus consentStatus;

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation();
        }
        return instance;
    }

    public void setConsentStatus(ConsentStatus status) {
        this.consentStatus = status;
    }
}
