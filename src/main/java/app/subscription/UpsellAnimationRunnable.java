/*
 * Posted task that plays the given animation on the upsell screen's upgrade button, then focuses
 * the button and announces that focus to accessibility services.
 */
package app.subscription;

import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;

public final class UpsellAnimationRunnable implements Runnable {
    public final UpsellChoicesScreen presenter;
    public final Animation animation;

    public UpsellAnimationRunnable(UpsellChoicesScreen presenter, Animation animation) {
        this.presenter = presenter;
        this.animation = animation;
    }

    @Override
    public final void run() {
        // Failures, such as an unbound button, are printed and swallowed.
        try {
            presenter.upgradeButton.startAnimation(animation);
            presenter.upgradeButton.requestFocus();
            presenter.upgradeButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
