/*
 * Holds a drawable together with a text string; both fields are final and set only by the
 * constructor.
 */
package app.model.favourites;

import android.graphics.drawable.Drawable;

public class ImagePlaceholder {

    public final Drawable image;
    public final String placeholderText;

    public ImagePlaceholder(Drawable image, String placeholderString) {
        this.image = image;
        this.placeholderText = placeholderString;
    }
}
