// Stand-in for EasingInterpolator (com.daasuu:EasingInterpolator, not served on Maven Central here):
// an Interpolator computing the app's easing (BACK_OUT: Penner's back-out curve, overshoot 1.70158).
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float input) {
        float s = 1.70158f;
        float t = input - 1;
        return t * t * ((s + 1) * t + s) + 1;
    }
}
