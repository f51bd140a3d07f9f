/*
 * Runs after the loop animation finishes. It hides both animations, then slides the bottom panel
 * up by animating its top margin to zero while fading it in, and posts a DismissDialogRunnable
 * after 2000 ms.
 */
package app.subscription;

import android.animation.Animator;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

public class RevealAnimatorListener implements Animator.AnimatorListener {
  public final PurchaseOverlayController overlay;

  @Override public void onAnimationStart(Animator animation) {
  }

  @Override public void onAnimationEnd(Animator animation) {
    // The listener unregisters itself so a later playback of the same view does not trigger the
    // reveal again.
    overlay.loopAnimation.removeAnimatorListener(this);
    overlay.hideAnimations();
    PurchaseOverlayController overlay1 = overlay;
    overlay1.bottomPanel.setVisibility(View.VISIBLE);
    // Alpha is reset to 0 so the fade starts from invisible even if the panel was shown before.
    overlay1.bottomPanel.setAlpha(0);
    // The slide starts from the panel's current top margin and runs for the system long animation
    // time; the fade uses the shorter medium time.
    Animation topMarginAnimation = new TopMarginAnimation(overlay1,
        ((RelativeLayout.LayoutParams) overlay1.bottomPanel.getLayoutParams()).topMargin);
    topMarginAnimation.setDuration(overlay1.bottomPanel.getContext()
        .getResources()
        .getInteger(android.R.integer.config_longAnimTime));
    overlay1.bottomPanel.startAnimation(topMarginAnimation);
    overlay1.bottomPanel.animate()
        .alpha(1)
        .setDuration(overlay1.bottomPanel.getContext()
            .getResources()
            .getInteger(android.R.integer.config_mediumAnimTime))
        .start();
    overlay1.handler.postDelayed(new DismissDialogRunnable(overlay1), 2000);
  }

  @Override public void onAnimationCancel(Animator animation) {
  }

  @Override public void onAnimationRepeat(Animator animation) {
  }

  public RevealAnimatorListener(PurchaseOverlayController overlay) {
    this.overlay = overlay;
  }
}
