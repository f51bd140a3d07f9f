/*
 * Posted task for the free-trial screen that animates the upgrade button, then focuses it and
 * sends an accessibility focus event so screen readers land on it.
 */
package app.subscription;

import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;

public final class ViewAnimationRunnable implements Runnable {
    public final FreeTrialScreen presenter;
    public final Animation animation;

    public ViewAnimationRunnable(FreeTrialScreen presenter, Animation animation) {
        this.presenter = presenter;
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Any failure, such as an unbound button, is printed and ignored.
        try {
            presenter.upgradeButton.startAnimation(animation);
            presenter.upgradeButton.requestFocus();
            presenter.upgradeButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
