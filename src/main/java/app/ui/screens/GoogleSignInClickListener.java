package app.ui.screens;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.Auth;

public final class GoogleSignInClickListener
    implements android.view.View.OnClickListener
{

    public final SignInFragment fragment;

    public GoogleSignInClickListener(SignInFragment userloginfragment) {
        fragment = userloginfragment;
    }

    @Override
    public final void onClick(View view) {
        SignInFragment userloginfragment = fragment;
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(userloginfragment.googleApiClient);
        userloginfragment.getHomeActivity().startActivityForResult(intent, 4753);
    }
}
