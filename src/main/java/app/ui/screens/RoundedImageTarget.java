package app.ui.screens;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.widget.ImageView;

public class RoundedImageTarget extends f.c.a.n.h.b {

    public final SignInFragment fragment;

    public RoundedImageTarget(final SignInFragment fragment, ImageView view) {
        super(view);
        this.fragment = fragment;
    }

    @Override
    public void h(Bitmap resource) {

        // the avatar view may no longer exist
        if (resource != null && fragment.accountAvatar != null) {
            Resources resources = fragment.getResources();
            e.j.d.l.b rounded = new e.j.d.l.a(resources, resource);
            rounded.b(true);

            fragment.accountAvatar.setImageDrawable(rounded);
        }
    }
}
