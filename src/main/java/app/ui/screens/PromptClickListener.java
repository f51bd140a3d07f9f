package app.ui.screens;

import android.view.View;

public final class PromptClickListener implements View.OnClickListener {
    public final SignInFragment fragment;

    public PromptClickListener( SignInFragment userLoginFragment) {
        this.fragment = userLoginFragment;
    }

    @Override
    public final void onClick(View view) {
        SignInFragment userLoginFragment = this.fragment;
        new com.twitter.sdk.android.core.identity.TwitterAuthClient().authorize(userLoginFragment.getHomeActivity(), new TwitterLoginCallback(userLoginFragment));
    }
}
