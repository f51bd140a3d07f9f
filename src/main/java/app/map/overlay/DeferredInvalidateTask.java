/*
 * Runnable that, when run, clears every overlay from the given map fragment's overlay view.
 */
package app.map.overlay;

public class DeferredInvalidateTask implements Runnable {
    public final MXMapFragment fragment;

    public DeferredInvalidateTask(final MXMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        fragment.overlayView.clearOverlays();
    }
}
