/*
 * Opens the About screen from HomeActivity, clicks its support row and checks the e-mail intent
 * that is handed to a chooser. The main looper is idled after each step so that navigation,
 * fragment commits and the click handler run before the next step. Started activities are cleared
 * first, so the chooser is the next one recorded.
 */
package app.ui.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

/** About: the support row builds the e-mail with the app's version and the device lines. */
@RunWith(RobolectricTestRunner.class)
public class AboutFragmentTest {

    @Test
    public void supportRowSendsTheEmailWithVersionAndDevice() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        home.navigateTo(R.id.drawer_about, new Bundle());
        ShadowLooper.idleMainLooper();
        AboutFragment about = (AboutFragment) home.getSupportFragmentManager().findFragmentByTag("AboutFragment");
        shadowOf(home).clearNextStartedActivities();

        about.getView().findViewById(R.id.about_row_support).performClick();
        ShadowLooper.idleMainLooper();

        Intent chooser = shadowOf(home).getNextStartedActivity();
        // The chooser wraps the SENDTO intent in EXTRA_INTENT, so the checks read that inner
        // intent.
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(home.getString(R.string.support_email_header, home.getString(R.string.app_name)),
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        // The body lines start with a dash, and the app line expects version name 1.0 and code 1
        // in the form v1.0 (1).
        assertTrue(body, body.contains("- " + home.getString(R.string.app_name) + " v1.0 (1)"));
        // The device line is built from the Build fields of the running environment, so the check
        // reads those fields rather than fixed text.
        assertTrue(body, body.contains("- " + Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.DEVICE + ")"));
        assertTrue(body, body.contains(home.getString(R.string.support_email_body_proxy) + " " + home.getString(R.string.proxy_cid)));
    }
}
