package app.ui.screens;

import android.view.View;

public final class NoOpClickListener
    implements View.OnClickListener
{

    /**
     * A shared stateless instance for places where a click must be consumed.
     */
    public static final NoOpClickListener instance = new NoOpClickListener();

    @Override
    public final void onClick(View view) {
        // Swallows the click without doing anything
    }
}
