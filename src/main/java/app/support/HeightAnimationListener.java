/*
 * Drives a panel's height from a ValueAnimator. On each frame it writes the animated value into
 * the shared layout params and applies them again to host.view so the new height is laid out; the
 * animator must produce Integer values or the cast fails.
 */
package app.support;

import android.animation.ValueAnimator;
import android.view.ViewGroup;

public final class HeightAnimationListener
        implements ValueAnimator.AnimatorUpdateListener
{
    public final ViewGroup.LayoutParams params;
    public final AnimatedPanel host;

    public HeightAnimationListener(AnimatedPanel host, ViewGroup.LayoutParams params)
    {
        this.host = host;
        this.params = params;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator)
    {
        AnimatedPanel host = this.host;
        ViewGroup.LayoutParams layoutParams = params;
        layoutParams.height = (Integer) animator.getAnimatedValue();
        host.view.setLayoutParams(layoutParams);
    }
}
