/*
 * A view Animation that rewrites the top margin of the overlay's bottom panel and reapplies the
 * layout params on each frame. The panel therefore moves through relayout rather than a drawing
 * transform.
 */
package app.subscription;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;

public class TopMarginAnimation extends Animation {
  public final int topStart;
  public final PurchaseOverlayController overlay;

  // Moves the panel's top margin from its start value to zero.
  @Override public void applyTransformation(float interpolatedTime, Transformation t) {
    PurchaseOverlayController overlay1 = overlay;
    RelativeLayout.LayoutParams layoutParams =
        (RelativeLayout.LayoutParams) overlay1.bottomPanel.getLayoutParams();
    int topStart = this.topStart;
    // The margin changes linearly with interpolatedTime: with topStart 200, time 0.5 gives 200 +
    // (int)(-100) = 100, and time 1 gives 0.
    layoutParams.topMargin = topStart + (int) ((0 - topStart) * interpolatedTime);
    overlay1.bottomPanel.setLayoutParams(layoutParams);
  }

  public TopMarginAnimation(PurchaseOverlayController overlay, int topStart) {
    this.overlay = overlay;
    this.topStart = topStart;
  }
}
