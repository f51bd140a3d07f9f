/*
 * Glide target that draws the loaded bitmap into the sign-in fragment's accountAvatar field, not
 * into the view passed to the constructor. It draws the bitmap as a circular drawable built with
 * the fragment's resources.
 */
package app.ui.screens;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.request.target.BitmapImageViewTarget;

public class RoundedImageTarget extends BitmapImageViewTarget {

    public final SignInFragment fragment;

    public RoundedImageTarget(final SignInFragment fragment, ImageView view) {
        super(view);
        this.fragment = fragment;
    }

    @Override
    protected void setResource(Bitmap resource) {

        // the avatar view may no longer exist
        if (resource != null && fragment.accountAvatar != null) {
            Resources resources = fragment.getResources();
            RoundedBitmapDrawable rounded = RoundedBitmapDrawableFactory.create(resources, resource);
            // setCircular crops the bitmap to a circle whose radius is half of its shorter side.
            rounded.setCircular(true);

            fragment.accountAvatar.setImageDrawable(rounded);
        }
    }
}
