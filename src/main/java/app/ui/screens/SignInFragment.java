/*
 * Profile screen where the user signs in to Firebase through Google, Facebook or Twitter and, once
 * signed in, sees their account details and their home and work places. onCreateView binds the
 * views, builds each provider's flow and registers the fragment with AuthManager. Provider results
 * come back through onActivityResult, which dispatches on the request code; each success becomes
 * an AuthCredential passed to Firebase. refreshAccountView redraws the whole signed-in or
 * signed-out state from AuthManager and PlaceHelper. It runs on creation, on resume, after
 * credential sign-in and from both listener callbacks. onDestroy undoes the listener registration
 * and the Google auto-manage that onCreateView set up, so it expects onCreateView to have run.
 */
package app.ui.screens;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.Validate;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.TwitterAuthProvider;
import com.google.firebase.auth.UserInfo;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.PersistedSessionManager;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthException;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.AuthHandler;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import app.support.PlaceHelper;

import java.util.List;
import java.util.Objects;

import n.a.a.analytics.Analytics;
import app.favourites.AuthManager;
import app.favourites.FavouritesRepository;
import app.support.Logger;
import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.model.SearchableLocation;
import uk.co.teldera.isubway.ui.HomeActivity;
import uk.co.teldera.tokyometro.R;

public class SignInFragment extends BaseFragment implements AuthManager.AuthListener,
        FavouritesRepository.TaggedPlacesCallback
{
    public FirebaseAuth          firebaseAuth;
    public GoogleApiClient       googleApiClient;
    public CallbackManager       callbackManager;
    public String                providerName = "";

    /**
     * Exactly one of these two containers is visible at a time; refreshAccountView swaps them
     * according to AuthManager.isSignedIn().
     */
    public LinearLayout loggedInContainer;
    public LinearLayout loggedOutContainer;

    public TextView  accountName;
    public TextView  accountEmail;
    public ImageView accountAvatar;
    public TextView  signInProvider;
    public TextView  homeStop;
    public TextView  workStop;
    public ImageView homeRemove;
    public ImageView workRemove;

    /**
     * Kept as a field because onActivityResult reads this button's auth client to complete the
     * Twitter flow.
     */
    public TwitterLoginButton twitterLoginButton;

    public SignInFragment() { /* Required empty public constructor */ }

    /**
     * Bolds only the first occurrence of the first provider name found, checked in the order
     * Google, Facebook, Twitter. For example, in "Sign in with Google" the name starts at index
     * 13, so the span covers 13 to 19. Text containing none of the names is left unchanged. The
     * text is rebuilt from toString(), so any spans it already had are dropped.
     */
    public final void boldProviderName(TextView tv)
    {
        if ( tv.getText().toString().contains("Google") )
        {
            SpannableString spanString = new SpannableString(tv.getText().toString());
            spanString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    tv.getText().toString().indexOf("Google"),
                    tv.getText().toString().indexOf("Google") + "Google".length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(spanString);
        }

        else if ( tv.getText().toString().contains("Facebook") )
        {
            SpannableString spanString = new SpannableString(tv.getText().toString());
            spanString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    tv.getText().toString().indexOf("Facebook"),
                    tv.getText().toString().indexOf("Facebook") + "Facebook".length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(spanString);
        }

        else if ( tv.getText().toString().contains("Twitter") )
        {
            SpannableString spanString = new SpannableString(tv.getText().toString());
            spanString.setSpan(
                    new StyleSpan(Typeface.BOLD),
                    tv.getText().toString().indexOf("Twitter"),
                    tv.getText().toString().indexOf("Twitter") + "Twitter".length(),
                    Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            tv.setText(spanString);
        }
    }

    /**
     * Re-reads every value from AuthManager and PlaceHelper on each call, so it can be called
     * repeatedly. It depends on all view fields having been bound in onCreateView.
     */
    public final void refreshAccountView()
    {
        if ( AuthManager.getInstance().isSignedIn() )
        {
            loggedInContainer.setVisibility(View.VISIBLE);
            loggedOutContainer.setVisibility(View.GONE);

            String photoUrl = AuthManager.getInstance().getUserPhotoUrl();
            // user is dereferenced further down without a null check, so isSignedIn() being true
            // must mean a current user exists.
            FirebaseUser user = AuthManager.getInstance().getCurrentUser();

            accountName.setText(AuthManager.getInstance().getUserDisplayName());
            accountEmail.setText(AuthManager.getInstance().getUserEmail());

            // A non-empty photo URL is loaded with Glide. A null or empty one falls back to an
            // avatar bitmap generated by AuthManager.
            if ( photoUrl != null && photoUrl.length() > 0 )
            {
                // Any exception while setting up the load is caught and printed, including the
                // requireNonNull failure when the fragment has no HomeActivity. In that case the
                // avatar keeps whatever image it had before.
                try
                {
                    RequestOptions requestOptions = new RequestOptions().centerCrop();
                    final HomeActivity activity = getHomeActivity();
                    Objects.requireNonNull(activity,
                            "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");

                    // The request manager is obtained for the activity, so Glide ties the load to
                    // that activity's lifecycle.
                    RequestBuilder<Bitmap> requestBuilder = Glide.get(activity)
                        .getRequestManagerRetriever()
                        .get(activity)
                        .asBitmap();

                    requestBuilder.load(photoUrl);
                    // Centre-cropped bitmap is delivered to a RoundedImageTarget wrapping
                    // accountAvatar.
                    requestBuilder.apply(requestOptions)
                        .into(new RoundedImageTarget(this, accountAvatar));
                }

                catch ( Exception e )
                { e.printStackTrace(); }
            }

            else
            { accountAvatar.setImageBitmap(AuthManager.getInstance().createAvatarBitmap(200)); }


            List<? extends UserInfo> providerData = user.getProviderData();

            // Every provider entry overwrites the label, so the last entry decides it. With
            // entries [google.com, password], for example, the Google text is set and then blanked
            // by the default branch.
            for ( UserInfo info : providerData )
            {
                String id = info.getProviderId();

                switch ( id )
                {
                    case "google.com":

                        signInProvider.setText(R.string.signed_in_with_google);
                        break;

                    case "facebook.com":

                        signInProvider.setText(R.string.signed_in_with_facebook);
                        break;

                    case "twitter.com":

                        signInProvider.setText(R.string.signed_in_with_twitter);
                        break;

                    default:

                        signInProvider.setText("");
                        providerName = "";
                        break;
                }
            }


            // A null title means no place is tagged. The row then shows the "set place" prompt and
            // hides its remove icon.
            String hometag = PlaceHelper.getTaggedPlaceTitle("home");
            String worktag = PlaceHelper.getTaggedPlaceTitle("work");

            if ( hometag != null )
            {
                homeStop.setText(hometag);
                homeRemove.setVisibility(View.VISIBLE);
            }

            else
            {
                homeStop.setText(R.string.set_home_place);
                homeRemove.setVisibility(View.GONE);
            }

            if ( worktag != null )
            {
                workStop.setText(worktag);
                workRemove.setVisibility(View.VISIBLE);
            }

            else
            {
                workStop.setText(R.string.set_work_place);
                workRemove.setVisibility(View.GONE);
            }


            Logger.info("UserLoginFragment", "User signed in");
        }

        else
        {
            // Only visibility changes here; the signed-in views keep their old text, hidden until
            // the next sign-in redraw.
            loggedOutContainer.setVisibility(View.VISIBLE);
            loggedInContainer.setVisibility(View.GONE);

            Logger.info("UserLoginFragment", "User NOT signed in");
        }
    }

    /**
     * Completion callback that simply redraws so newly available data appears.
     */
    @Override
    public void onComplete()
    { refreshAccountView(); }

    /**
     * Starts the asynchronous Firebase sign-in with a listener scoped to the fragment's activity.
     * refreshAccountView then runs at once, before the task finishes, so it shows the state from
     * before sign-in. The completion is handled by SignInCompleteListener.
     */
    public static void signInWithCredential(final SignInFragment c, AuthCredential credential)
    {
        c.firebaseAuth.signInWithCredential(credential)
            .addOnCompleteListener(c.getActivity(), new SignInCompleteListener(c));

        c.refreshAccountView();
    }


    /**
     * Dispatches on the request code. 4753 handles the Google sign-in result, 64206 goes to the
     * Facebook callback manager and 140 completes Twitter authorization. 3463 and 5984 receive a
     * place chosen for home or work.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if ( requestCode == 4753 )
        {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);

            // The preference flag and user property below are written on any successful result,
            // even when the account is null and no Firebase sign-in starts.
            if ( result.isSuccess() )
            {
                GoogleSignInAccount account = result.getSignInAccount();

                if ( account != null )
                {
                    // The ID token exists because the options in onCreateView call requestIdToken;
                    // no access token is passed.
                    AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
                    firebaseAuth.signInWithCredential(credential).addOnCompleteListener(getActivity(), new SignInCompleteListener(SignInFragment.this));
                    refreshAccountView();
                }

                // apply() writes asynchronously; the flag loggedInWithG records a Google login in
                // the "firebasecounters" preferences.
                SharedPreferences settings = getHomeActivity().getSharedPreferences(
                        "firebasecounters", Context.MODE_PRIVATE
                );

                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("loggedInWithG", true);
                editor.apply();

                Analytics.logUserProperty("Logged_in_via_G", "true");
            }

            else
            {
                // A failed Google result shows a toast and logs a failure event with reason
                // "other" for provider google.com.
                Toast.makeText(getContext(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                Bundle bundle = new Bundle();
                bundle.putString("reason", "other");
                bundle.putString("provider", "google.com");
                Analytics.logFirebaseEventIfEnabled("Firebase_failed_to_sign_in", bundle);
            }
        }

        else
        if ( requestCode == 64206 )
        {
            // Hand the result to the registered Facebook callback, falling back to the static ones
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }

        else
        if ( requestCode == 140 )
        {
            // Complete the pending Twitter authorization
            TwitterLoginButton button = twitterLoginButton;
            // Throws if the button's auth client has no config, before any Twitter handling
            // starts.
            Objects.requireNonNull(button.getTwitterAuthClient().authConfig);

            if ( requestCode == 140 )
            {
                TwitterAuthClient authClient = button.getTwitterAuthClient();
                Objects.requireNonNull(authClient);
                com.twitter.sdk.android.core.Logger twitterLogger = Twitter.getLogger();
                String message = "onActivityResult called with " + requestCode + " " + resultCode;

                if ( twitterLogger.isLoggable(Log.DEBUG) )
                { Log.d("Twitter", message, null); }

                // With no authorization pending, only an error is logged and the result is
                // dropped.
                if ( authClient.authState.authHandlerRef.get() == null )
                {
                    if ( Twitter.getLogger().isLoggable(Log.ERROR) )
                    { Log.e("Twitter", "Authorize not in progress", null); }
                }

                else
                {
                    AuthHandler authRequest = authClient.authState.authHandlerRef.get();

                    if ( authRequest != null )
                    {
                        boolean handled = false;

                        // The pending handler is consumed only when its request code matches. It
                        // is then cleared even if it has no callback, so the same authorization
                        // cannot be completed twice; with a mismatch it stays pending.
                        if ( authRequest.requestCode == requestCode )
                        {
                            Callback twitterCallback = authRequest.callback;

                            if ( twitterCallback != null )
                            {
                                // This branch reads extras from data without a null check, so a
                                // RESULT_OK reply must carry an intent. A missing user_id extra
                                // becomes 0.
                                if ( resultCode == Activity.RESULT_OK )
                                {
                                    String token = data.getStringExtra("tk");
                                    String secret = data.getStringExtra("ts");
                                    String screenName = data.getStringExtra("screen_name");
                                    long userId = data.getLongExtra("user_id", 0L);
                                    twitterCallback.success(new Result<>(new TwitterSession(new TwitterAuthToken(token,
                                            secret), userId, screenName), null));
                                }

                                else
                                if ( data != null && data.hasExtra("auth_error") )
                                { twitterCallback.failure((TwitterAuthException) data.getSerializableExtra("auth_error")); }

                                else
                                { twitterCallback.failure(new TwitterAuthException("Authorize failed.")); }
                            }

                            handled = true;
                        }

                        if ( handled )
                        { authClient.authState.authHandlerRef.set(null); }
                    }
                }
            }
        }

        else
        if ( (requestCode == 3463) ||
             (requestCode == 5984) )
        {
            // No intent, as when the search is cancelled, means no place was chosen and nothing
            // changes.
            if ( data == null )
                return;

            // The parcelable extra is assumed present; loc is used without a null check.
            SearchableLocation loc = data.getParcelableExtra("SEARCH_RESULT_PARCELABLE");

            // Results of type USER_LOGIN are ignored and no tag is stored.
            if ( loc.getType() != SearchableLocation.Type.USER_LOGIN )
            {
                Bundle b = new Bundle();

                // 3463 tags the location "home" and 5984 tags it "work". The tag is set before
                // storing, so both the PlaceHelper copy and the repository copy carry it.
                if ( requestCode == 3463 )
                {
                    loc.setLocationTag("home");
                    b.putString("place", "home");
                }

                else
                if ( requestCode == 5984 )
                {
                    loc.setLocationTag("work");
                    b.putString("place", "work");
                }

                b.putString("interaction", "add/change");
                b.putString("source", "profile");

                Analytics.logFirebaseEventIfEnabled("Favourite_place_edited", b);
                PlaceHelper.storeTaggedPlace(loc);

                FavouritesRepository.getInstance().addTaggedPlace(loc);
            }
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Sets the host activity's title to the profile string as soon as the fragment attaches.
        activity.setTitle(getString(R.string.profile));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.user_login_layout, container, false);
        // The toolbar height becomes the top padding so the content starts below it. Before the
        // toolbar is laid out getHeight() is 0, and no space is added.
        int extraheight = getHomeActivity().toolbar.getHeight();

        view.setPadding(
            view.getPaddingStart(),
            extraheight,
            view.getPaddingEnd(),
            view.getPaddingBottom()
        );


        loggedInContainer = view.findViewById(R.id.user_logged_in_container);
        loggedOutContainer = view.findViewById(R.id.user_logged_out_container);

        // Each provider label is set first and then passed to boldProviderName, which needs the
        // final text to find the name.
        TextView tv = view.findViewById(R.id.google_signin_with);
        tv.setText(R.string.sign_in_with_google);
        boldProviderName(tv);

        tv = view.findViewById(R.id.facebook_signin_with);
        tv.setText(R.string.sign_in_with_facebook);
        boldProviderName(tv);

        tv = view.findViewById(R.id.twitter_signin_with);
        tv.setText(R.string.sign_in_with_twitter);
        boldProviderName(tv);

        // The SDK login buttons are hidden; the custom RelativeLayout rows below start the flows
        // through their click listeners.
        LoginButton fbLoginButton = view.findViewById(R.id.login_button);
        fbLoginButton.setVisibility(View.GONE);

        twitterLoginButton = view.findViewById(R.id.login_button_twitter);
        twitterLoginButton.setVisibility(View.GONE);

        Button   signout = view.findViewById(R.id.sign_out_button);

        accountName = view.findViewById(R.id.user_account_name);
        accountEmail = view.findViewById(R.id.user_account_email);
        accountAvatar = view.findViewById(R.id.user_account_avatar);
        // homeRemove and workRemove are assigned inline in the listener lines below; they must be
        // set before the closing refreshAccountView call uses them.
        signInProvider = view.findViewById(R.id.sign_in_provider);
        ((TextView)view.findViewById(R.id.home_title)).setText(R.string.home);
        ((TextView)view.findViewById(R.id.work_title)).setText(R.string.work);
        ((TextView)view.findViewById(R.id.email_title)).setText(R.string.email);

        homeStop = view.findViewById(R.id.home_stop);
        workStop = view.findViewById(R.id.work_stop);

        ((LinearLayout)view.findViewById(R.id.work_select)).setOnClickListener(new SearchClickListener(this));
        ((LinearLayout)view.findViewById(R.id.home_select)).setOnClickListener(new OpenSearchClickListener(this));
        ((homeRemove = view.findViewById(R.id.home_remove))).setOnClickListener(new HomePlaceClickListener(this));
        ((workRemove = view.findViewById(R.id.work_remove))).setOnClickListener(new RemoveWorkPlaceListener(this));


        // Tagged places are only loaded for a signed-in user, with this fragment passed as the
        // callback.
        if ( AuthManager.getInstance().isSignedIn() )
        { PlaceHelper.loadTaggedPlaces(this); }


        firebaseAuth = FirebaseAuth.getInstance();

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // The client is built only once per fragment instance. enableAutoManage allows a single
        // client per id on an activity, so rebuilding it when the view is recreated would fail.
        // The cast requires the host context to be a FragmentActivity.
        if ( googleApiClient == null )
        {
            googleApiClient = new GoogleApiClient.Builder(SubwayApplication.getContext())
                .enableAutoManage((androidx.fragment.app.FragmentActivity)getContext(), new GoogleApiClient.OnConnectionFailedListener()
                {
                    @Override
                    public void onConnectionFailed(ConnectionResult connectionResult)
                    { Logger.info("UserLoginFragment", "Google Connection Failed"); }
                })

                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        }

        RelativeLayout rl = view.findViewById(R.id.google_signin_button);
        rl.setOnClickListener(new GoogleSignInClickListener(this));

        // Facebook login setup
        callbackManager = new CallbackManagerImpl();
        fbLoginButton.setReadPermissions("public_profile", "email");

        // Register the login callback with the callback manager
        CallbackManager manager = callbackManager;
        FacebookCallback<LoginResult> facebookCallback = new FacebookCallback<LoginResult>()
        {
            @Override
            public void onSuccess(LoginResult loginResult)
            {
                // A successful Facebook login is turned into a Firebase credential from its access
                // token.
                AuthCredential credential = FacebookAuthProvider.getCredential(loginResult.getAccessToken().getToken());
                signInWithCredential(SignInFragment.this, credential);
            }

            @Override
            public void onCancel()
            { Logger.info("UserLoginFragment", "Facebook login cancelled"); }

            @Override
            public void onError(FacebookException exception)
            { exception.printStackTrace(); }
        };
        LoginManager loginManager = LoginManager.getInstance();
        Objects.requireNonNull(loginManager);

        // Guards the cast below; with the instance created just above the check holds.
        if ( !(manager instanceof CallbackManagerImpl) )
        { throw new FacebookException("Unexpected CallbackManager, please use the provided Factory."); }

        CallbackManagerImpl managerImpl = (CallbackManagerImpl) manager;
        int loginRequestCode = CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
        // Registered under the SDK's login request code, this callback forwards the result to
        // LoginManager, which then invokes facebookCallback.
        CallbackManagerImpl.Callback loginCallback = (resultCode, data) -> loginManager.onActivityResult(resultCode, data, facebookCallback);
        Objects.requireNonNull(managerImpl);
        Validate.notNull(loginCallback, "callback");
        managerImpl.registerCallback(loginRequestCode, loginCallback);

        rl = view.findViewById(R.id.facebook_signin_button);
        rl.setOnClickListener(new LoginButtonClickListener(this));

        twitterLoginButton.setCallback(new Callback<TwitterSession>()
        {
            @Override
            public void failure(TwitterException exception)
            { exception.printStackTrace(); }

            @Override
            public void success(Result<TwitterSession> result)
            {
                // The session is taken from TwitterCore's active session rather than from result.
                // The email request must succeed before the Firebase credential is built, so an
                // email failure means no sign-in.
                final TwitterSession s = (TwitterSession) ((PersistedSessionManager) TwitterCore.getInstance().getSessionManager()).getActiveSession();

                (new TwitterAuthClient()).requestEmail(s, new Callback<String>()
                {
                    @Override
                    public void failure(TwitterException exception)
                    { exception.printStackTrace(); }

                    @Override
                    public void success(Result<String> result)
                    {
                        // The Firebase credential is made from the session's OAuth token and
                        // secret.
                        AuthCredential credential = TwitterAuthProvider.getCredential(
                                s.getAuthToken().token,
                                s.getAuthToken().secret
                        );

                        signInWithCredential(SignInFragment.this, credential);
                    }
                });
            }
        });

        rl = view.findViewById(R.id.twitter_signin_button);
        rl.setOnClickListener(new PromptClickListener(this));

        // Sign-out is delegated entirely to AuthManager, together with the Google client so it can
        // sign out of Google as well.
        signout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            { AuthManager.getInstance().signOut(googleApiClient); }
        });

        firebaseAuth = FirebaseAuth.getInstance();
        // Registration here is paired with the removal in onDestroy.
        AuthManager.getInstance().listeners.add(this);

        Context context   = SubwayApplication.instance.getApplicationContext();
        SharedPreferences settings = context.getSharedPreferences(
                "account_prefs", Context.MODE_PRIVATE
        );

        SharedPreferences.Editor editor = settings.edit();
        // Records that the account screen has been viewed; this runs on every view creation.
        editor.putBoolean("viewed_account_screen", true);
        editor.apply();

        // The drawer is refreshed only after the flag above is written.
        getHomeActivity().drawerMenu.refreshDrawerItems();
        // Final redraw, after every view field has been bound.
        refreshAccountView();
        return view;
    }

    /**
     * googleApiClient is only built in onCreateView, so this assumes that method has run.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        AuthManager.getInstance().listeners.remove(this);
        googleApiClient.stopAutoManage(getHomeActivity());
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Redraws on every resume, so changes made while away, such as a finished sign-in, show
        // up.
        refreshAccountView();

        Bundle b = new Bundle();
        b.putString("View_profile", "View Profile");
        Analytics.logFirebaseEventIfEnabled("View_profile", b);
    }

    /**
     * Redraws whenever AuthManager reports a user change.
     */
    @Override
    public void onUserChanged()
    { refreshAccountView(); }
}
