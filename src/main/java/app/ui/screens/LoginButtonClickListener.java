/*
 * Starts the Facebook login flow on click by building a throwaway LoginButton on the fragment's
 * context and calling performClick on it.
 */
package app.ui.screens;

import android.view.View;

import com.facebook.login.widget.LoginButton;

public final class LoginButtonClickListener implements View.OnClickListener {
    public final SignInFragment fragment;

    public LoginButtonClickListener( SignInFragment userLoginFragment) {
        this.fragment = userLoginFragment;
    }

    @Override
    public final void onClick(View view) {
        new LoginButton(this.fragment.getContext()).performClick();
    }
}
