package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.favourites.AuthManager;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void cancelledGoogleSignInLeavesTheUserSignedOut() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.showLogin();
        ShadowLooper.idleMainLooper();
        SignInFragment fragment = (SignInFragment) activity.getCurrentFragment();
        View view = fragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.user_logged_out_container).getVisibility());

        view.findViewById(R.id.google_signin_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4753, started.requestCode);
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AuthManager.getInstance().isSignedIn());
        assertEquals(View.VISIBLE, view.findViewById(R.id.user_logged_out_container).getVisibility());
    }
}
