/*
 * Accept-button click handler: applies a positive choice to the fragment, unlocks pager swiping
 * and logs the press.
 */
package app.onboarding.updates;

import android.view.View;

import n.a.a.analytics.Analytics;

public final class AcceptClickListener
implements View.OnClickListener {
    public final WhatsNewFragment fragment;

    public AcceptClickListener(WhatsNewFragment whatsNewFragment) {
        this.fragment = whatsNewFragment;
    }

    @Override
    public final void onClick(View view) {
        Boolean accepted = Boolean.TRUE;
        // May finish the activity when purchases exist; otherwise moves the pager to the last
        // page.
        fragment.applyChoice(accepted);
        fragment.swipeLocked = accepted;
        Analytics.logFlurryEvent("Onboarding Updates Crash/Analytics - Accept Pressed");
    }
}
