/*
 * Starts Twitter authorization on click, with the fragment's home activity as host and a
 * TwitterLoginCallback bound to the same fragment to receive the result.
 */
package app.ui.screens;

import android.view.View;

public final class PromptClickListener implements View.OnClickListener {
    public final SignInFragment fragment;

    public PromptClickListener( SignInFragment userLoginFragment) {
        this.fragment = userLoginFragment;
    }

    @Override
    public final void onClick(View view) {
        new com.twitter.sdk.android.core.identity.TwitterAuthClient().authorize(fragment.getHomeActivity(), new TwitterLoginCallback(fragment));
    }
}
