/*
 * Click handler that opens subscription management through the billing singleton, passing the host
 * activity of the held about fragment.
 */
package app.ui.screens;

import android.view.View;

import app.billing2.BillingHandler;

public final class FragmentClickListener implements View.OnClickListener {
    public final AboutFragment fragment;

    public FragmentClickListener( AboutFragment aboutFragment) {
        this.fragment = aboutFragment;
    }

    @Override
    public final void onClick(View view) {
        BillingHandler.getInstance().openSubscriptionManagement(this.fragment.getActivity());
    }
}
