/*
 * Abstract base for overlay layers drawn on a MapOverlayView. Posting refreshTask to handler runs
 * update(), so a subclass can reschedule it to animate.
 */
package app.map.overlay.layer;

import android.graphics.Canvas;
import android.os.Handler;

import uk.co.teldera.isubway.ui.map.MapOverlayView;

abstract public class Layer {
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so layers must be created
     * on such a thread.
     */
    public final Handler handler = new Handler();
    public final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };

    public MapOverlayView overlayView;

    abstract public void update();

    abstract public void start();

    abstract public void stop();

    abstract public void draw(Canvas canvas);
}
