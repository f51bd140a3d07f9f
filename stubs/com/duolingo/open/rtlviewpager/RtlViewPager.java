// Stand-in for RtlViewPager (com.duolingo.open:rtl-viewpager, not served on Maven Central here): the
// plainest androidx ViewPager subclass; pages are not mirrored in right-to-left layouts.
package com.duolingo.open.rtlviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class RtlViewPager extends ViewPager {

    public RtlViewPager(Context context) {
        super(context);
    }

    public RtlViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
