/*
 * Takes the system window insets once and passes them to the home activity. Each registered
 * InsetsListener is told the top inset, and the shared insets model gets the top and bottom
 * values. Then the listener detaches itself from the toolbar, pads the toolbar down by the top
 * inset and refreshes the layout. Any exception is printed and ignored, and the insets are
 * returned unchanged, not consumed.
 */
package app.ui.screens;

import android.view.View;
import android.view.WindowInsets;

import java.util.ArrayList;

import uk.co.teldera.isubway.ui.HomeActivity;

public final class HomeInsetsListener implements View.OnApplyWindowInsetsListener {
    public final HomeActivity activity;

    @Override
    public final WindowInsets onApplyWindowInsets(
            View view,
            WindowInsets insets
    ) {
        try {
            ArrayList<HomeActivity.InsetsListener> listeners = activity.insetsListeners;
            if (listeners != null && activity.toolbar != null) {
                for (HomeActivity.InsetsListener listener : listeners) {
                    // Insets where both top and bottom are zero are skipped, so a listener is
                    // never told about a zero-size window inset.
                    if (insets != null && listener != null
                            && (insets.getSystemWindowInsetTop() != 0 || insets.getSystemWindowInsetBottom() != 0)) {
                        activity.topInset = insets.getSystemWindowInsetTop();
                        listener.onInsetApplied(insets.getSystemWindowInsetTop());
                        // The model updates repeat for each listener with the same values. The
                        // activity's topInset keeps its last value when every listener was
                        // skipped.
                        activity.insetsModel.getTopInset().update(insets.getSystemWindowInsetTop());
                        activity.insetsModel.getBottomInset().update(insets.getSystemWindowInsetBottom());
                    }
                }
                // insets are only needed once; pad the toolbar below the status bar
                activity.toolbar.setOnApplyWindowInsetsListener(null);
                // This runs even when the listeners list is empty, using whatever topInset the
                // activity already held.
                activity.toolbar.setPadding(0, activity.topInset, 0, 0);
                activity.refreshLayout(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return insets;
    }

    public HomeInsetsListener(HomeActivity activity) {
        this.activity = activity;
    }
}
