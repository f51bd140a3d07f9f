// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served on Maven Central here):
// the indicator's drawing data, as read by app.ui.ViewUtils (the library's CoordinatesUtils copy).
package com.rd.draw.data;

import com.rd.animation.type.AnimationType;

public class Indicator {

    private int radius;
    private int padding;
    private int stroke;
    private int paddingLeft;
    private int paddingTop;
    private int count;
    private Orientation orientation = Orientation.HORIZONTAL;
    private AnimationType animationType;

    public int getRadius() {
        return radius;
    }

    public int getPadding() {
        return padding;
    }

    public int getStroke() {
        return stroke;
    }

    public int getPaddingLeft() {
        return paddingLeft;
    }

    public int getPaddingTop() {
        return paddingTop;
    }

    public int getCount() {
        return count;
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public AnimationType getAnimationType() {
        return animationType;
    }
}
