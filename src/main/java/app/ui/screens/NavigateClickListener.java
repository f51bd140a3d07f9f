/*
 * Click handler on the about screen that opens the fragment registered under
 * SubscriptionFragment.TAG, passing an empty bundle rather than null.
 */
package app.ui.screens;

import android.os.Bundle;
import android.view.View;

import app.subscription.SubscriptionFragment;

public final class NavigateClickListener
    implements android.view.View.OnClickListener
{

    public final AboutFragment fragment;

    public NavigateClickListener(AboutFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        Bundle bundle = new Bundle();
        fragment.getHomeActivity().showFragment(SubscriptionFragment.TAG, bundle, null);
    }
}
