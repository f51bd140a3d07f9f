/*
 * Shows the image once the watched view has scrolled more than 32 dp down, and hides it otherwise.
 */
package app.subscription;

import android.view.View;
import android.widget.ImageView;

import app.support.AppUtils;

public final class ScrollImageVisibilityListener implements View.OnScrollChangeListener {
  public final ImageView imageView;

  @Override public final void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX,
      int oldScrollY) {
    final ImageView imageView1 = imageView;

    if (scrollY > AppUtils.dpToPx(32f)) {
      // Only a GONE image is switched on, so an image made INVISIBLE elsewhere stays invisible
      // while scrolled down.
      if (imageView1.getVisibility() == View.GONE) {
        imageView1.setVisibility(View.VISIBLE);
      }
    } else {
      imageView1.setVisibility(View.GONE);
    }
  }

  public ScrollImageVisibilityListener(ImageView imageView) {
    this.imageView = imageView;
  }
}
