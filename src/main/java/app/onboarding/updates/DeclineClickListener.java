/*
 * Decline-button click handler: logs the press, applies a negative choice (analytics opt-out) and
 * then unlocks pager swiping.
 */
package app.onboarding.updates;

import android.view.View;

import n.a.a.analytics.Analytics;

public final class DeclineClickListener
implements View.OnClickListener {
    public final WhatsNewFragment fragment;

    public DeclineClickListener(WhatsNewFragment whatsNewFragment) {
        this.fragment = whatsNewFragment;
    }

    @Override
    public final void onClick(View view) {
        Analytics.logFlurryEvent("Onboarding Updates Crash/Analytics - Decline Pressed");
        fragment.applyChoice(Boolean.FALSE);
        // Set to true after either choice; the pager's touch listener then stops consuming
        // touches.
        fragment.swipeLocked = Boolean.TRUE;
    }
}
