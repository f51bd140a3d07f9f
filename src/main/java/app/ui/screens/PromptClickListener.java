package app.ui.screens;

import android.view.View;

public final class PromptClickListener implements View.OnClickListener {
    public final UserLoginFragment fragment;

    public PromptClickListener( UserLoginFragment userLoginFragment) {
        this.fragment = userLoginFragment;
    }

    @Override
    public final void onClick(View view) {
        UserLoginFragment userLoginFragment = this.fragment;
        new f.l.d.a.a.r.j_2().a(userLoginFragment.getHomeActivity(), new TwitterLoginCallback(userLoginFragment));
    }
}
