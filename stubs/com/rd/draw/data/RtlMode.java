// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served on Maven Central here):
// the right-to-left mode the app names.
package com.rd.draw.data;

public enum RtlMode {
    On
}
