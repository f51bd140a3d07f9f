/*
 * Advances the fragment's pager by one animated page per run, wrapping to the first page, and
 * stops with a log line once the fragment has no activity.
 */
package app.subscription;

import com.duolingo.open.rtlviewpager.RtlViewPager;

import app.support.Logger;

public final class PagerAutoScroll implements Runnable {
    public final SubscriptionFragment fragment;
    public final RtlViewPager pager;

    @Override
    public final void run() {
        SubscriptionFragment fragment = this.fragment;
        RtlViewPager pager = this.pager;
        if (fragment.getActivity() == null) {
            Logger.debug(SubscriptionFragment.TAG, "pager scroll stopped");
            return;
        }
        // With three subscriptions, page 2 becomes 3, which equals the size and wraps to 0; the
        // counter moves even when pager is null.
        fragment.currentPage++;
        if (fragment.currentPage == fragment.subscriptions.size()) {
            fragment.currentPage = 0;
        }
        if (pager != null) {
            pager.setCurrentItem(fragment.currentPage, true);
        }
    }

    public PagerAutoScroll(SubscriptionFragment fragment, RtlViewPager pager) {
        this.fragment = fragment;
        this.pager = pager;
    }
}
