package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.TwitterAuthProvider;
import com.twitter.sdk.android.core.AuthToken;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.PersistedSessionManager;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import n.a.a.analytics.Analytics;

/**
 * Signs the user in to Firebase after a Twitter login
 */
public class TwitterLoginCallback extends Callback<TwitterSession> {

    public final SignInFragment loginFragment;

    public TwitterLoginCallback(final SignInFragment loginFragment) {
        super();
        this.loginFragment = loginFragment;
    }

    /**
     * Twitter login failed.
     */
    @Override
    public void failure(TwitterException notLoggedIn) {
        // Do nothing.
    }

    /**
     * User has successfully authenticated.
     */
    @Override
    public void success(Result<TwitterSession> twitterSession) {

        // The session is read from TwitterCore's active session rather than the Result passed in;
        // the cast assumes the session manager is a PersistedSessionManager.
        final TwitterSession session =
            (TwitterSession) ((PersistedSessionManager) TwitterCore.getInstance().getSessionManager()).getActiveSession();
        TwitterAuthClient authClient = new TwitterAuthClient();
        // Firebase sign-in starts only after the email request succeeds; if it fails the stack
        // trace is printed and the user is not signed in. The email itself is not used.
        authClient.requestEmail(session, new Callback<String>() {
            /**
             * if failed to get email/user info
             */
            @Override
            public void failure(TwitterException notLoggedIn) {
                notLoggedIn.printStackTrace();
            }

            /**
             * success case for getting user email
             */
            @Override
            public void success(Result<String> twitterSession) {
                // get credentials
                AuthCredential credential;
                AuthToken authToken = session.getAuthToken();
                // Both casts assume the session token is a TwitterAuthToken; its token and secret
                // form the Firebase credential.
                credential =
                    TwitterAuthProvider.getCredential(((TwitterAuthToken) authToken).token,
                        ((TwitterAuthToken) authToken).secret);

                // sign the user in with the specified credential
                SignInFragment.signInWithCredential(loginFragment, credential);

                // commit firebase preference counters
                SharedPreferences sharedPref =
                    loginFragment.getHomeActivity().getSharedPreferences(
                        "firebasecounters", Context.MODE_PRIVATE);

                // commit changes
                SharedPreferences.Editor editor = sharedPref.edit();

                // user has logged in previously
                editor.putBoolean("loggedInWithTwitter", true);
                // The flag is written as soon as the sign-in call returns, not after sign-in is
                // confirmed.
                editor.apply();

                // set user property for Firebase
                Analytics.logUserProperty("Logged_in_via_Twitter", "true");
            }
        });
    }
}
