package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.TwitterAuthProvider;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;

import n.a.a.analytics.Analytics;

/**
 * Signs the user in to Firebase after a Twitter login
 */
public class TwitterLoginCallback extends f.l.d.a.a.c<f.l.d.a.a.q> {

    public final SignInFragment loginFragment;

    public TwitterLoginCallback(final SignInFragment loginFragment) {
        super();
        this.loginFragment = loginFragment;
    }

    /**
     * Twitter login failed.
     */
    @Override
    public void c(TwitterException notLoggedIn) {
        // Do nothing.
    }

    /**
     * User has successfully authenticated.
     */
    @Override
    public void d(f.l.d.a.a.h_2<f.l.d.a.a.q> twitterSession) {

        final f.l.d.a.a.q session =
            (f.l.d.a.a.q) ((f.l.d.a.a.g_2) f.l.d.a.a.o.c().b).b();
        f.l.d.a.a.r.j_2 authClient = new f.l.d.a.a.r.j_2();
        authClient.b(session, new f.l.d.a.a.c<String>() {
            /**
             * if failed to get email/user info
             */
            @Override
            public void c(TwitterException notLoggedIn) {
                notLoggedIn.printStackTrace();
            }

            /**
             * success case for getting user email
             */
            @Override
            public void d(f.l.d.a.a.h_2<String> twitterSession) {
                // get credentials
                AuthCredential credential;
                f.l.d.a.a.a authToken = session.a_4;
                credential =
                    TwitterAuthProvider.getCredential(((TwitterAuthToken) authToken).b,
                        ((TwitterAuthToken) authToken).c);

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
                editor.apply();

                // set user property for Firebase
                Analytics.logUserProperty("Logged_in_via_Twitter", "true");
            }
        });
    }
}
