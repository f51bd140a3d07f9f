package app.ui.screens;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.Auth;

public final class GoogleSignInClickListener
    implements android.view.View.OnClickListener
{

    public final UserLoginFragment fragment;

    public GoogleSignInClickListener(UserLoginFragment userloginfragment) {
        fragment = userloginfragment;
    }

    @Override
    public final void onClick(View view) {
        UserLoginFragment userloginfragment = fragment;
        Intent intent = Auth.GoogleSignInApi.getSignInIntent(userloginfragment.googleApiClient);
        userloginfragment.getHomeActivity().startActivityForResult(intent, 4753);
    }
}
