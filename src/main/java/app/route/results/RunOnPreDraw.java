package app.route.results;

import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Runs an action once, just before the view is next drawn, then unregisters itself.
 */
public final class RunOnPreDraw implements ViewTreeObserver.OnPreDrawListener {
    public final View view;
    public final Runnable action;

    public RunOnPreDraw(final View view, final Runnable action) {
        this.view = view;
        this.action = action;
    }

    @Override
    public boolean onPreDraw() {
        // The listener removes itself before running the action, so the action fires only once
        // even if it triggers another draw.
        view.getViewTreeObserver().removeOnPreDrawListener(this);
        action.run();
        // Returning true lets the current draw go ahead.
        return true;
    }
}
