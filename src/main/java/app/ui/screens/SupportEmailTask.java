/*
 * Builds and sends a support email from an AboutFragment's data when run. The body starts with
 * blank lines, then a details block closed by a dashed separator. The block lists the app version,
 * device and OS, proxy id, advertising id, root status, token, consent date, local time and
 * locale. The recipient comes from remote config with a string resource fallback, and the subject
 * uses a VIP header when purchases exist.
 */
package app.ui.screens;

import android.os.Build;

import lib.shared.config.AppState;
import ads.mopub.GdprConsentManager;
import app.billing2.BillingHandler;
import app.support.AppUtils;
import app.support.PlaceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import uk.co.teldera.tokyometro.R;

public final class SupportEmailTask implements Runnable {
    public final AboutFragment activity;

    @Override
    public final void run() {
        // A null fragment throws here, before the try, so that exception is not caught.
        Objects.requireNonNull(activity);
        boolean isVip = BillingHandler.getInstance().hasPurchases();
        // Formatted with a UK locale as hours, minutes, seconds and a numeric zone offset, then
        // followed in the body by the default locale's country and language joined with an
        // underscore.
        String timestamp = new SimpleDateFormat("HH:mm:ss ZZZ", Locale.UK).format(new Date());
        try {
            String body = "\n\n\n";
            body = body + activity.getString(R.string.support_email_body_details);
            body = body + "\n- " + activity.getString(R.string.app_name) + " v" + activity.versionName + " (" + activity.versionCode + ")";
            body = body + "\n- " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")" + ": " + activity.getString(R.string.support_email_body_os) + " " + Build.VERSION.RELEASE;
            body = body + "\n- " + activity.getString(R.string.support_email_body_proxy) + " " + activity.proxyCid;
            body = body + "\n- " + activity.getString(R.string.support_email_body_ad_id) + " " + activity.advertisingId;
            body = body + "\n- " + activity.getString(R.string.support_email_body_root) + " " + PlaceHelper.rootStatus();
            body = body + "\n- " + activity.getString(R.string.support_email_body_firebase_token) + " " + activity.firebaseToken;
            body = body + "\n- " + activity.getString(R.string.support_email_body_consent);
            if (isVip) {
                // With purchases, the consent date is read through the home activity and tagged "
                // (IAP)"; otherwise the fragment's context is used.
                body = body + "\n- " + GdprConsentManager.getInstance().getConsentDate(activity.getHomeActivity()) + " (IAP)";
            } else {
                body = body + "\n- " + GdprConsentManager.getInstance().getConsentDate(activity.getContext());
            }
            body = body + "\n- " + timestamp + " " + Locale.getDefault().getCountry() + "_" + Locale.getDefault().getLanguage();
            body = body + "\n----------\n\n\n";

            String supportEmail = AppState.getInstance().config.getString("support_email");
            // A null or empty "support_email" config value falls back to the default address
            // resource.
            String to = supportEmail == null || supportEmail.length() == 0 ? activity.getString(R.string.support_email_default) : supportEmail;
            // Both subject variants are filled with the app name; the VIP one is chosen when
            // purchases exist.
            String subject = (BillingHandler.getInstance().hasPurchases())
                ? activity.getString(R.string.support_email_header_vip, activity.getString(R.string.app_name))
                : activity.getString(R.string.support_email_header, activity.getString(R.string.app_name));

            AppUtils.sendEmail(activity.getActivity(), to, subject, body);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public SupportEmailTask(AboutFragment activity) {
        this.activity = activity;
    }
}
