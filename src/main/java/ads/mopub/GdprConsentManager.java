/*
 * Keeps the app's own GDPR consent record in the "GDPR" shared preferences and reads MoPub's
 * consent status for analytics. Consent counts as held only when the "consent" flag is true and a
 * "consentdate" string exists. saveConsentGrant sets both on the first grant and, when forced,
 * appends a later timestamp. pendingListeners is a public list that other code fills, for example
 * with banners waiting for consent; this class only holds it.
 */
package ads.mopub;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.mopub.common.MoPub;
import com.mopub.common.privacy.ConsentStatus;
import com.mopub.common.privacy.PersonalInfoManager;

import app.analytics.AnalyticsLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class GdprConsentManager {
    public interface ConsentListener {
        void onConsentChanged();
    }
    public ArrayList<ConsentListener> pendingListeners = new ArrayList<>();
    public final static String TAG = "f.h.a.n";
    public static GdprConsentManager instance;

    /**
     * Returns the stored date list, or an empty string when none was saved; after forced re-grants
     * it holds several comma-separated timestamps.
     */
    public String getConsentDate(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        return prefs.getString("consentdate", "");
    }

    public static GdprConsentManager getInstance() {
        if (instance == null) {
            instance = new GdprConsentManager();
        }
        return instance;
    }

    /**
     * Both keys are needed: a true flag without a date, or a date with a false flag, reads as no
     * consent.
     */
    public final boolean hasConsent(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        boolean consent = prefs.getBoolean("consent", false);
        return consent && prefs.getString("consentdate", null) != null;
    }

    /**
     * Falls back to UNKNOWN's value when the SDK has no manager; a refusal (EXPLICIT_NO or DNT)
     * logs GDPR_Consent_Revoked on every call.
     */
    public String getConsentStatus() {
        String result = ConsentStatus.UNKNOWN.getValue();
        PersonalInfoManager manager = MoPub.getPersonalInformationManager();
        if (manager != null) {
            ConsentStatus consent = manager.getPersonalInfoConsentStatus();
            AdLog.debug(TAG, "mopub consent = " + consent.getValue());
            result = consent.getValue();
            if (consent == ConsentStatus.EXPLICIT_NO || consent == ConsentStatus.DNT) {
                Bundle data = new Bundle();
                data.putString("provider", "mopub");
                AnalyticsLogger.logEvent("GDPR_Consent_Revoked", data);
            }
        }
        return result;
    }

    public void saveConsentGrant(final Context context, boolean force) {
        final String TAG = GdprConsentManager.TAG;
        AdLog.debug(TAG, "saveConsentGrantData");

        SharedPreferences prefs = context.getSharedPreferences("GDPR", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Date date = Calendar.getInstance().getTime();
        final String dateFormat = "dd-MM-yyyy HH:mm:ss ZZZ";
        // Locale.ROOT keeps the stamp's digits the same under any device language; ZZZ writes the
        // zone as an offset such as +0100.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dateFormat, Locale.ROOT);
        String dateString = simpleDateFormat.format(date);
        if (!hasConsent(context)) {
            editor.putBoolean("consent", true);
            editor.putString("consentdate", dateString);
            editor.apply();
            AdLog.debug(TAG, "saveConsentGrantData consent time " + dateString);
        }else{
            AdLog.debug(TAG, "saveConsentGrantData consent already set, won't overwrite");
            if(force){
                AdLog.debug(TAG, "saveConsentGrantData consent needs to be set again, append new date");
                // Appends instead of replacing, so a first stamp A followed by a forced grant at B
                // stores "A, B"; the consent flag stays true.
                editor.putString("consentdate", getConsentDate(context) + ", " + dateString);
                editor.apply();
            }
        }
    }
}
