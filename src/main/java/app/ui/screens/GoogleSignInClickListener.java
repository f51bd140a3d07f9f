/*
 * Starts Google Sign-In on click: it builds the intent from the fragment's googleApiClient and
 * launches it from the home activity with request code 4753, so the result goes to that activity.
 */
package app.ui.screens;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.Auth;

public final class GoogleSignInClickListener
    implements android.view.View.OnClickListener
{

    public final SignInFragment fragment;

    public GoogleSignInClickListener(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(fragment.googleApiClient);
        fragment.getHomeActivity().startActivityForResult(intent, 4753);
    }
}
