/*
 * Glide request listener that puts a loaded drawer icon into one ImageView, tinting it first when
 * the flag says so. The drawer layout, tint flag and target view are fixed at construction, and
 * Glide calls back into onResourceReady or onLoadFailed when a load ends.
 */
package app.drawer;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import uk.co.teldera.isubway.SubwayApplication;
import uk.co.teldera.isubway.drawer.MXDrawerLayout;

public class DrawerIconLoader implements RequestListener {
    public final MXDrawerLayout drawerLayout;
    public final boolean tinted;
    public final ImageView selectedView;

    public DrawerIconLoader(final MXDrawerLayout that, final boolean tinted, final ImageView selectedView) {
        drawerLayout = that;
        this.tinted = tinted;
        this.selectedView = selectedView;
    }

    @Override
    public boolean onResourceReady(Object obj, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        Drawable loadedDrawable = ((Drawable)obj);

        try {
            if(tinted) {
                // The drawer layout supplies a colour resource id, which is resolved through the
                // application context.
                int iconColorId = drawerLayout.getIconColorRes(tinted);
                // Using the colour as both multiplier and additive term makes each channel its
                // value times the colour over 255 plus the colour, clamped at 255, so a black
                // pixel becomes exactly the colour.
                loadedDrawable.setColorFilter(new LightingColorFilter(SubwayApplication.getContext().getColor(iconColorId), SubwayApplication.getContext().getColor(iconColorId)));
                selectedView.setImageDrawable(loadedDrawable);
            }
            else {
                selectedView.setImageDrawable(loadedDrawable);
            }
        }
        catch(Exception ex) {
            // Any exception is only logged, so the view keeps whatever image it showed before.
            ex.printStackTrace();
        }

        // Returning false lets Glide carry on and also deliver the resource to its own target.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        // The view is left untouched on failure, and false leaves Glide's default failure handling
        // in place.
        return false;
    }
}
