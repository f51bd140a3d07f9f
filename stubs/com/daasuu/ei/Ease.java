// Stand-in for EasingInterpolator (com.daasuu:EasingInterpolator, not served on Maven Central here):
// the easing the app uses.
package com.daasuu.ei;

public enum Ease {
    BACK_OUT
}
