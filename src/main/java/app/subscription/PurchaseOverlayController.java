/*
 * Drives the full-screen purchase overlay. show fades the overlay in and starts the purchase once
 * the fade begins, while an intro animation repeats. When the intro ends, the purchasing flag
 * picks the next step: either a one-shot loop animation whose RevealAnimatorListener reveals the
 * bottom panel, or hiding everything. dismiss ends the repeating intro and reports failure through
 * the callback.
 */
package app.subscription;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Handler;
import android.view.View;

import com.airbnb.lottie.LottieAnimationView;
import com.android.billingclient.api.SkuDetails;

import app.billing2.BillingHandler;
import app.support.AppUtils;

public class PurchaseOverlayController {
  public LottieAnimationView introAnimation;
  public LottieAnimationView loopAnimation;
  public View tintView;
  public View bottomPanel;
  public View overlayView;
  public Handler handler;
  public OverlayCallback callback;

  /**
   * Must be true when the intro animation finishes for the reveal sequence to run; dismiss clears
   * it.
   */
  public boolean purchasing = false;

  public interface OverlayCallback {
  }

  public interface ScreenBoundsListener {
  }

  /**
   * A repeat count of 0 lets the repeating intro finish its current cycle so its end listener
   * fires; with purchasing false, that listener only hides the views.
   */
  public void dismiss() {
    purchasing = false;
    introAnimation.setRepeatCount(0);
    hideAnimations();
    hideOverlay();
    // callback is cast to SubscriptionFragment, so any other OverlayCallback implementation throws
    // ClassCastException here.
    if (callback != null) {
      ((SubscriptionFragment) callback).model.showFailure(false, false);
    }
  }

  public final void hideOverlay() {
    // A visible overlay fades to transparent and becomes GONE only when the fade ends; otherwise
    // it is hidden at once. The panel and tint are hidden immediately either way.
    if (overlayView.getVisibility() == View.VISIBLE) {
      overlayView.animate().alpha(0).setListener(new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {
        }

        @Override public void onAnimationEnd(Animator animation) {
          overlayView.setVisibility(View.GONE);
        }

        @Override public void onAnimationCancel(Animator animation) {
        }

        @Override public void onAnimationRepeat(Animator animation) {
        }
      }).start();
    } else {
      overlayView.setVisibility(View.GONE);
    }
    bottomPanel.setVisibility(View.GONE);
    tintView.setVisibility(View.GONE);
  }

  public final void hideAnimations() {
    loopAnimation.setVisibility(View.GONE);
    introAnimation.setVisibility(View.GONE);
  }

  public void show(Activity host, SkuDetails skuDetails, boolean togglePause) {
    overlayView.setVisibility(View.VISIBLE);
    overlayView.setAlpha(0);
    overlayView.animate().alpha(1).setListener(new Animator.AnimatorListener() {
      @Override public void onAnimationStart(Animator animation) {
        try {
          // The purchase starts only when the billing connection state equals 3. In any other
          // state, billing is initialized again and the overlay closes with a failure report.
          if (BillingHandler.getInstance().connectionState == 3) {
            BillingHandler.getInstance().purchase(host, skuDetails, togglePause);
          } else {
            BillingHandler.initialize(host, AppUtils.getBillingSetup(host));
            hideAnimations();
            hideOverlay();
            if (callback != null) {
              ((SubscriptionFragment) callback).model.showFailure(false, false);
            }
          }
        } catch (Exception ex) {
          // Exceptions are printed and swallowed, leaving the overlay and intro as they are.
          ex.printStackTrace();
        }
      }

      @Override public void onAnimationEnd(Animator animation) {
      }

      @Override public void onAnimationCancel(Animator animation) {
      }

      @Override public void onAnimationRepeat(Animator animation) {
      }
    }).start();

    introAnimation.setVisibility(View.VISIBLE);
    tintView.setVisibility(View.VISIBLE);
    introAnimation.addAnimatorListener(new Animator.AnimatorListener() {
      @Override public void onAnimationEnd(Animator animation) {
        // The listener removes itself first, so it fires once per show call.
        introAnimation.removeAnimatorListener(this);

        if (purchasing) {
          introAnimation.setVisibility(View.GONE);
          loopAnimation.setVisibility(View.VISIBLE);
          loopAnimation.addAnimatorListener(
              new RevealAnimatorListener(PurchaseOverlayController.this));
          loopAnimation.setRepeatCount(0);
          loopAnimation.playAnimation();
        } else {
          hideAnimations();
          hideOverlay();
        }
      }

      @Override public void onAnimationStart(Animator animation) {
      }

      @Override public void onAnimationCancel(Animator animation) {
      }

      @Override public void onAnimationRepeat(Animator animation) {
      }
    });
    // The intro repeats until its repeat count is lowered, as dismiss does.
    introAnimation.setRepeatCount(ValueAnimator.INFINITE);
    introAnimation.playAnimation();
  }
}
