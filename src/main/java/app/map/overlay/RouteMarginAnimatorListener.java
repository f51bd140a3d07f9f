/*
 * Animator update listener that moves the fragment's content frame by setting its top margin to
 * the current animated value on each frame.
 */
package app.map.overlay;

import android.animation.ValueAnimator;
import android.widget.RelativeLayout;

public final class RouteMarginAnimatorListener implements ValueAnimator.AnimatorUpdateListener {

    public final MXMapFragment fragment;

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) fragment.contentFrame.getLayoutParams();
        // The cast assumes an animator producing Integer values, such as one built with
        // ValueAnimator.ofInt.
        params.setMargins(0, (Integer) animation.getAnimatedValue(), 0, 0);
        fragment.contentFrame.setLayoutParams(params);
    }

    public RouteMarginAnimatorListener(MXMapFragment fragment) {
        this.fragment = fragment;
    }
}
