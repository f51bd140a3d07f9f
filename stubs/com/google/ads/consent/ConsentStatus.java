// Stand-in for the Google Mobile Ads consent library (com.google.ads.consent, not served on Maven
// Central here): the consent status the app sets.
package com.google.ads.consent;

public enum ConsentStatus {
    PERSONALIZED
}
