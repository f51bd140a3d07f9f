// Stand-in for PageIndicatorView (com.romandanylyk:pageindicatorview, not served on Maven Central here):
// the plainest View that keeps the settings the app makes; it draws no dots.
package com.rd;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.rd.animation.type.AnimationType;
import com.rd.draw.data.RtlMode;

public class PageIndicatorView extends View {

    private AnimationType animationType;
    private RtlMode rtlMode;
    private int count;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationType(AnimationType type) {
        this.animationType = type;
    }

    public void setRtlMode(RtlMode mode) {
        this.rtlMode = mode;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
