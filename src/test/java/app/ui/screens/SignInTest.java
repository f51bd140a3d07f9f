/*
 * Covers the sign-in screen's cancel and entry paths without a real provider answering. One test
 * cancels the Google sign-in, one cancels the Facebook login, and one follows the map search menu
 * to the sign-in screen as a signed-out user. Each test records the intent the activity starts for
 * a result, answers it through Robolectric's receiveResult, and then checks the toast, log line or
 * fragment that follows. The cancel tests also check that AuthManager still reports no signed-in
 * user.
 */
package app.ui.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.favourites.AuthManager;
import app.support.Logger;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.isubway.ui.SearchActivity;
import uk.co.teldera.tokyometro.R;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    @Test
    public void cancelledGoogleSignInLeavesTheUserSignedOut() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // showLogin adds the sign-in fragment; the idle commits it before getCurrentFragment is
        // read.
        activity.showLogin();
        ShadowLooper.idleMainLooper();
        SignInFragment fragment = (SignInFragment) activity.getCurrentFragment();
        View view = fragment.getView();
        // A signed-out user sees the logged-out container.
        assertEquals(View.VISIBLE, view.findViewById(R.id.user_logged_out_container).getVisibility());

        view.findViewById(R.id.google_signin_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The Google sign-in request is started with this request code. receiveResult routes the
        // reply back by matching the started intent.
        assertEquals(4753, started.requestCode);
        // Answering with RESULT_CANCELED and an empty intent takes the failure path, which shows
        // the sign-in-failed toast.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        ShadowLooper.idleMainLooper();

        assertEquals(activity.getString(R.string.sign_in_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(AuthManager.getInstance().isSignedIn());
        // The view captured before the reply must still show the logged-out container.
        assertEquals(View.VISIBLE, view.findViewById(R.id.user_logged_out_container).getVisibility());
    }

    @Test
    public void signedOutUserReachesSignInFromTheMapSearch() {
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // performIdentifierAction returns true only when the menu item's action ran; here that
        // action starts the search screen for a result.
        assertTrue(activity.toolbar.getMenu().performIdentifierAction(R.id.menu_search, 0));
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, request.intent).setup().get();
        // For a signed-out user, the first search row is the sign-in entry.
        assertEquals(activity.getString(R.string.search_sign_in), search.adapter.getItem(0));

        ((ListView) search.findViewById(R.id.search_results)).performItemClick(null, 0, 0);
        // The search screen's result intent is passed back to the home activity, which must then
        // switch to the sign-in fragment.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        ShadowLooper.idleMainLooper();

        assertTrue(activity.getCurrentFragment() instanceof SignInFragment);
    }

    @Test
    public void cancelledFacebookLoginEndsInItsCancelPath() {
        // Logger is enabled only around the login and its result, so that the cancel message
        // reaches ShadowLog.
        Logger.enabled = true;
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class).setup().get();
        activity.showLogin();
        ShadowLooper.idleMainLooper();
        ((SignInFragment) activity.getCurrentFragment()).getView().findViewById(R.id.facebook_signin_button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The Facebook button starts the Facebook SDK's own activity for a result.
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());

        // A cancel with null data must be handled without a result intent.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper();
        Logger.enabled = false;

        // The cancel path is checked through its log line under the fragment's log tag.
        assertTrue(ShadowLog.getLogsForTag("UserLoginFragment").stream().anyMatch(log -> log.msg.equals("Facebook login cancelled")));
        assertFalse(AuthManager.getInstance().isSignedIn());
    }
}
