/*
 * Stores a vertical offset as a fraction of the layout's own height and applies it as a Y
 * translation. If the layout has no height yet, it waits for a one-shot pre-draw listener, which
 * applies the latest stored fraction once the layout has been measured.
 */
package uk.co.teldera.isubway.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewTreeObserver;

import androidx.percentlayout.widget.PercentRelativeLayout;

public class SlidingRelativeLayout extends PercentRelativeLayout {

    public float yFraction = 0.0f;
    public ViewTreeObserver.OnPreDrawListener preDrawListener = null;

    public SlidingRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void applyYFraction(SlidingRelativeLayout view, float yFraction) {
        view.setYFraction(yFraction);
    }

    private void setYFraction(float fraction) {
        this.yFraction = fraction;
        if (this.getHeight() == 0) {
            // Not laid out yet: apply the fraction once the height is known
            if (preDrawListener == null) {
                // The listener removes itself before reapplying, so it runs only once; it reads
                // the field yFraction, so several calls made before layout end up applying only
                // the last value set.
                preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                        applyYFraction(SlidingRelativeLayout.this, yFraction);
                        return true;
                    }
                };
                getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
            return;
        }
        // Example: a fraction of 0.5 with a height of 800 gives translationY 400, while 1.0 shifts
        // the layout down by its full height and 0 puts it back in place.
        this.setTranslationY(fraction * (float)this.getHeight());
    }

    public float getYFraction() {
        return this.yFraction;
    }
}
