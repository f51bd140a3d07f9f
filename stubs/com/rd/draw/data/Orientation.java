// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served on Maven Central here):
// the orientation the app names.
package com.rd.draw.data;

public enum Orientation {
    HORIZONTAL
}
