/*
 * Handles the result of a Firebase sign-in started by SignInFragment. On success it writes the
 * user's profile fields under users/<uid> in Realtime Database and notifies AuthManager listeners.
 * A user with no email is then signed out with a toast and a failure event; any other user has
 * tagged places and favourites loaded from that node and registration analytics recorded. On
 * failure it handles an account collision by signing out, otherwise it shows the exception message
 * or a generic failure. The account view is refreshed at the end except on the no-email path,
 * which returns early.
 */
package app.ui.screens;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Toast;

import n.a.a.analytics.Analytics;
import app.favourites.AuthManager;
import app.favourites.FavouriteManager;
import app.favourites.FavouritesLoader;
import app.favourites.TaggedPlacesLoader;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuthUserCollisionException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.UserInfo;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Date;
import java.util.List;
import java.util.Objects;

import uk.co.teldera.tokyometro.R;

public class SignInCompleteListener implements OnCompleteListener<AuthResult> {
    public final SignInFragment fragment;

    public SignInCompleteListener(final SignInFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onComplete(final Task<AuthResult> task) {
        if (task.isSuccessful()) {
            final FirebaseUser user = this.fragment.firebaseAuth.getCurrentUser();
            final AuthManager authManager = AuthManager.getInstance();
            Objects.requireNonNull(authManager);
            final List<? extends UserInfo> list = user.getProviderData();
            // The first provider's id, or an empty string when the user has no provider data.
            final String providerId = list.size() > 0 ? list.get(0).getProviderId() : "";
            final DatabaseReference mDatabase = FirebaseDatabase.getInstance().getReference("users").child(user.getUid());
            mDatabase.child("displayName").setValue(user.getDisplayName());
            mDatabase.child("email").setValue(user.getEmail());
            // String.valueOf turns a missing photo URL into the text "null".
            mDatabase.child("image").setValue(String.valueOf(user.getPhotoUrl()));
            mDatabase.child("provider").setValue(providerId);
            // Listeners are notified before the email check, so they run even for a user who is
            // signed out just below.
            authManager.notifyListeners();
            // Without an email the user is signed out, but the profile fields written above stay
            // in the database.
            if (user.getEmail() == null) {
                AuthManager.getInstance().signOut(this.fragment.googleApiClient);
                Toast.makeText(this.fragment.getContext(), R.string.email_sign_in_failed, Toast.LENGTH_LONG).show();
                final Bundle bundle = new Bundle();
                bundle.putString("reason", "email");
                bundle.putString("provider", this.fragment.providerName);
                Analytics.logFirebaseEventIfEnabled("Firebase_failed_to_sign_in", bundle);
                return;
            }
            else {
                // Each loader gets a single read of the whole user node.
                FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).addListenerForSingleValueEvent(new TaggedPlacesLoader(fragment));
                FirebaseDatabase.getInstance().getReference("users").child(user.getUid()).addListenerForSingleValueEvent(new FavouritesLoader());
                // The task can finish after the fragment has detached; then preferences and
                // analytics are skipped.
                if (fragment.getActivity() != null) {
                    final SharedPreferences sharedPreferences = fragment.getActivity().getSharedPreferences("firebasecounters", Context.MODE_PRIVATE);
                    final Bundle bundle = new Bundle();
                    bundle.putInt("Days_Since_Install", sharedPreferences.getInt("Days_Since_Install", 0));
                    Analytics.logFirebaseEventIfEnabled("Register_Account", bundle);
                    // 0 means no registration time is stored yet, so the first recorded time is
                    // kept across later sign-ins.
                    if (sharedPreferences.getLong("dateRegistered", 0L) == 0L) {
                        final SharedPreferences.Editor edit = sharedPreferences.edit();
                        edit.putLong("dateRegistered", new Date().getTime());
                        edit.apply();
                    }
                    Analytics.logUserProperty("Registered_User", "true");
                    final Bundle signedInBundle = new Bundle();
                    signedInBundle.putInt("favourite_routes_count", FavouriteManager.loadFavourites().size());
                    signedInBundle.putString("provider", fragment.providerName);
                    Analytics.logFirebaseEventIfEnabled("Firebase_signed_in", signedInBundle);
                }
            }
        }
        else {
        	// Raised when another sign-in method already uses the credential's email; the user is
        	// signed out and the reason is logged as "provider".
        	if(task.getException() instanceof FirebaseAuthUserCollisionException){
                Toast.makeText(this.fragment.getContext(), R.string.email_sign_in_author, Toast.LENGTH_LONG).show();
                AuthManager.getInstance().signOut(this.fragment.googleApiClient);
                final Bundle bundle = new Bundle();
                bundle.putString("reason", "provider");
                bundle.putString("provider", this.fragment.providerName);
                Analytics.logFirebaseEventIfEnabled("Firebase_failed_to_sign_in", bundle);
            }
        	else {
                // When an exception message is shown, no analytics event is logged.
                if (task.getException() != null) {
                    Toast.makeText(this.fragment.getContext(), task.getException().getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
                else {
                    Toast.makeText(this.fragment.getContext(), R.string.sign_in_failed, Toast.LENGTH_LONG).show();
                    final Bundle bundle = new Bundle();
                    bundle.putString("reason", "other");
                    bundle.putString("provider", this.fragment.providerName);
                    Analytics.logFirebaseEventIfEnabled("Firebase_failed_to_sign_in", bundle);
                }
            }
        }
        this.fragment.refreshAccountView();
    }
}
