/*
 * Applies each animated integer value as the top padding of the home activity's content layout,
 * keeping the other sides at zero.
 */
package app.ui.screens;

import android.animation.ValueAnimator;

import uk.co.teldera.isubway.ui.HomeActivity;

public final class PaddingAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final HomeActivity activity;

    public PaddingAnimatorListener(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        this.activity.contentLayout.setPadding(0, (Integer) animator.getAnimatedValue(), 0, 0);
    }

}
