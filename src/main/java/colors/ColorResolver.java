/*
 * Resolves a theme colour attribute to a colour int, or returns the fallback when the theme cannot
 * resolve it.
 */
package colors;

import android.content.Context;
import android.util.TypedValue;

/** Resolves a colour attribute of the context's theme. */
public class ColorResolver {
    public static int resolve(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            // A colour resource reference resolves through its resource id; otherwise data already
            // holds the inline colour value.
            return value.resourceId != 0 ? context.getColor(value.resourceId) : value.data;
        }
        return fallback;
    }
}
