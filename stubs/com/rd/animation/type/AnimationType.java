// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served on Maven Central here):
// the indicator animation types the app names.
package com.rd.animation.type;

public enum AnimationType {
    WORM
}
